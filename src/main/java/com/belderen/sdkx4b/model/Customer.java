/*
 * Read-only customer entry: bind time, avatar, nickname and phone, exposed by getters only.
 */
package com.belderen.sdkx4b.model;

/**
 * 客户
 */
public class Customer {
    private long bindDate;//绑定时间，毫秒
    private String headImg;//头像
    private String nickName;//昵称
    private String customerPhone;//手机

    public long getBindDate() {
        return bindDate;
    }

    public String getHeadImg() {
        return headImg;
    }

    public String getNickName() {
        return nickName;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }
}

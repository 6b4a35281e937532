/*
 * Read-only contact details: phone, website, mail and address strings, each null when not filled
 * in.
 */
package com.belderen.sdkx4b.model;

/**
 * 联系我们
 */
public class ContactModel {
    private String phone;//电话
    private String website;//网址
    private String mail;//邮箱
    private String address;//地址

    public String getPhone() {
        return phone;
    }

    public String getWebsite() {
        return website;
    }

    public String getMail() {
        return mail;
    }

    public String getAddress() {
        return address;
    }
}

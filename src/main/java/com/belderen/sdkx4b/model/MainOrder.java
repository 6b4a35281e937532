/*
 * Holds one pending order shown on the home page. It has no setters, so every value is whatever
 * the object was filled with, and the type is one of the four codes noted on type.
 */
package com.belderen.sdkx4b.model;

import java.util.List;

/**
 * 首页待处理订单
 */
public class MainOrder {
    private int id;//订单id
    private int type;//订单类型：0实时，1预约，2当面，3门店
    private String date;//时间
    private String address;//地址
    private List<String> serviceTypeList;//维修类型

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getDate() {
        return date;
    }

    public String getAddress() {
        return address;
    }

    public List<String> getServiceTypeList() {
        return serviceTypeList;
    }
}

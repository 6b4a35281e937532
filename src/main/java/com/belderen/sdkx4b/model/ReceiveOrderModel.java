/*
 * An order the mechanic can take. It is built only through the constructor, whose six arguments
 * set the fields and have no setters afterwards.
 */
package com.belderen.sdkx4b.model;

/**
 * 可接的订单
 */
public class ReceiveOrderModel {
    private String address;//地址
    private String orderId;//订单id
    private int type;//订单类型：0实时，1预约
    private String date;//时间
    /**
     * Whole metres, for example 1500 for 1.5 km; a kilometre display has to divide by 1000.
     */
    private int distance;//距离，米
    private String accountCompanyName;//用户类型

    /**
     * Arguments run address, orderId, type, date, distance, company name, and three of them are
     * Strings, so swapping two Strings still compiles; orderId is a String here, unlike the int
     * ids in the other models.
     */
    public ReceiveOrderModel(String address, String orderId, int type, String date, int distance, String accountCompanyName) {
        this.address = address;
        this.orderId = orderId;
        this.type = type;
        this.date = date;
        this.distance = distance;
        this.accountCompanyName = accountCompanyName;
    }

    public String getAddress() {
        return address;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getType() {
        return type;
    }

    public String getDate() {
        return date;
    }

    public int getDistance() {
        return distance;
    }

    public String getAccountCompanyName() {
        return accountCompanyName;
    }
}

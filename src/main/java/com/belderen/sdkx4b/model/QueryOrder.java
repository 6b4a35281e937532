/*
 * One row of the order list. Type and state are plain display strings, not the numeric codes that
 * OrderModel uses, so they cannot drive logic without mapping.
 */
package com.belderen.sdkx4b.model;

/**
 * 订单列表中的订单，类型和状态是显示用的文字
 */
public class QueryOrder {
    private int id;//订单id
    private String type;//订单类型名
    private String state;//状态
    private String date;//时间
    private String address;//地址

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getState() {
        return state;
    }

    public String getDate() {
        return date;
    }

    public String getAddress() {
        return address;
    }
}

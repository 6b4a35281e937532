/*
 * One selectable cancel reason: an id and its display name.
 */
package com.belderen.sdkx4b.model;

/**
 * 取消订单原因
 */
public class CancelReasonModel {
    private int id;//原因id
    private String name;//原因

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

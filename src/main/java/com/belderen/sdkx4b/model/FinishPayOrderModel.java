/*
 * Payment-finished notice carrying the order id and a message to show.
 */
package com.belderen.sdkx4b.model;

/**
 * 完成支付推送
 */
public class FinishPayOrderModel {
    private int orderId;//订单id
    private String result;//提示内容

    public int getOrderId() {
        return orderId;
    }

    public String getResult() {
        return result;
    }
}

/*
 * Payload of a cancelled-order notice: the order id plus a display message and the reason, read
 * through getters only.
 */
package com.belderen.sdkx4b.model;

/**
 * 取消订单推送
 */
public class CancelOrderModel {
    private int orderId;//订单id
    private String result;//提示内容
    private String cancelReason;//取消原因

    public int getOrderId() {
        return orderId;
    }

    public String getResult() {
        return result;
    }

    public String getCancelReason() {
        return cancelReason;
    }
}

/*
 * Serializable carrier for one order's money figures, its goods list and the door-visit remark;
 * the constructor fills all seven fields, and each getter and setter reads or writes one of them
 * directly. No amount is derived from another: the total, coupon discount, reimbursement, door
 * price and paid price are kept exactly as passed in and never checked against each other or
 * against the goods.
 */
package com.belderen.sdkx4b.model;

import java.io.Serializable;
import java.util.List;

/**
 * 订单信息
 */
public class ContentsModel implements Serializable {

    private float orderTotal;//订单总额
    private List<Content> goods;//商品
    private float couponDiscount;//优惠金额
    private float reimbursePrice;//报销费用
    private float orderPrice;//实付金额
    private String doorRemark;//上门费用说明
    private float doorPrice;//上门费用

    /**
     * Four of the float parameters sit close together, so swapping two of them still compiles; the
     * parameter order matches the order of the field declarations.
     */
    public ContentsModel(float orderTotal, List<Content> goods, float couponDiscount, float reimbursePrice, float orderPrice, String doorRemark, float doorPrice) {
        this.orderTotal = orderTotal;
        this.goods = goods;
        this.couponDiscount = couponDiscount;
        this.reimbursePrice = reimbursePrice;
        this.orderPrice = orderPrice;
        this.doorRemark = doorRemark;
        this.doorPrice = doorPrice;
    }

    public float getOrderTotal() {
        return orderTotal;
    }

    public void setOrderTotal(float orderTotal) {
        this.orderTotal = orderTotal;
    }

    /**
     * Returns the stored list itself, so a caller changing it changes this model; setGoods
     * likewise keeps the caller's reference rather than a copy.
     */
    public List<Content> getGoods() {
        return goods;
    }

    public void setGoods(List<Content> goods) {
        this.goods = goods;
    }

    public float getCouponDiscount() {
        return couponDiscount;
    }

    public void setCouponDiscount(float couponDiscount) {
        this.couponDiscount = couponDiscount;
    }

    public float getReimbursePrice() {
        return reimbursePrice;
    }

    public void setReimbursePrice(float reimbursePrice) {
        this.reimbursePrice = reimbursePrice;
    }

    public float getOrderPrice() {
        return orderPrice;
    }

    public void setOrderPrice(float orderPrice) {
        this.orderPrice = orderPrice;
    }

    public String getDoorRemark() {
        return doorRemark;
    }

    public void setDoorRemark(String doorRemark) {
        this.doorRemark = doorRemark;
    }

    public float getDoorPrice() {
        return doorPrice;
    }

    public void setDoorPrice(float doorPrice) {
        this.doorPrice = doorPrice;
    }
}

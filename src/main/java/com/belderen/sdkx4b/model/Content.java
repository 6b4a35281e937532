/*
 * One goods line of an order, built whole by its constructor. It is Serializable, so it can be put
 * into an Intent or a Bundle. Only the count can change after creation.
 */
package com.belderen.sdkx4b.model;

import java.io.Serializable;

/**
 * 订单中的一项商品
 */
public class Content implements Serializable {
    private int goodsId;//商品id
    private String goodsName;//商品名
    private int goodsCount;//数量
    private float goodsPrice;//单价
    private String goodsMaterialPrice;//材料费
    private String goodsServicePrice;//服务费
    private boolean reimbursable;//可否报销

    /**
     * Takes every field at once. There is no no-argument constructor, so an object is always
     * created in full.
     */
    public Content(int goodsId, String goodsName, int goodsCount, float goodsPrice, String goodsMaterialPrice, String goodsServicePrice, boolean reimbursable) {
        this.goodsId = goodsId;
        this.goodsName = goodsName;
        this.goodsCount = goodsCount;
        this.goodsPrice = goodsPrice;
        this.goodsMaterialPrice = goodsMaterialPrice;
        this.goodsServicePrice = goodsServicePrice;
        this.reimbursable = reimbursable;
    }

    public int getGoodsId() {
        return goodsId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public int getGoodsCount() {
        return goodsCount;
    }

    /**
     * The only setter, so the quantity is the one field that can change after creation.
     */
    public void setGoodsCount(int goodsCount) {
        this.goodsCount = goodsCount;
    }

    public float getGoodsPrice() {
        return goodsPrice;
    }

    public boolean isReimbursable() {
        return reimbursable;
    }
}

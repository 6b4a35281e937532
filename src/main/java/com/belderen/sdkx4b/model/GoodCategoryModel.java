/*
 * A named category holding its list of goods. Each Good carries the item's id, name, image, price
 * and price strings, and its flags; all are read-only except the reimbursable flag.
 */
package com.belderen.sdkx4b.model;

import java.util.List;

/**
 * 商品分类
 */
public class GoodCategoryModel {
    private String categoryName;//分类名
    private List<Good> goods;//分类下的商品

    public String getCategoryName() {
        return categoryName;
    }

    /**
     * Null unless filled, since the list has no initial value; callers should check before
     * iterating.
     */
    public List<Good> getGoods() {
        return goods;
    }

    /**
     * 商品
     */
    public static class Good {
        private int goodsId;//商品id
        private String goodsName;//商品名
        private String goodsImg;//图片
        private float goodsPrice;//单价
        private String goodsMaterialPrice;//材料费，为空则不显示
        private String goodsServicePrice;//服务费
        private int ifRepair;//1为维修类商品
        private boolean reimbursable;//可否报销

        public int getGoodsId() {
            return goodsId;
        }

        public String getGoodsName() {
            return goodsName;
        }

        public String getGoodsImg() {
            return goodsImg;
        }

        public float getGoodsPrice() {
            return goodsPrice;
        }

        public String getGoodsMaterialPrice() {
            return goodsMaterialPrice;
        }

        public String getGoodsServicePrice() {
            return goodsServicePrice;
        }

        /**
         * Only 1 marks a repair item; 0 and every other value do not.
         */
        public int getIfRepair() {
            return ifRepair;
        }

        public boolean isReimbursable() {
            return reimbursable;
        }

        /**
         * The only setter in Good, so reimbursability is the one field that can change after the
         * object is filled.
         */
        public void setReimbursable(boolean reimbursable) {
            this.reimbursable = reimbursable;
        }
    }
}

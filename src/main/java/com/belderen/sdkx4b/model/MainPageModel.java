/*
 * Plain holder for the home page data: date and weekday text, the day's order count and turnover,
 * withdrawable balances, the pending order list and a reward summary. It has no constructor, so
 * every field keeps its Java default (null, 0, 0f or false) until a setter runs. Unlike
 * ContentsModel it is not Serializable.
 */
package com.belderen.sdkx4b.model;

import java.util.List;

/**
 * 首页相关模型
 */
public class MainPageModel {

    private String date;//日期
    private String dayOfWeek;//星期几
    private int orderSum;//本日订单总数量
    private int mechanicState;//技师状态
    private boolean hasOrderUnfinish;//未完成订单
    private float orderPriceOutdoor;//本日上门服务营业额
    /**
     * Stored on its own: nothing here makes it equal orderPriceOutdoor plus orderPriceStore.
     */
    private float orderPriceSum;//本日总营业额
    private float orderPriceStore;//本日到店服务营业额

    /**
     * Same for the balances: balanceMoneySum is not computed from balanceMoneyOutdoor and
     * balanceMoneyStore.
     */
    private float balanceMoneySum;//可提现余额
    private float balanceMoneyOutdoor;//上门服务余额
    private float balanceMoneyStore;//到店服务余额

    /**
     * Null until setOrderList runs; getOrderList hands back this same reference.
     */
    private List<MainOrder> orderList;//待处理订单

    private Reward reward;//打赏

    /**
     * The boolean getter puts the is prefix in front of the whole field name, giving
     * isHasOrderUnfinish.
     */
    public boolean isHasOrderUnfinish() {
        return hasOrderUnfinish;
    }

    public void setHasOrderUnfinish(boolean hasOrderUnfinish) {
        this.hasOrderUnfinish = hasOrderUnfinish;
    }

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public int getOrderSum() {
        return orderSum;
    }

    public void setOrderSum(int orderSum) {
        this.orderSum = orderSum;
    }

    public int getMechanicState() {
        return mechanicState;
    }

    public void setMechanicState(int mechanicState) {
        this.mechanicState = mechanicState;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public float getOrderPriceSum() {
        return orderPriceSum;
    }

    public void setOrderPriceSum(float orderPriceSum) {
        this.orderPriceSum = orderPriceSum;
    }

    public float getOrderPriceOutdoor() {
        return orderPriceOutdoor;
    }

    public void setOrderPriceOutdoor(float orderPriceOutdoor) {
        this.orderPriceOutdoor = orderPriceOutdoor;
    }

    public float getOrderPriceStore() {
        return orderPriceStore;
    }

    public void setOrderPriceStore(float orderPriceStore) {
        this.orderPriceStore = orderPriceStore;
    }

    public float getBalanceMoneySum() {
        return balanceMoneySum;
    }

    public void setBalanceMoneySum(float balanceMoneySum) {
        this.balanceMoneySum = balanceMoneySum;
    }

    public float getBalanceMoneyOutdoor() {
        return balanceMoneyOutdoor;
    }

    public void setBalanceMoneyOutdoor(float balanceMoneyOutdoor) {
        this.balanceMoneyOutdoor = balanceMoneyOutdoor;
    }

    public float getBalanceMoneyStore() {
        return balanceMoneyStore;
    }

    public void setBalanceMoneyStore(float balanceMoneyStore) {
        this.balanceMoneyStore = balanceMoneyStore;
    }

    public Reward getReward() {
        return reward;
    }

    public void setReward(Reward reward) {
        this.reward = reward;
    }

    public List<MainOrder> getOrderList() {
        return orderList;
    }

    public void setOrderList(List<MainOrder> orderList) {
        this.orderList = orderList;
    }

    /**
     * Inside MainPageModel the simple name Reward means this nested class, not the model.Reward
     * class in the same package, so the reward field and its accessors use this one. It holds a
     * reward total and a customer count, both zero until set.
     */
    public static class Reward {
        /**
         * Package-private fields, so other code in the model package can read them without the
         * getters.
         */
        float rewardSum;
        int customerCount;

        public float getRewardSum() {
            return rewardSum;
        }

        public void setRewardSum(float rewardSum) {
            this.rewardSum = rewardSum;
        }

        public int getCustomerCount() {
            return customerCount;
        }

        public void setCustomerCount(int customerCount) {
            this.customerCount = customerCount;
        }
    }
}

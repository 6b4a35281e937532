/*
 * Read-only figures for the mechanic's own page. Score, completion rate and monthly income are
 * floats that a screen has to format itself, while the order count is a whole number.
 */
package com.belderen.sdkx4b.model;

/**
 * 我的页面
 */
public class MyPageModel {
    private String name;//姓名
    private String img;//头像
    private float score;//评分
    private float finishRate;//完成率
    private float monthMakeMoney;//本月收入
    private int orderSum;//订单数

    public String getName() {
        return name;
    }

    public String getImg() {
        return img;
    }

    public float getScore() {
        return score;
    }

    public float getFinishRate() {
        return finishRate;
    }

    public float getMonthMakeMoney() {
        return monthMakeMoney;
    }

    public int getOrderSum() {
        return orderSum;
    }
}

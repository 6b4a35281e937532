/*
 * Daily reward totals for one month. The list has one entry per day that had a reward, so days
 * without one are absent and it can be shorter than the month.
 */
package com.belderen.sdkx4b.model;

import java.util.List;

/**
 * 某月每日的奖励合计
 */
public class QueryRewardSumModel {
    private int year;//年，取自请求参数
    private int month;//月（1-12），取自请求参数
    private List<RewardSum> list;//有奖励的日子，每日一项

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public List<RewardSum> getList() {
        return list;
    }
}

/*
 * One page of reward records for a month, paged from 1 up to pageCount.
 */
package com.belderen.sdkx4b.model;

import java.util.List;

/**
 * 某月的奖励记录，一页
 */
public class QueryRewardModel {
    private int pageNo;//页码，从1开始
    private int pageCount;//总页数
    private List<Reward> list;//奖励记录

    public int getPageNo() {
        return pageNo;
    }

    public int getPageCount() {
        return pageCount;
    }

    public List<Reward> getList() {
        return list;
    }
}

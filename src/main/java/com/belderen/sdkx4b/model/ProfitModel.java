/*
 * Income statistics for one period: total turnover and income as floats, plus one page of the
 * orders behind them. The start time is kept in epoch milliseconds, so a caller converts it into a
 * date before showing it.
 */
package com.belderen.sdkx4b.model;

import java.util.List;

/**
 * 收入统计
 */
public class ProfitModel {
    /**
     * A long holding milliseconds, for example what new Date(startDate) takes.
     */
    private long startDate;//统计起始时间，毫秒
    private float orderPrice;//流水
    private float balanceMoney;//收入
    private Page page;//订单分页

    public long getStartDate() {
        return startDate;
    }

    public float getOrderPrice() {
        return orderPrice;
    }

    public float getBalanceMoney() {
        return balanceMoney;
    }

    public Page getPage() {
        return page;
    }

    /**
     * 一页订单
     */
    public static class Page {
        /**
         * Since pages count from 1, the last page is reached when pageNo equals pageCount; a
         * single page reads 1 of 1.
         */
        private int pageNo;//页码，从1开始
        private int pageCount;//总页数
        private List<ProfitOrder> list;//订单

        public int getPageNo() {
            return pageNo;
        }

        public int getPageCount() {
            return pageCount;
        }

        public List<ProfitOrder> getList() {
            return list;
        }
    }
}

/*
 * One page of the order list. Its paging fields are named currentPage and totalPage, not pageNo
 * and pageCount as in the other page models.
 */
package com.belderen.sdkx4b.model;

import java.util.List;

/**
 * 订单列表，一页
 */
public class QueryOrdersModel {
    private int currentPage;//页码，从1开始
    private int totalPage;//总页数
    private List<QueryOrder> orders;//订单

    public int getCurrentPage() {
        return currentPage;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public List<QueryOrder> getOrders() {
        return orders;
    }
}

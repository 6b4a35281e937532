/*
 * One page of the customer list together with the total count. As with the bike search, the page
 * number and search text can be set afterwards to tag the page with its request. total is the
 * count of all customers and does not depend on how many rows this page holds.
 */
package com.belderen.sdkx4b.model;

import java.util.List;

/**
 * 客户列表，一页
 */
public class QueryCustomerModel {
    private int pageNo;//页码，从1开始
    private int pageCount;//总页数
    private int total;//客户总数
    private List<Customer> list;//客户
    private String searchText;//搜索内容，取自请求参数

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getTotal() {
        return total;
    }

    public List<Customer> getList() {
        return list;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }
}

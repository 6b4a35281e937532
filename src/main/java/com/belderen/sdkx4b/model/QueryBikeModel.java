/*
 * One page of bike search results. pageNo and searchText can be set after the object is filled, so
 * the page can be tagged with the request that produced it and checked against the screen's
 * current text before it is appended.
 */
package com.belderen.sdkx4b.model;

import java.util.List;

/**
 * 车辆搜索结果，一页
 */
public class QueryBikeModel {
    private int pageNo;//页码，从1开始
    private int pageCount;//总页数
    private List<Bike> list;//车辆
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

    public List<Bike> getList() {
        return list;
    }

    public String getSearchText() {
        return searchText;
    }

    /**
     * Overwrites whatever text the object was filled with; the request parameter is the one that
     * counts.
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }
}

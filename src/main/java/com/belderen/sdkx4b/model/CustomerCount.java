/*
 * Mutable triple of year, month and count. Unlike the read-only models it has setters, so code can
 * build and adjust one itself.
 */
package com.belderen.sdkx4b.model;

/**
 * 某月新增客户数，month从1开始
 */
public class CustomerCount {
    private int year;//年
    private int month;//月
    private int count;//新增客户数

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

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}

/*
 * One entry in the review progress list: a time and a line of text, both read-only.
 */
package com.belderen.sdkx4b.model;

/**
 * 审核进度中的一条记录
 */
public class SignModel {
    private String date;//时间
    private String content;//内容

    public String getDate() {
        return date;
    }

    public String getContent() {
        return content;
    }
}

/*
 * Read-only holder for an agreement's title and body; nothing in this class sets them.
 */
package com.belderen.sdkx4b.model;

/**
 * 注册协议
 */
public class AgreementModel {
    private String title;//标题
    private String content;//正文

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}

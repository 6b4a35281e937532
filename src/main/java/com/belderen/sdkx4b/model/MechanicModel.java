/*
 * Result of a login or a registration: the mechanic's state code and a token, both read-only.
 */
package com.belderen.sdkx4b.model;

/**
 * 登录、注册结果
 */
public class MechanicModel {
    private int state;//技师状态：0-3待补充或审核中，4正常，5不可用
    private String token;

    public int getState() {
        return state;
    }

    public String getToken() {
        return token;
    }
}

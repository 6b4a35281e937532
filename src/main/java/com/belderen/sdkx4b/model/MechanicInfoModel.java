/*
 * Carries a mechanic's profile for reading only. The experience is kept as an int index rather
 * than a label, so any display must look it up and keep it within that array's bounds.
 */
package com.belderen.sdkx4b.model;

/**
 * 技师个人资料
 */
public class MechanicInfoModel {
    private String mechanicName;//姓名
    private String mechanicPhone;//手机
    private String mechanicAddress;//地址
    private int mechaniceExp;//经验，register_experiences 的下标
    private String mechanicImg;//头像

    public String getMechanicName() {
        return mechanicName;
    }

    public String getMechanicPhone() {
        return mechanicPhone;
    }

    public String getMechanicAddress() {
        return mechanicAddress;
    }

    public int getMechaniceExp() {
        return mechaniceExp;
    }

    public String getMechanicImg() {
        return mechanicImg;
    }
}

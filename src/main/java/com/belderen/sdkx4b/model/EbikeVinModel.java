/*
 * Result of binding a frame number: the user type string and whether costs can be reimbursed.
 */
package com.belderen.sdkx4b.model;

/**
 * 车架号绑定结果
 */
public class EbikeVinModel {
    private String identity;//用户类型
    private boolean canBaoxiao;//可否报销

    public String getIdentity() {
        return identity;
    }

    public boolean isCanBaoxiao() {
        return canBaoxiao;
    }
}

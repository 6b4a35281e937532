/*
 * One row in the income detail list. Unlike the float totals in ProfitModel, the amounts here are
 * strings that can be shown as they are but must be parsed before any arithmetic. The type is a
 * name rather than the numeric code that OrderModel uses, so the two cannot be compared directly.
 */
package com.belderen.sdkx4b.model;

/**
 * 收入明细中的订单，金额和时间是显示用的文字
 */
public class ProfitOrder {
    private int id;//订单id
    private String type;//订单类型名
    private String accountUsername;//客户
    private String accountImg;//客户头像
    private String address;//地址
    private String orderPrice;//流水
    private String balanceMoney;//收入
    private String reserveDate;//时间

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getAccountUsername() {
        return accountUsername;
    }

    public String getAccountImg() {
        return accountImg;
    }

    public String getAddress() {
        return address;
    }

    public String getOrderPrice() {
        return orderPrice;
    }

    public String getBalanceMoney() {
        return balanceMoney;
    }

    public String getReserveDate() {
        return reserveDate;
    }
}

/*
 * Data holder for a single reward entry: order type, settlement time as a long, customer phone,
 * head image and the reward amount, each with a getter and setter and no constructor.
 */
package com.belderen.sdkx4b.model;

/**
 * A different class from the nested MainPageModel.Reward, which shares its simple name.
 */
public class Reward {
    int orderType;//订单类型
    long payDate;//订单结算时间
    String customerPhone;//客户
    String headImage;
    float reward;

    public float getReward() {
        return reward;
    }

    public void setReward(float reward) {
        this.reward = reward;
    }

    public int getOrderType() {
        return orderType;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    public long getPayDate() {
        return payDate;
    }

    public void setPayDate(long payDate) {
        this.payDate = payDate;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    public String getHeadImage() {
        return headImage;
    }

    public void setHeadImage(String headImage) {
        this.headImage = headImage;
    }
}

/*
 * Holds a reward total together with a day-of-month number and a reward count; its three
 * package-private fields start at zero and change only through the setters.
 */
package com.belderen.sdkx4b.model;

public class RewardSum {
    float rewardSum;
    int dayInMonth;
    int rewardCount;

    public float getRewardSum() {
        return rewardSum;
    }

    public void setRewardSum(float rewardSum) {
        this.rewardSum = rewardSum;
    }

    public int getDayInMonth() {
        return dayInMonth;
    }

    public void setDayInMonth(int dayInMonth) {
        this.dayInMonth = dayInMonth;
    }

    public int getRewardCount() {
        return rewardCount;
    }

    public void setRewardCount(int rewardCount) {
        this.rewardCount = rewardCount;
    }
}

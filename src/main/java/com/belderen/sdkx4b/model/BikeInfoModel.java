/*
 * Read-only vehicle detail that holds the owner's data and the vehicle's data side by side,
 * through getters only. The two date fields and sex use 0 for a value that was not filled in, so
 * callers must test for 0 before showing them.
 */
package com.belderen.sdkx4b.model;

import java.util.List;

/**
 * 车辆详情
 */
public class BikeInfoModel {
    private int vehicleId;//车辆id
    private int accountId;//车主账号id
    private List<String> img;//车辆图片
    private String realName;//姓名
    private int sex;//性别：0未填，1男，2女
    private String phone;//手机
    private String idNumber;//身份证号
    private String wxId;//微信号
    private String profession;//职业
    private String vehicleBrand;//品牌
    private String vehicleModel;//型号
    private String color;//颜色
    private long purchasedDate;//购买日期，0为未填
    private String vin;//车架号
    private String motorNumber;//电机号
    private String plateNumber;//车牌号
    private String batteryModel;//电池型号
    private long batteryDate;//电池购买日期，0为未填

    public int getVehicleId() {
        return vehicleId;
    }

    public int getAccountId() {
        return accountId;
    }

    /**
     * Null unless the field was filled, since it has no initial value.
     */
    public List<String> getImg() {
        return img;
    }

    public String getRealName() {
        return realName;
    }

    public int getSex() {
        return sex;
    }

    public String getPhone() {
        return phone;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public String getWxId() {
        return wxId;
    }

    public String getProfession() {
        return profession;
    }

    public String getVehicleBrand() {
        return vehicleBrand;
    }

    public String getVehicleModel() {
        return vehicleModel;
    }

    public String getColor() {
        return color;
    }

    /**
     * Returns 0 for an unset date; only a non-zero value is a real date.
     */
    public long getPurchasedDate() {
        return purchasedDate;
    }

    public String getVin() {
        return vin;
    }

    public String getMotorNumber() {
        return motorNumber;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public String getBatteryModel() {
        return batteryModel;
    }

    /**
     * Follows the same rule as getPurchasedDate: 0 means unset.
     */
    public long getBatteryDate() {
        return batteryDate;
    }
}

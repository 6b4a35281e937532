/*
 * Read-only row data for one vehicle in a list: the id, picture, brand and the owner's name and
 * phone. It has getters only, with no setters or constructor.
 */
package com.belderen.sdkx4b.model;

/**
 * 车辆列表中的一辆车
 */
public class Bike {
    private int id;//车辆id
    private String img;//图片
    private String vehicleBrand;//品牌
    private String realName;//车主姓名
    private String username;//车主手机

    public int getId() {
        return id;
    }

    public String getImg() {
        return img;
    }

    public String getVehicleBrand() {
        return vehicleBrand;
    }

    public String getRealName() {
        return realName;
    }

    public String getUsername() {
        return username;
    }
}

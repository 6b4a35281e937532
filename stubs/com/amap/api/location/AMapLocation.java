// Stand-in for the AMap SDK's com.amap.api.location.AMapLocation (not served by any registry): a
// location fix with its reverse-geocoded address, as AMapLocationClient reports it.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private int errorCode;
    private String errorInfo = "success";
    private int locationType;
    private String address;
    private String province;
    private String city;
    private String cityCode;

    /**
     * These constructors are package-private, so only code in com.amap.api.location can build one;
     * AMap's class has public constructors taking a provider or a Location.
     */
    AMapLocation(String provider, int locationType, String address, String province, String city, String cityCode) {
        super(provider);
        this.locationType = locationType;
        this.address = address;
        this.province = province;
        this.city = city;
        this.cityCode = cityCode;
    }

    /** A failed fix. */
    AMapLocation(String provider, int errorCode, String errorInfo) {
        super(provider);
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public int getLocationType() {
        return locationType;
    }

    public String getAddress() {
        return address;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }
}

/*
 * All state here is static and shared by the whole process. currentHost starts at the production
 * address, read once when the class loads, and setHost or setBaseUrl replace it. getUrl picks the
 * base again on every call, so a host change affects every later request. The endpoint constants
 * are fixed relative paths and hold no state.
 */
package com.belderen.sdkx4b.core;

/**
 * 服务器地址与接口路径。
 * 接口常量是相对路径，HttpManager.createRequest 用 getUrl 把它接在当前服务器地址之后，所以 setHost 之后的请求
 * 都发往新地址。正式服务器取自系统属性 sdkx4b.server（如 "http://127.0.0.1:8080/"），没有时用 DEFAULT_URL；
 * 开发服务器（DEVELOPMENT_URL 或 TestActivity 里填的 developmentHost）按设置的地址使用，其他地址都算正式服务器。
 */
public class ServerConfig {

    /**
     * Fallback that productionUrl uses when the sdkx4b.server system property is not set.
     */
    private static final String DEFAULT_URL = "http://127.0.0.1:8080";

    /**
     * getUrl always treats this address as a development one, even after developmentHost has been
     * changed.
     */
    public static final String DEVELOPMENT_URL = "http://127.0.0.1:8081";

    /**
     * TestActivity 显示并比较的当前服务器地址
     */
    public static String currentHost = productionUrl();

    /**
     * TestActivity 里填写的开发服务器地址
     */
    public static String developmentHost = DEVELOPMENT_URL;

    /**
     * Accepts any string. A host that equals neither development address is stored and displayed,
     * but getUrl still sends requests to productionUrl().
     */
    public static void setHost(String host) {
        currentHost = host;
    }

    /**
     * Same effect as setHost; the two names can be used interchangeably.
     */
    public static void setBaseUrl(String baseUrl) {
        setHost(baseUrl);
    }

    /**
     * 接口的完整地址，path 是下面的接口常量（可带查询串）
     */
    public static String getUrl(String path) {
        // The comparison is exact, so the development address with an added trailing '/' counts as
        // production. A null currentHost throws NullPointerException here.
        String base = currentHost.equals(developmentHost) || currentHost.equals(DEVELOPMENT_URL)
                ? currentHost : productionUrl();
        // Adds a '/' only when base does not already end with one, so a path such as
        // "mechanic/login" always gets exactly one separator. A path starting with '/' would get
        // two.
        return base.endsWith("/") ? base + path : base + "/" + path;
    }

    private static String productionUrl() {
        // Read on every call, so changing the property later redirects the next production request
        // without any call to setHost.
        return System.getProperty("sdkx4b.server", DEFAULT_URL);
    }

    // 接口路径，注释为 HttpManager 中使用它的请求类型
    public static final String LOGIN = "mechanic/login";//1
    public static final String SMS_CODE = "mechanic/smsCode";//2 10
    public static final String AGREEMENT = "mechanic/agreement";//3
    public static final String REGISTER = "mechanic/register";//4
    public static final String CONFIG = "mechanic/config";//5
    public static final String CITIES = "mechanic/cities";//6
    public static final String DISTRICTS = "mechanic/districts";//7
    public static final String SUBMIT_MECHANIC = "mechanic/submitMechanic";//8
    public static final String MECHANIC_INFO = "mechanic/mechanicInfo";//9
    public static final String RESET_PASSWORD = "mechanic/resetPassword";//11
    public static final String UPDATE_LOCATION = "mechanic/updateLocation";//12
    public static final String MAIN_PAGE = "mechanic/mainPage";//13
    public static final String NEARBY_ORDERS = "mechanic/nearbyOrders";//14 59
    public static final String BALANCE = "mechanic/balance";//15
    public static final String ORDER_RECORD = "mechanic/orderRecord";//16 60
    public static final String ORDER_INFO = "mechanic/orderInfo";//17
    public static final String NOTICES = "mechanic/notices";//18
    public static final String BANNERS = "mechanic/banners";//19
    public static final String REPAIR_GOODS = "mechanic/repairGoods";//20
    public static final String REPAIR_STATUS = "mechanic/repairStatus";//21
    public static final String BILL = "mechanic/bill";//22
    public static final String ORDER_LIST = "mechanic/orderList";//23
    public static final String ORDERS_QUERY = "mechanic/ordersQuery";//29 30 63
    public static final String ORDER_DETAIL = "mechanic/orderDetail";//31 34
    public static final String REVENUE = "mechanic/revenue";//32 33 51
    public static final String ACCOUNT_INFO = "mechanic/accountInfo";//40
    public static final String CHANGE_PASSWORD = "mechanic/changePassword";//41
    public static final String SEND_MESSAGE = "mechanic/sendMessage";//42
    public static final String SETTINGS = "mechanic/settings";//43
    public static final String CHANNEL_CONFIG = "mechanic/channelConfig";//44
    public static final String DEDUCTION_LIST = "mechanic/deductionList";//45
    public static final String PAY_DEDUCTION = "mechanic/payDeduction";//46
    public static final String CANCEL_DEDUCTION = "mechanic/cancelDeduction";//47
    public static final String CONFIRM_DEDUCTION = "mechanic/confirmDeduction";//48
    public static final String BILL_DETAIL = "mechanic/billDetail";//49
    public static final String CONFIRM_REPAIR = "mechanic/confirmRepair";//50
    public static final String VIN = "mechanic/vin";//53 54
    public static final String REPAIR_ORDER = "mechanic/repairOrder";//55
    public static final String ORDER_COMPLETE = "mechanic/orderComplete";//56
    public static final String LOCATION_ORDER = "mechanic/locationOrder";//57
    public static final String CANCEL_ORDER = "mechanic/cancelOrder";//58
    public static final String ORDER_PREVIEW = "mechanic/orderPreview";//61
    public static final String ORDER_FEE = "mechanic/orderFee";//62
    public static final String WALLET = "mechanic/wallet";//64
    public static final String PROFILE = "mechanic/profile";//65
    public static final String MECHANIC_REGISTER = "mechanic/mechanicRegister";//66
    public static final String MONTHLY_PROFIT = "mechanic/monthlyProfit";//67
    public static final String MONTHLY_PROFIT_PAGED = "mechanic/monthlyProfitPaged";//68
    public static final String DETAIL_LIST = "mechanic/detailList";//69
    public static final String CUSTOMERS = "mechanic/customers";//70 71
    public static final String BIKE_SEARCH = "mechanic/bikeSearch";//72
    public static final String BIKE_DETAIL = "mechanic/bikeDetail";//73
    public static final String MECHANIC_BIKE = "mechanic/mechanicBike";//74
    public static final String VERIFY_CODE = "mechanic/verifyCode";//75
    public static final String PROFILE_INFO = "mechanic/profileInfo";//100
}

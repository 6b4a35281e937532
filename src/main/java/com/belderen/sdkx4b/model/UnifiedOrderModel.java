/*
 * The answer to a WeChat Pay unified order: the bill id plus the signed form needed to start
 * payment in the WeChat app. The Form fields are strings held exactly as received.
 */
package com.belderen.sdkx4b.model;

/**
 * 微信统一下单结果
 */
public class UnifiedOrderModel {
    private String billId;//账单id
    private Form form;//调起支付的参数

    public String getBillId() {
        return billId;
    }

    public Form getForm() {
        return form;
    }

    /**
     * 调起微信支付的参数。"package" 是 Java 关键字，不能作字段名，由 HttpManager 从原始 JSON 取出后 setPackage
     */
    public static class Form {
        private String appid;
        private String partnerid;
        private String prepayid;
        /**
         * Stored under a different name from the JSON key, so getPackage and setPackage expose it
         * as the package property.
         */
        private String packageValue;
        private String noncestr;
        private String timestamp;
        private String sign;

        public String getAppid() {
            return appid;
        }

        public String getPartnerid() {
            return partnerid;
        }

        public String getPrepayid() {
            return prepayid;
        }

        public String getPackage() {
            return packageValue;
        }

        /**
         * Until this runs, getPackage returns whatever the field held, null by default.
         */
        public void setPackage(String packageValue) {
            this.packageValue = packageValue;
        }

        public String getNoncestr() {
            return noncestr;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public String getSign() {
            return sign;
        }
    }
}

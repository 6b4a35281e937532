/*
 * Full record of one order: customer, place, money, goods and an optional work-order part with
 * photos. OrderModel and both nested classes are Serializable, so a whole order can be written
 * into an Intent or Bundle as one object. Most fields have only getters and keep the values the
 * object was filled with. orderId, state, username and orderInfo can also be set, so a holder can
 * change its own copy after an action without reading the order again.
 */
package com.belderen.sdkx4b.model;

import java.io.Serializable;
import java.util.List;

/**
 * 订单
 */
public class OrderModel implements Serializable {
    private int orderId;//订单id
    /**
     * One of four settable fields; an update through setState changes only this copy, not any
     * other copy of the same order.
     */
    private int state;//订单状态
    private int type;//订单类型：0实时，1预约，2当面，3门店
    private String date;//时间
    private String address;//地址
    /**
     * lat and lng are primitive doubles, so a record filled without coordinates reads 0.0, 0.0
     * rather than null.
     */
    private double lat;//纬度
    private double lng;//经度
    private String username;//客户手机
    private String accountCompanyName;//用户类型
    private String shortTip;//短说明
    private String message;//付款说明
    private String cancelReason;//取消原因
    private String payType;//支付方式
    private String customerNO;//客户编号
    /**
     * The money values are separate floats; none of them is worked out here from the others, so
     * each is read exactly as filled.
     */
    private float orderTotal;//订单总额
    /**
     * Holds Content elements; the list is null, not empty, when it was never filled.
     */
    private List<Content> goods;//商品
    private float couponDiscount;//优惠金额
    private float reimbursePrice;//报销费用
    private float orderPrice;//实付金额
    private String doorRemark;//上门费用说明
    private float doorPrice;//上门费用
    private float balanceBill;//技师收入
    private OrderInfo orderInfo;//工单信息

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getType() {
        return type;
    }

    public String getDate() {
        return date;
    }

    public String getAddress() {
        return address;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAccountCompanyName() {
        return accountCompanyName;
    }

    public String getShortTip() {
        return shortTip;
    }

    public String getMessage() {
        return message;
    }

    public String getCancelReason() {
        return cancelReason;
    }

    public String getPayType() {
        return payType;
    }

    public String getCustomerNO() {
        return customerNO;
    }

    public float getOrderTotal() {
        return orderTotal;
    }

    public List<Content> getGoods() {
        return goods;
    }

    public float getCouponDiscount() {
        return couponDiscount;
    }

    public float getReimbursePrice() {
        return reimbursePrice;
    }

    public float getOrderPrice() {
        return orderPrice;
    }

    public String getDoorRemark() {
        return doorRemark;
    }

    public float getDoorPrice() {
        return doorPrice;
    }

    public float getBalanceBill() {
        return balanceBill;
    }

    public OrderInfo getOrderInfo() {
        return orderInfo;
    }

    public void setOrderInfo(OrderInfo orderInfo) {
        this.orderInfo = orderInfo;
    }

    /**
     * 工单信息
     */
    public static class OrderInfo implements Serializable {
        /**
         * A String order number, separate from the outer int orderId; the two fields are never
         * checked against each other.
         */
        private String orderId;//订单号
        private String jobNumber;//工号
        private String consumerCompanyEmployeeName;//用户类型
        private String ebikeVin;//车架号
        private String vinCompanyName;//车辆所属公司
        /**
         * Kept as text as received, not as a boolean.
         */
        private String ifGuaranteeRepair;//是否保修
        /**
         * null when the order has no photos filled in; a caller must check it before iterating.
         */
        private List<Img> imgList;//照片

        public String getOrderId() {
            return orderId;
        }

        public String getJobNumber() {
            return jobNumber;
        }

        public String getConsumerCompanyEmployeeName() {
            return consumerCompanyEmployeeName;
        }

        public String getEbikeVin() {
            return ebikeVin;
        }

        public String getVinCompanyName() {
            return vinCompanyName;
        }

        public String getIfGuaranteeRepair() {
            return ifGuaranteeRepair;
        }

        public List<Img> getImgList() {
            return imgList;
        }
    }

    /**
     * 工单照片
     */
    public static class Img implements Serializable {
        /**
         * Each photo comes as a pair of addresses, a small one for lists and a full-size one, with
         * no link kept between them.
         */
        private String imgSmall;//缩略图
        private String imgBig;//原图

        public String getImgSmall() {
            return imgSmall;
        }

        public String getImgBig() {
            return imgBig;
        }
    }
}

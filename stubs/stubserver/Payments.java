/*
 * Part of the stand-in backend (see StubServer): the goods and payment endpoints — goods categories, repair goods, frame numbers, bills, unified orders, repair and deduction status — and the host's call for a customer paying.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Payments {
    private final StubServer server;
    /** The goods catalogue: categories, each with its goods (the app's GoodCategoryModel). */
    private final List<Map<String, Object>> categories = new ArrayList<>();
    /** Goods by id, from the catalogue. */
    private final Map<Integer, Map<String, Object>> goods = new LinkedHashMap<>();
    /** The catalogue's version; it changes whenever the catalogue does. */
    private int catalogueVersion;
    /** Frame numbers of company fleets: vin -> company name. */
    private final Map<String, String> fleetBikes = new LinkedHashMap<>();
    /** Bills by id: "billId", "orderId", "kind" (repair or deduction), "provider". */
    private final Map<String, Map<String, Object>> bills = new LinkedHashMap<>();

    Payments(StubServer server) {
        this.server = server;
        addGood("常用配件", 101, "内胎", 25, null, null, 0, true);
        addGood("常用配件", 102, "外胎", 60, "45.00", "15.00", 0, true);
        addGood("常用配件", 103, "刹车片", 12.5f, null, null, 0, false);
        addGood("维修服务", 201, "换电池", 30, null, null, 1, true);
        addGood("维修服务", 202, "补胎", 10, null, null, 1, false);

        // The goods categories: the version comes with the notices reply (goodsVersion()).
        server.onAccount("mechanic/banners", (account, p) -> server.ok(goodsCategories()));

        // Which goods of the catalogue an order may have reimbursed: all under guarantee (flag 1),
        // those marked reimbursable for a company's bike (flag 2 with their ids), else none.
        server.on("mechanic/orderPreview", p -> {
            Map<String, Object> order = server.orders.get(Integer.valueOf(p.get("orderId")));
            if (order == null) {
                return server.reply(0, "订单不存在", null);
            }
            if (Boolean.TRUE.equals(order.get("underGuarantee"))) {
                return server.reply(1, null, null);
            }
            List<Integer> ids = new ArrayList<>();
            if (Boolean.TRUE.equals(order.get("canBaoxiao"))) {
                for (Map<String, Object> good : goods.values()) {
                    if ((Boolean) good.get("companyReimbursable")) {
                        ids.add((Integer) good.get("goodsId"));
                    }
                }
            }
            return server.reply(2, null, ids);
        });

        // The goods the mechanic fitted on an arrived order ("id|count,..."); the order then awaits
        // payment and the reply is its bill of goods and fees.
        server.onAccount("mechanic/repairGoods", (account, p) -> {
            Map<String, Object> order = ownOrder(account, p.get("orderId"));
            if (order == null || !Arrays.asList(2, 3).contains(order.get("state"))) {
                return server.reply(0, "订单状态已变更，无法提交商品", null);
            }
            List<Map<String, Object>> contents = contents(p.get("goodsString"), reimbursableIds(order));
            if (contents == null) {
                return server.reply(0, "商品不存在", null);
            }
            price(order, contents);
            order.put("state", 3);
            return server.ok(order);
        });

        // A repair order's WeChat unified order (PaymentActivity, orderType 1).
        server.onAccount("mechanic/repairStatus", (account, p) -> unifiedOrder(account, p.get("orderId"), "repair", "wechat"));
        // A repair order's Alipay order (PaymentActivity, orderType 1).
        server.onAccount("mechanic/confirmRepair", (account, p) -> unifiedOrder(account, p.get("orderId"), "repair", "alipay"));
        // A deduction's WeChat and Alipay orders (PaymentActivity, orderType 2).
        server.onAccount("mechanic/cancelDeduction",
                (account, p) -> unifiedOrder(account, p.get("deductionOrderId"), "deduction", "wechat"));
        server.onAccount("mechanic/confirmDeduction",
                (account, p) -> unifiedOrder(account, p.get("deductionOrderId"), "deduction", "alipay"));

        // A bill's state, asked after the payment app answers: paid once the order is.
        server.onAccount("mechanic/bill", (account, p) -> billState(account, p.get("billId"), "repair"));
        server.onAccount("mechanic/billDetail", (account, p) -> billState(account, p.get("billId"), "deduction"));

        // Deduction orders: the mechanic's paid orders that had a part reimbursed, which the
        // mechanic settles with the platform; underway ones come first, then completed ones.
        server.onAccount("mechanic/deductionList", (account, p) -> {
            List<Map<String, Object>> underway = new ArrayList<>();
            List<Map<String, Object>> completed = new ArrayList<>();
            for (Map<String, Object> order : server.orders.values()) {
                if (isDeduction(account, order)) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("id", order.get("orderId"));
                    row.put("type", Orders.TYPE_NAMES[(Integer) order.get("type")]);
                    row.put("state", Boolean.TRUE.equals(order.get("deductionPaid")) ? "1" : "0");
                    row.put("date", order.get("date"));
                    row.put("address", order.get("address"));
                    ("1".equals(row.get("state")) ? completed : underway).add(row);
                }
            }
            underway.addAll(completed);
            if (underway.isEmpty()) {
                return server.reply(0, null, null);
            }
            Map<String, Object> found = StubServer.page(underway, Integer.parseInt(p.get("pageNo")));
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("currentPage", found.get("pageNo"));
            page.put("totalPage", found.get("pageCount"));
            page.put("orders", found.get("list"));
            return server.ok(page);
        });

        // Paying a deduction from the mechanic's balance settles it; the reply is its order.
        server.onAccount("mechanic/payDeduction", (account, p) -> {
            Map<String, Object> order = ownOrder(account, p.get("deductionOrderId"));
            if (order == null || !isDeduction(account, order)) {
                return server.reply(0, "扣款订单不存在", null);
            }
            order.put("deductionPaid", true);
            return server.ok(order);
        });

        // Looking up (53) or setting (54) a repair order's frame number: a company fleet's bike may
        // have repairs reimbursed.
        server.onAccount("mechanic/vin", (account, p) -> {
            Map<String, Object> order = ownOrder(account, p.get("orderId"));
            String vin = p.get("vin");
            if (order == null || vin == null || vin.length() < 11 || vin.length() > 15) {
                return server.reply(0, "车架号无效", null);
            }
            String company = fleetBikes.get(vin);
            Map<String, Object> identity = new LinkedHashMap<>();
            identity.put("identity", company != null ? company : "普通用户");
            identity.put("canBaoxiao", company != null);
            order.put("canBaoxiao", company != null);
            info(order).put("ebikeVin", vin);
            info(order).put("vinCompanyName", company);
            info(order).put("consumerCompanyEmployeeName", identity.get("identity"));
            return server.ok(identity);
        });

        // The repair order's work sheet: frame number, guarantee choice and photos. The choice ("1" is
        // under guarantee) is kept for the rules as "underGuarantee"; the sheet gives the words that
        // its label 是否保修 reads.
        server.onAccount("mechanic/repairOrder", (account, p) -> {
            Map<String, Object> order = ownOrder(account, p.get("orderId"));
            List<String> photos = photos(p.get("imgList"));
            if (order == null || photos.isEmpty()) {
                return server.reply(0, "工单提交失败", null);
            }
            String vin = p.get("ebikeVin");
            Map<String, Object> info = info(order);
            info.put("ebikeVin", vin);
            info.put("vinCompanyName", fleetBikes.get(vin));
            order.put("canBaoxiao", fleetBikes.containsKey(vin));
            boolean guarantee = "1".equals(p.get("ifGuaranteeRepair"));
            order.put("underGuarantee", guarantee);
            info.put("ifGuaranteeRepair", guarantee ? "是" : "否");
            info.put("imgList", images(order, photos));
            return server.ok(order);
        });

        // A face-to-face order the mechanic takes where he stands, with its goods and photos; the
        // customer pays it by the QR code of its pay link.
        server.onAccount("mechanic/locationOrder", (account, p) -> {
            List<Map<String, Object>> contents = contents(p.get("goodsString"), new ArrayList<>());
            if (contents == null || contents.isEmpty()) {
                return server.reply(0, "请选择商品", null);
            }
            Map<String, Object> order = server.placeOrder("", 3,
                    Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lng")), p.get("address"));
            order.put("mechanic", account.get("username"));
            order.put("cityCode", p.get("cityCode"));
            info(order).put("ebikeVin", p.get("ebikeVin"));
            info(order).put("imgList", images(order, photos(p.get("imgList"))));
            price(order, contents);
            order.put("state", 3);
            return server.ok(order);
        });
    }

    /**
     * The host's part: the customer pays an order awaiting payment (by the pay link's QR code or
     * in the payment app), with a tip, a rating (1 to 5) and the pay way as the order detail shows
     * it ("微信", "支付宝"); it is completed. Returns false when there was nothing to pay.
     */
    public synchronized boolean customerPays(int orderId, float reward, int score, String payType) {
        Map<String, Object> order = server.orders.get(orderId);
        if (order == null || !Arrays.asList(3, 7).contains(order.get("state"))) {
            return false;
        }
        order.put("reward", reward);
        order.put("score", score);
        order.put("payType", payType);
        order.put("state", 4);
        server.receiving.orderPaid(order);
        return true;
    }

    /** The host's part: a company registers a bike of its fleet; repairs on it may be reimbursed. */
    public void addFleetBike(String vin, String company) {
        fleetBikes.put(vin, company);
    }

    /** The catalogue's version, which the notices reply carries (Receiving). */
    String goodsVersion() {
        return "goods-" + catalogueVersion;
    }

    /** The goods categories with their goods, as the goods categories request answers them. */
    List<Map<String, Object>> goodsCategories() {
        return categories;
    }

    /** The host's part: a good is added to the catalogue, whose version then changes. */
    public synchronized void addGood(String category, int goodsId, String name, float price, String materialPrice,
            String servicePrice, int ifRepair, boolean reimbursable) {
        Map<String, Object> group = null;
        for (Map<String, Object> c : categories) {
            if (c.get("categoryName").equals(category)) {
                group = c;
            }
        }
        if (group == null) {
            group = new LinkedHashMap<>();
            group.put("categoryName", category);
            group.put("goods", new ArrayList<Map<String, Object>>());
            categories.add(group);
        }
        Map<String, Object> good = new LinkedHashMap<>();
        good.put("goodsId", goodsId);
        good.put("goodsName", name);
        good.put("goodsPrice", price);
        good.put("goodsMaterialPrice", materialPrice);
        good.put("goodsServicePrice", servicePrice);
        good.put("ifRepair", ifRepair);
        // which goods a company reimburses: ORDER_PREVIEW tells the app per order
        good.put("companyReimbursable", reimbursable);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> list = (List<Map<String, Object>>) group.get("goods");
        list.add(good);
        goods.put(goodsId, good);
        catalogueVersion++;
    }

    private Map<String, Object> ownOrder(Map<String, Object> account, String orderId) {
        Map<String, Object> order;
        try {
            order = server.orders.get(Integer.valueOf(orderId));
        } catch (NumberFormatException e) {
            return null;
        }
        return order != null && account.get("username").equals(order.get("mechanic")) ? order : null;
    }

    /** The order's work sheet, made with the order's and the customer's numbers when first written. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> info(Map<String, Object> order) {
        return (Map<String, Object>) order.computeIfAbsent("orderInfo", k -> {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("orderId", String.valueOf(order.get("orderId")));
            info.put("jobNumber", order.get("customerNO"));
            return info;
        });
    }

    private boolean isDeduction(Map<String, Object> account, Map<String, Object> order) {
        return account.get("username").equals(order.get("mechanic")) && Arrays.asList(4, 5).contains(order.get("state"))
                && order.get("reimbursePrice") != null && ((Number) order.get("reimbursePrice")).floatValue() > 0;
    }

    /** Goods ids whose price is reimbursed on this order (ORDER_PREVIEW's rule). */
    private List<Integer> reimbursableIds(Map<String, Object> order) {
        List<Integer> ids = new ArrayList<>();
        boolean guarantee = Boolean.TRUE.equals(order.get("underGuarantee"));
        for (Map<String, Object> good : goods.values()) {
            if (guarantee || Boolean.TRUE.equals(order.get("canBaoxiao")) && (Boolean) good.get("companyReimbursable")) {
                ids.add((Integer) good.get("goodsId"));
            }
        }
        return ids;
    }

    /** The order's contents from "id|count,..."; null when a good is unknown or a count not positive. */
    private List<Map<String, Object>> contents(String goodsString, List<Integer> reimbursable) {
        List<Map<String, Object>> contents = new ArrayList<>();
        if (goodsString == null || goodsString.isEmpty()) {
            return contents;
        }
        for (String item : goodsString.split(",")) {
            String[] idCount = item.split("\\|");
            Map<String, Object> good;
            int count;
            try {
                good = goods.get(Integer.valueOf(idCount[0]));
                count = Integer.parseInt(idCount[1]);
            } catch (RuntimeException e) {
                return null;
            }
            if (good == null || count <= 0) {
                return null;
            }
            Map<String, Object> content = new LinkedHashMap<>();
            for (String field : new String[] {"goodsId", "goodsName", "goodsPrice", "goodsMaterialPrice", "goodsServicePrice"}) {
                content.put(field, good.get(field));
            }
            content.put("goodsCount", count);
            content.put("reimbursable", reimbursable.contains(good.get("goodsId")));
            contents.add(content);
        }
        return contents;
    }

    /**
     * Puts the goods and fees on the order: the total is the goods plus the door price; the
     * coupon (at most the rest) and the reimbursed goods come off it for the price to pay.
     */
    private void price(Map<String, Object> order, List<Map<String, Object>> contents) {
        float goodsTotal = 0;
        float reimburse = 0;
        for (Map<String, Object> content : contents) {
            float fee = ((Number) content.get("goodsPrice")).floatValue() * (Integer) content.get("goodsCount");
            goodsTotal += fee;
            if ((Boolean) content.get("reimbursable")) {
                reimburse += fee;
            }
        }
        float total = goodsTotal + ((Number) order.get("doorPrice")).floatValue();
        float coupon = Math.min(((Number) order.get("coupon")).floatValue(), total - reimburse);
        order.put("goods", contents);
        order.put("orderTotal", total);
        order.put("reimbursePrice", reimburse);
        order.put("couponDiscount", coupon);
        order.put("orderPrice", total - reimburse - coupon);
        // The mechanic earns the order's total, the goods and the door price, whoever pays which
        // part (the customer, the coupon or the company that reimburses).
        order.put("balanceBill", total);
        // where the customer pays it (the QR code of PayQrcodeActivity)
        order.put("message", server.baseUrl() + "pay?orderId=" + order.get("orderId"));
    }

    /** A bill for paying an order (or its deduction) through WeChat or Alipay. */
    private com.google.gson.JsonObject unifiedOrder(Map<String, Object> account, String orderId, String kind, String provider) {
        Map<String, Object> order = ownOrder(account, orderId);
        if (order == null || kind.equals("deduction") && !isDeduction(account, order)) {
            return server.reply(0, "订单不存在", null);
        }
        boolean paid = kind.equals("repair") ? !Arrays.asList(3, 7).contains(order.get("state"))
                : Boolean.TRUE.equals(order.get("deductionPaid"));
        if (paid) {
            return server.reply(2, "订单已支付", null);
        }
        float amount = ((Number) order.get(kind.equals("repair") ? "orderPrice" : "reimbursePrice")).floatValue();
        String billId = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> bill = new LinkedHashMap<>();
        bill.put("billId", billId);
        bill.put("orderId", order.get("orderId"));
        bill.put("kind", kind);
        bill.put("provider", provider);
        bills.put(billId, bill);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("billId", billId);
        if (provider.equals("wechat")) {
            Map<String, Object> form = new LinkedHashMap<>();
            form.put("appid", "");
            form.put("partnerid", "sdkx4b");
            form.put("prepayid", billId);
            form.put("package", "Sign=WXPay");
            form.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
            form.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            form.put("sign", Integer.toHexString((billId + amount).hashCode()));
            reply.put("form", form);
        } else {
            reply.put("form", "out_trade_no=" + billId + "&total_amount=" + String.format("%.2f", amount)
                    + "&subject=" + kind);
        }
        return server.ok(reply);
    }

    private com.google.gson.JsonObject billState(Map<String, Object> account, String billId, String kind) {
        Map<String, Object> bill = bills.get(billId);
        Map<String, Object> order = bill == null ? null : ownOrder(account, String.valueOf(bill.get("orderId")));
        if (order == null || !kind.equals(bill.get("kind"))) {
            return server.reply(0, "账单不存在", null);
        }
        boolean paid = kind.equals("repair") ? Arrays.asList(4, 5).contains(order.get("state"))
                : Boolean.TRUE.equals(order.get("deductionPaid"));
        return paid ? server.reply(1, null, "支付成功") : server.reply(0, "订单尚未支付", null);
    }

    /** The work sheet's photos (OrderModel.Img): each JPEG sent, kept by the server (StubServer.keep). */
    private List<Map<String, Object>> images(Map<String, Object> order, List<String> photos) {
        List<Map<String, Object>> images = new ArrayList<>();
        for (String photo : photos) {
            Map<String, Object> img = new LinkedHashMap<>();
            img.put("imgSmall", server.keep("order" + order.get("orderId"), Base64.getMimeDecoder().decode(photo)));
            img.put("imgBig", img.get("imgSmall"));
            images.add(img);
        }
        return images;
    }

    /** The photos of a "['base64','base64']" list. */
    private static List<String> photos(String imgList) {
        List<String> photos = new ArrayList<>();
        if (imgList == null) {
            return photos;
        }
        for (String item : imgList.replaceAll("^\\[|\\]$", "").split(",")) {
            String photo = item.trim().replaceAll("^'|'$", "");
            if (!photo.isEmpty()) {
                photos.add(photo);
            }
        }
        return photos;
    }
}

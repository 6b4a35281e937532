/*
 * Part of the stand-in backend (see StubServer): the receiving jobs' endpoints — the main page, receive mode, location updates, nearby orders, accepting, notices, messages, feedback and settings — and the pushes to the mechanic's app.
 */
package stubserver;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Receiving {
    /** An order is near a mechanic within this many metres of the mechanic's last uploaded fix. */
    static final double NEAR_METRES = 5000;
    /** The receive mode ("orderType") a mechanic uploads while not receiving. */
    static final int NOT_RECEIVING = 4;
    private static final String[] WEEKDAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    private final StubServer server;
    /** The contact details that the settings endpoint gives (phone, website, mail, address). */
    final Map<String, Object> contact = new LinkedHashMap<>();
    /** Feedback the mechanics sent: phone and text, in the order received. */
    final List<Map<String, Object>> feedback = new ArrayList<>();
    /** Phones of the mechanics that heard of each waiting order, by order id. */
    private final Map<Integer, Set<String>> told = new HashMap<>();

    Receiving(StubServer server) {
        this.server = server;
        server.onAccount("mechanic/updateLocation", (account, p) -> {
            place(account, p);
            return server.ok(null);
        });
        server.onAccount("mechanic/nearbyOrders", (account, p) -> {
            if (((Number) account.get("state")).intValue() != 4) {
                return server.reply(2, "暂无权限获取订单列表", null);
            }
            place(account, p);
            List<Map<String, Object>> near = new ArrayList<>();
            synchronized (server) {
                for (Map<String, Object> order : server.orders.values()) {
                    Integer distance = distanceIfNear(account, order);
                    if (distance != null) {
                        told.computeIfAbsent((Integer) order.get("orderId"), k -> new LinkedHashSet<>())
                                .add((String) account.get("username"));
                        near.add(receiveOrder(order, distance));
                    }
                }
            }
            return server.ok(near);
        });
        // Stopping: the mechanic no longer receives orders.
        server.onAccount("mechanic/balance", (account, p) -> {
            account.put("mode", NOT_RECEIVING);
            return server.ok(null);
        });
        // Accepting a waiting order.
        server.onAccount("mechanic/orderRecord", (account, p) -> {
            Map<String, Object> order = server.orders.get(Integer.valueOf(p.get("orderId")));
            if (order == null) {
                return server.reply(0, "订单不存在", null);
            }
            Set<String> others;
            synchronized (server) {
                if (((Number) order.get("state")).intValue() == 6) {
                    return server.reply(3, "订单已取消", null);
                }
                if (((Number) order.get("state")).intValue() != 0 || order.get("mechanic") != null) {
                    return server.reply(2, "订单已被其他技师接走", null);
                }
                order.put("mechanic", account.get("username"));
                order.put("state", 1);
                others = told.remove((Integer) order.get("orderId"));
            }
            if (others != null) {
                others.remove((String) account.get("username"));
                pushTaken(order, others);
            }
            return server.ok(order);
        });
        server.onAccount("mechanic/mainPage", (account, p) -> server.ok(mainPage(account)));
        server.onAccount("mechanic/orderList", (account, p) -> server.ok(myPage(account)));
        // The notices reply carries the goods catalogue's version (Payments).
        server.onAccount("mechanic/notices", (account, p) -> server.ok(server.payments.goodsVersion()));
        server.onAccount("mechanic/sendMessage", (account, p) -> {
            String text = p.get("messageContent");
            if (text == null || text.trim().isEmpty()) {
                return server.reply(0, "请填写反馈内容", null);
            }
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("username", account.get("username"));
            message.put("messageContent", text);
            feedback.add(message);
            return server.ok("感谢您的反馈，我们会尽快处理");
        });
        server.onAccount("mechanic/settings", (account, p) -> server.ok(contact));
        server.onAccount("mechanic/profileInfo", (account, p) -> {
            Map<String, Object> profile = new LinkedHashMap<>(account);
            profile.remove("password");
            profile.remove("token");
            return server.ok(profile);
        });
    }

    /** The host's part: the operators set the contact details that the app shows. */
    public void setContact(String phone, String website, String mail, String address) {
        contact.put("phone", phone);
        contact.put("website", website);
        contact.put("mail", mail);
        contact.put("address", address);
    }

    /** A customer's order was placed (StubServer.placeOrder): the mechanics near it hear of it. */
    void orderPlaced(java.util.Map<String, Object> order) {
        for (Map<String, Object> account : new ArrayList<>(server.mechanics.values())) {
            Integer distance = distanceIfNear(account, order);
            if (distance == null) {
                continue;
            }
            told.computeIfAbsent((Integer) order.get("orderId"), k -> new LinkedHashSet<>())
                    .add((String) account.get("username"));
            Map<String, Object> extras = receiveOrder(order, distance);
            extras.put("pushType", 0);
            extras.put("lat", order.get("lat"));
            extras.put("lng", order.get("lng"));
            String kind = ((Number) order.get("type")).intValue() == 0 ? "实时" : "预约";
            server.push(account, "您有新的" + kind + "订单，距您" + new DecimalFormat("0.##").format(distance / 1000.0)
                    + "公里：" + order.get("address"), json(extras));
        }
    }

    /**
     * The customer cancelled an order (Orders.customerCancels): while it waited, the mechanics who heard
     * of it drop it from their lists (push 1); once accepted, its mechanic is told, with the order's
     * "cancelReason" (push 2).
     */
    void orderCancelled(Map<String, Object> order) {
        Set<String> others;
        synchronized (server) {
            others = told.remove((Integer) order.get("orderId"));
        }
        if (others != null) {
            pushTaken(order, others);
        }
        Map<String, Object> mechanic = server.mechanics.get(order.get("mechanic"));
        if (mechanic != null) {
            Map<String, Object> extras = new LinkedHashMap<>();
            extras.put("pushType", 2);
            extras.put("orderId", order.get("orderId"));
            extras.put("result", "订单" + order.get("orderId") + "已取消");
            extras.put("cancelReason", order.get("cancelReason") == null ? "" : order.get("cancelReason"));
            server.push(mechanic, (String) extras.get("result"), json(extras));
        }
    }

    /** An order was paid (Payments.customerPays): its mechanic is told the amount ("orderPrice"). */
    void orderPaid(Map<String, Object> order) {
        Map<String, Object> mechanic = server.mechanics.get(order.get("mechanic"));
        if (mechanic == null) {
            return;
        }
        Map<String, Object> extras = new LinkedHashMap<>();
        extras.put("pushType", 3);
        extras.put("orderId", order.get("orderId"));
        extras.put("result", "订单" + order.get("orderId") + "已支付" + new DecimalFormat("0.00").format(number(order, "orderPrice")) + "元");
        server.push(mechanic, (String) extras.get("result"), json(extras));
    }

    /** Push 1: the order left the waiting list (taken or cancelled) for these mechanics. */
    private void pushTaken(Map<String, Object> order, Set<String> phones) {
        for (String phone : phones) {
            Map<String, Object> extras = new LinkedHashMap<>();
            extras.put("pushType", 1);
            extras.put("orderId", String.valueOf(order.get("orderId")));
            server.push(server.mechanics.get(phone), "订单" + order.get("orderId") + "已被接走或取消", json(extras));
        }
    }

    /** Keeps the fix and the receive mode ("orderType") that the app sent. */
    private static void place(Map<String, Object> account, Map<String, String> p) {
        double lat = Double.parseDouble(p.get("lat"));
        double lng = Double.parseDouble(p.get("lng"));
        int mode = Integer.parseInt(p.get("orderType"));
        account.put("lat", lat);
        account.put("lng", lng);
        account.put("mode", mode);
    }

    /**
     * The whole metres from the mechanic's last fix to a waiting order that the mechanic's receive
     * mode takes (0 all, 1 now orders, 2 booked ones), or null when it is not such an order nearby.
     */
    private static Integer distanceIfNear(Map<String, Object> account, Map<String, Object> order) {
        if (account.get("lat") == null || account.get("mode") == null
                || ((Number) order.get("state")).intValue() != 0 || order.get("mechanic") != null) {
            return null;
        }
        int mode = ((Number) account.get("mode")).intValue();
        int type = ((Number) order.get("type")).intValue();
        if (!(type == 0 && (mode == 0 || mode == 1) || type == 1 && (mode == 0 || mode == 2))) {
            return null;
        }
        double metres = AMapUtils.calculateLineDistance(new LatLng(number(account, "lat"), number(account, "lng")),
                new LatLng(number(order, "lat"), number(order, "lng")));
        return metres <= NEAR_METRES ? (int) metres : null;
    }

    /** An order as the nearby list (ReceiveOrderModel) reads it. */
    private static Map<String, Object> receiveOrder(Map<String, Object> order, int distance) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("orderId", String.valueOf(order.get("orderId")));
        item.put("type", order.get("type"));
        item.put("date", order.get("date"));
        item.put("address", order.get("address"));
        item.put("distance", distance);
        item.put("accountCompanyName", order.get("accountCompanyName"));
        return item;
    }

    /** Today's figures from the mechanic's orders (MainPageModel). */
    private Map<String, Object> mainPage(Map<String, Object> account) {
        Date now = new Date();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(now);
        double[] price = new double[3];
        double[] balance = new double[3];
        double reward = 0;
        int orderSum = 0;
        boolean unfinished = false;
        Set<Object> customers = new HashSet<>();
        List<Map<String, Object>> pending = new ArrayList<>();
        for (Map<String, Object> order : mine(account)) {
            int state = ((Number) order.get("state")).intValue();
            customers.add(order.get("username"));
            if (state != 4 && state != 5 && state != 6) {
                unfinished = true;
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", order.get("orderId"));
                item.put("type", order.get("type"));
                item.put("date", order.get("date"));
                item.put("address", order.get("address"));
                item.put("serviceTypeList", order.get("serviceTypeList"));
                pending.add(item);
            }
            if (!String.valueOf(order.get("date")).startsWith(today) || state == 6) {
                continue;
            }
            orderSum++;
            if (state == 4 || state == 5) {
                // Store orders (type 3) are the store's figures; the rest were served at the door.
                int where = ((Number) order.get("type")).intValue() == 3 ? 2 : 1;
                price[0] += number(order, "orderPrice");
                price[where] += number(order, "orderPrice");
                balance[0] += number(order, "balanceBill");
                balance[where] += number(order, "balanceBill");
                reward += number(order, "reward");
            }
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("date", today);
        Calendar day = Calendar.getInstance();
        page.put("dayOfWeek", WEEKDAYS[day.get(Calendar.DAY_OF_WEEK) - 1]);
        page.put("orderSum", orderSum);
        page.put("mechanicState", account.get("state"));
        page.put("hasOrderUnfinish", unfinished);
        page.put("orderPriceSum", price[0]);
        page.put("orderPriceOutdoor", price[1]);
        page.put("orderPriceStore", price[2]);
        page.put("balanceMoneySum", balance[0]);
        page.put("balanceMoneyOutdoor", balance[1]);
        page.put("balanceMoneyStore", balance[2]);
        page.put("orderList", pending);
        Map<String, Object> rewards = new LinkedHashMap<>();
        rewards.put("rewardSum", reward);
        rewards.put("customerCount", customers.size());
        page.put("reward", rewards);
        return page;
    }

    /** The profile tab's figures (MyPageModel) from the account and its orders. */
    private Map<String, Object> myPage(Map<String, Object> account) {
        String month = new SimpleDateFormat("yyyy-MM").format(new Date());
        int accepted = 0;
        int finished = 0;
        int scored = 0;
        double score = 0;
        double monthMoney = 0;
        for (Map<String, Object> order : mine(account)) {
            int state = ((Number) order.get("state")).intValue();
            accepted++;
            if (state == 4 || state == 5) {
                finished++;
                if (String.valueOf(order.get("date")).startsWith(month)) {
                    monthMoney += number(order, "balanceBill");
                }
            }
            if (order.get("score") != null) {
                scored++;
                score += number(order, "score");
            }
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("name", account.get("name"));
        page.put("img", account.get("img"));
        page.put("score", scored == 0 ? 0 : score / scored);
        page.put("finishRate", accepted == 0 ? 0 : 100.0 * finished / accepted);
        page.put("monthMakeMoney", monthMoney);
        page.put("orderSum", accepted);
        return page;
    }

    private List<Map<String, Object>> mine(Map<String, Object> account) {
        List<Map<String, Object>> mine = new ArrayList<>();
        synchronized (server) {
            for (Map<String, Object> order : server.orders.values()) {
                if (account.get("username").equals(order.get("mechanic"))) {
                    mine.add(order);
                }
            }
        }
        return mine;
    }

    /** A figure of the map, as a number or its text; none is 0. */
    static double number(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).doubleValue()
                : value == null ? 0 : Double.parseDouble(value.toString());
    }

    private static String json(Object value) {
        return new com.google.gson.Gson().toJson(value);
    }
}

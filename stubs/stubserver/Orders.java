/*
 * Part of the stand-in backend (see StubServer): the order work's endpoints — mechanic/ordersQuery (the mechanic's orders by state and page), mechanic/orderDetail, mechanic/orderComplete (starting), mechanic/orderInfo (arriving), mechanic/orderFee (the cancel fee and reasons) and mechanic/cancelOrder — and the host's call for a customer cancelling.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Orders {
    /** The reasons a mechanic may give for cancelling, by id. */
    static final List<String> CANCEL_REASONS = Arrays.asList("客户不需要维修了", "客户联系不上", "车辆无法维修");
    /** Order type names as the order lists show them: 0 now, 1 booked, 2 face to face, 3 in store. */
    static final String[] TYPE_NAMES = {"实时", "预约", "当面", "门店"};

    private final StubServer server;

    Orders(StubServer server) {
        this.server = server;
        // queryType 0: every order underway, on one page; 1: the completed and cancelled ones, newest
        // first, paged by StubServer.page.
        server.onAccount("mechanic/ordersQuery", (account, p) -> {
            boolean completed = "1".equals(p.get("queryType"));
            int pageNo = Integer.parseInt(p.get("pageNo"));
            List<Map<String, Object>> rows = new ArrayList<>();
            synchronized (server) {
                for (Map<String, Object> order : server.orders.values()) {
                    if (account.get("username").equals(order.get("mechanic")) && isClosed(order) == completed) {
                        rows.add(0, row(order));
                    }
                }
            }
            Map<String, Object> found = completed ? StubServer.page(rows, pageNo) : null;
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("currentPage", pageNo);
            page.put("totalPage", completed ? found.get("pageCount") : 1);
            page.put("orders", completed ? found.get("list") : rows);
            return server.ok(page);
        });
        server.onAccount("mechanic/orderDetail", (account, p) -> {
            Map<String, Object> order = mechanicsOrder(account, p);
            return order == null ? server.reply(0, "订单不存在", null) : server.ok(order);
        });
        // Starting an order: accepted (1) becomes on the way (8).
        server.onAccount("mechanic/orderComplete", (account, p) -> move(account, p, 1, 8));
        // Arriving: on the way (8) becomes arrived (2).
        server.onAccount("mechanic/orderInfo", (account, p) -> move(account, p, 8, 2));
        // The reasons to choose from, and the door fee that the order carries.
        server.onAccount("mechanic/orderFee", (account, p) -> {
            Map<String, Object> order = mechanicsOrder(account, p);
            if (order == null) {
                return server.reply(0, "订单不存在", null);
            }
            List<Map<String, Object>> reasons = new ArrayList<>();
            for (int i = 0; i < CANCEL_REASONS.size(); i++) {
                Map<String, Object> reason = new LinkedHashMap<>();
                reason.put("id", i + 1);
                reason.put("name", CANCEL_REASONS.get(i));
                reasons.add(reason);
            }
            Map<String, Object> fee = new LinkedHashMap<>();
            fee.put("cancelReason", reasons);
            fee.put("fee", order.get("doorPrice"));
            return server.ok(fee);
        });
        // A listed reason by its id, or else the mechanic's own words; the order becomes cancelled (6).
        server.onAccount("mechanic/cancelOrder", (account, p) -> {
            Map<String, Object> order = mechanicsOrder(account, p);
            if (order == null) {
                return server.reply(2, "订单不存在", null);
            }
            String reason = p.get("remark");
            if (p.containsKey("cancelReasonId")) {
                int id = Integer.parseInt(p.get("cancelReasonId"));
                if (id < 1 || id > CANCEL_REASONS.size()) {
                    return server.reply(2, "取消原因无效", null);
                }
                reason = CANCEL_REASONS.get(id - 1);
            }
            synchronized (server) {
                if (isClosed(order)) {
                    return server.reply(2, "订单已完成或已取消", null);
                }
                order.put("state", 6);
                order.put("cancelReason", reason);
            }
            return server.ok("取消成功");
        });
    }

    /**
     * The host's part: the customer cancels the order with a reason; it becomes cancelled (6).
     * Returns the order.
     */
    public Map<String, Object> customerCancels(int orderId, String reason) {
        Map<String, Object> order;
        synchronized (server) {
            order = server.orders.get(orderId);
            if (order == null || isClosed(order)) {
                throw new IllegalStateException("no open order " + orderId);
            }
            order.put("state", 6);
            order.put("cancelReason", reason);
        }
        server.receiving.orderCancelled(order);
        return order;
    }

    /** Completed (4, 5) or cancelled (6). */
    private static boolean isClosed(Map<String, Object> order) {
        int state = (Integer) order.get("state");
        return state == 4 || state == 5 || state == 6;
    }

    /** The order that the orderId parameter names, if it is this mechanic's. */
    private Map<String, Object> mechanicsOrder(Map<String, Object> account, Map<String, String> p) {
        Map<String, Object> order = server.orders.get(Integer.parseInt(p.get("orderId")));
        return order != null && account.get("username").equals(order.get("mechanic")) ? order : null;
    }

    /** Moves this mechanic's order from one state to the next and answers with the order. */
    private com.google.gson.JsonObject move(Map<String, Object> account, Map<String, String> p, int from, int to) {
        Map<String, Object> order = mechanicsOrder(account, p);
        if (order == null) {
            return server.reply(0, "订单不存在", null);
        }
        synchronized (server) {
            if ((Integer) order.get("state") != from) {
                return server.reply(0, "订单状态已更新", null);
            }
            order.put("state", to);
            return server.ok(order);
        }
    }

    /** An order as the order list shows it. */
    private static Map<String, Object> row(Map<String, Object> order) {
        int state = (Integer) order.get("state");
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", order.get("orderId"));
        row.put("type", TYPE_NAMES[(Integer) order.get("type")]);
        row.put("state", state == 6 ? "已取消" : isClosed(order) ? "已完成" : "进行中");
        row.put("date", order.get("date"));
        row.put("address", order.get("address"));
        return row;
    }
}

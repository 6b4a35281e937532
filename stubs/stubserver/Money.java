/*
 * Part of the stand-in backend (see StubServer): the money endpoints — income, earnings and rewards, computed from the mechanic's completed and paid orders.
 */
package stubserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An order counts once it is the mechanic's ("mechanic" is the phone) and completed (state 4 or 5,
 * paid), on the day of its "date". Flow is the order's "orderPrice", income its "balanceBill", a
 * reward the customer's tip in "reward". Store orders are type 3 (query type 1), the others are
 * door orders (query type 0). Pages hold ten, latest first. A request with an unreadable date,
 * type, month or page gets the server's malformed-request reply.
 */
public class Money {
    private final StubServer server;

    Money(StubServer server) {
        this.server = server;
        // startDate is the first day; type 0 gives its month, 1 the week from it, 2 the day.
        server.onAccount("mechanic/revenue", (account, p) -> {
            Calendar start = Calendar.getInstance();
            start.setTime(parse("yyyy-MM-dd", p.get("startDate")));
            Calendar end = (Calendar) start.clone();
            switch (String.valueOf(p.get("type"))) {
                case "0":
                    end.add(Calendar.MONTH, 1);
                    break;
                case "1":
                    end.add(Calendar.DATE, 7);
                    break;
                case "2":
                    end.add(Calendar.DATE, 1);
                    break;
                default:
                    throw new IllegalArgumentException("type");
            }
            String queryType = p.get("orderQueryType");
            float orderPrice = 0;
            float balanceMoney = 0;
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> order : completed(account, start.getTime(), end.getTime())) {
                if (queryType != null && Integer.parseInt(queryType) != (type(order) == 3 ? 1 : 0)) {
                    continue;
                }
                orderPrice += Receiving.number(order, "orderPrice");
                balanceMoney += Receiving.number(order, "balanceBill");
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", order.get("orderId"));
                row.put("type", Orders.TYPE_NAMES[type(order)]);
                row.put("accountUsername", order.get("username"));
                row.put("address", order.get("address"));
                row.put("orderPrice", String.format("%.2f", Receiving.number(order, "orderPrice")));
                row.put("balanceMoney", String.format("%.2f", Receiving.number(order, "balanceBill")));
                row.put("reserveDate", order.get("date"));
                rows.add(row);
            }
            Map<String, Object> profit = new LinkedHashMap<>();
            profit.put("startDate", start.getTimeInMillis());
            profit.put("orderPrice", orderPrice);
            profit.put("balanceMoney", balanceMoney);
            profit.put("page", StubServer.page(rows, Integer.parseInt(p.get("pageNo"))));
            return server.ok(profit);
        });
        // The month's tips summed by day, the days with none left out.
        server.onAccount("mechanic/monthlyProfit", (account, p) -> {
            Map<Integer, Map<String, Object>> days = new TreeMap<>();
            for (Map<String, Object> order : rewarded(account, p)) {
                Calendar day = Calendar.getInstance();
                day.setTime(date(order));
                Map<String, Object> sum = days.computeIfAbsent(day.get(Calendar.DATE), d -> {
                    Map<String, Object> s = new LinkedHashMap<>();
                    s.put("dayInMonth", d);
                    s.put("rewardSum", 0.0);
                    s.put("rewardCount", 0);
                    return s;
                });
                sum.put("rewardSum", (Double) sum.get("rewardSum") + Receiving.number(order, "reward"));
                sum.put("rewardCount", (Integer) sum.get("rewardCount") + 1);
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("list", new ArrayList<>(days.values()));
            return server.ok(result);
        });
        // The month's tips one by one, latest first, a page at a time.
        server.onAccount("mechanic/monthlyProfitPaged", (account, p) -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> order : rewarded(account, p)) {
                Map<String, Object> reward = new LinkedHashMap<>();
                reward.put("orderType", type(order) == 3 ? 1 : 0);
                reward.put("payDate", date(order).getTime());
                reward.put("customerPhone", order.get("username"));
                reward.put("reward", Receiving.number(order, "reward"));
                rows.add(reward);
            }
            return server.ok(StubServer.page(rows, Integer.parseInt(p.get("pageNum"))));
        });
    }

    /** The mechanic's completed orders dated in [from, to), latest first. */
    private List<Map<String, Object>> completed(Map<String, Object> account, Date from, Date to) {
        List<Map<String, Object>> found = new ArrayList<>();
        synchronized (server) {
            for (Map<String, Object> order : server.orders.values()) {
                int state = ((Number) order.get("state")).intValue();
                if (account.get("username").equals(order.get("mechanic")) && (state == 4 || state == 5)
                        && !date(order).before(from) && date(order).before(to)) {
                    found.add(order);
                }
            }
        }
        found.sort(Comparator.comparing(this::date).reversed());
        return found;
    }

    /** The completed orders of the month that the year and month (1 to 12) parameters name, with a tip. */
    private List<Map<String, Object>> rewarded(Map<String, Object> account, Map<String, String> p) {
        int month = Integer.parseInt(p.get("month"));
        if (month < 1 || month > 12) {
            throw new IllegalArgumentException("month");
        }
        Calendar start = Calendar.getInstance();
        start.clear();
        start.set(Integer.parseInt(p.get("year")), month - 1, 1);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MONTH, 1);
        List<Map<String, Object>> found = completed(account, start.getTime(), end.getTime());
        found.removeIf(order -> Receiving.number(order, "reward") <= 0);
        return found;
    }

    private static int type(Map<String, Object> order) {
        return ((Number) order.get("type")).intValue();
    }

    private Date date(Map<String, Object> order) {
        return parse("yyyy-MM-dd HH:mm:ss", (String) order.get("date"));
    }

    private static Date parse(String pattern, String text) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            return format.parse(text);
        } catch (ParseException | NullPointerException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

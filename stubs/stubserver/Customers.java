/*
 * Part of the stand-in backend (see StubServer): the customer and bike endpoints — bound customers, search, bikes and their registration.
 * A mechanic's bound customers are the customers of the orders the mechanic took and the owners of the
 * bikes the mechanic registered, each bound at the first of these. Bike photos that the app uploads are
 * kept by the server (StubServer.keep) at the addresses the bike details give.
 */
package stubserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Customers {
    private final StubServer server;
    /** Bike owners (customers) by phone: accountId, realName, sex, phone, idNumber, wxId, profession. */
    final Map<String, Map<String, Object>> owners = new LinkedHashMap<>();
    /** Registered bikes by id, each with its owner's accountId, the registering mechanic and its photos. */
    final Map<Integer, Map<String, Object>> bikes = new LinkedHashMap<>();
    /** Suggestions for the bike form; brands and battery models registered with bikes join them. */
    final Set<String> brands = new LinkedHashSet<>(List.of("爱玛", "雅迪", "新日", "绿源", "台铃"));
    final Set<String> batteryModels = new LinkedHashSet<>(List.of("48V12Ah", "48V20Ah", "60V20Ah", "72V20Ah"));

    Customers(StubServer server) {
        this.server = server;
        server.onAccount("mechanic/detailList", (account, p) -> server.ok(monthlyCounts(bound(account))));
        server.onAccount("mechanic/customers", (account, p) -> {
            String phone = p.get("customerPhone");
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> customer : bound(account)) {
                if (phone == null || ((String) customer.get("customerPhone")).contains(phone)) {
                    found.add(customer);
                }
            }
            Map<String, Object> page = StubServer.page(found, Integer.parseInt(p.get("pageNum")));
            page.put("total", found.size());
            return server.ok(page);
        });
        server.onAccount("mechanic/bikeSearch", (account, p) -> {
            String search = p.getOrDefault("search", "");
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> bike : mechanicBikes(account)) {
                Map<String, Object> owner = owner(bike);
                if (((String) owner.get("phone")).contains(search) || String.valueOf(owner.get("realName")).contains(search)) {
                    List<?> img = (List<?>) bike.get("img");
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("id", bike.get("vehicleId"));
                    row.put("img", img.isEmpty() ? null : img.get(0));
                    row.put("vehicleBrand", bike.get("vehicleBrand"));
                    row.put("realName", owner.get("realName"));
                    row.put("username", owner.get("phone"));
                    found.add(row);
                }
            }
            return server.ok(StubServer.page(found, Integer.parseInt(p.get("pageNum"))));
        });
        server.onAccount("mechanic/bikeDetail", (account, p) -> {
            Map<String, Object> bike = bikes.get(Integer.valueOf(p.get("id")));
            if (bike == null || !account.get("username").equals(bike.get("mechanic"))) {
                return server.reply(0, "车辆不存在", null);
            }
            Map<String, Object> detail = new LinkedHashMap<>(owner(bike));
            detail.putAll(bike);
            detail.remove("mechanic");
            detail.remove("registered");
            return server.ok(detail);
        });
        server.onAccount("mechanic/wallet", (account, p) -> server.ok(brands));
        server.onAccount("mechanic/profile", (account, p) -> server.ok(batteryModels));
        server.onAccount("mechanic/mechanicRegister", (account, p) -> {
            String phone = p.get("username");
            if (phone == null || !phone.matches("1\\d{10}")) {
                return server.reply(0, "手机号格式不正确", null);
            }
            Map<String, Object> owner = owners.computeIfAbsent(phone, k -> {
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("accountId", owners.size() + 1);
                o.put("phone", phone);
                return o;
            });
            Map<String, Object> bike = new LinkedHashMap<>();
            bike.put("vehicleId", bikes.size() + 1);
            bike.put("accountId", owner.get("accountId"));
            bike.put("mechanic", account.get("username"));
            bike.put("registered", System.currentTimeMillis());
            bike.put("img", new ArrayList<String>());
            fill(owner, bike, p);
            bikes.put((Integer) bike.get("vehicleId"), bike);
            return server.ok(null);
        });
        server.onAccount("mechanic/mechanicBike", (account, p) -> {
            Map<String, Object> bike = bikes.get(Integer.valueOf(p.get("vehicleId")));
            if (bike == null || !account.get("username").equals(bike.get("mechanic"))
                    || !bike.get("accountId").equals(Integer.valueOf(p.get("accountId")))) {
                return server.reply(0, "车辆不存在", null);
            }
            // The photos kept are those of the bike's that the app sends back in "img"; new ones follow.
            List<String> kept = List.of(p.getOrDefault("img", "").split(","));
            ((List<?>) bike.get("img")).removeIf(url -> !kept.contains(url));
            fill(owner(bike), bike, p);
            return server.ok(null);
        });
    }

    /** The owner's and the bike's fields from a registration or an update, and its new photos. */
    private void fill(Map<String, Object> owner, Map<String, Object> bike, Map<String, String> p) {
        owner.put("realName", p.get("realName"));
        owner.put("sex", Integer.valueOf(p.get("sex")));
        owner.put("idNumber", p.get("idNumber"));
        owner.put("wxId", p.get("wxId"));
        owner.put("profession", p.get("profession"));
        bike.put("vehicleBrand", p.get("vehicleBrandName"));
        bike.put("vehicleModel", p.get("vehicleModel"));
        bike.put("color", p.get("color"));
        bike.put("vin", p.get("vin"));
        bike.put("motorNumber", p.get("motorNumber"));
        bike.put("plateNumber", p.get("plateNumber"));
        bike.put("purchasedDate", day(p.get("purchasedDate")));
        bike.put("batteryModel", p.get("batteryModelName"));
        bike.put("batteryDate", day(p.get("batteryDate")));
        suggest(brands, p.get("vehicleBrandName"));
        suggest(batteryModels, p.get("batteryModelName"));
        // New photos come as "['<base64>','<base64>']".
        String imgs = p.getOrDefault("imgs", "[]").replaceAll("[\\[\\]'\\s]", "");
        @SuppressWarnings("unchecked")
        List<String> urls = (List<String>) bike.get("img");
        for (String img : imgs.isEmpty() ? new String[0] : imgs.split(",")) {
            urls.add(server.keep("bike" + bike.get("vehicleId"), Base64.getDecoder().decode(img)));
        }
    }

    private static void suggest(Set<String> suggestions, String value) {
        if (value != null && !value.isEmpty()) {
            suggestions.add(value);
        }
    }

    /** A "yyyy-MM-dd" day in milliseconds; none is 0. */
    private static long day(String day) {
        if (day == null || day.isEmpty()) {
            return 0;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            format.setLenient(false);
            return format.parse(day).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private Map<String, Object> owner(Map<String, Object> bike) {
        for (Map<String, Object> owner : owners.values()) {
            if (owner.get("accountId").equals(bike.get("accountId"))) {
                return owner;
            }
        }
        throw new IllegalStateException("bike without owner");
    }

    /** The bikes the mechanic registered, newest first. */
    private List<Map<String, Object>> mechanicBikes(Map<String, Object> account) {
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> bike : bikes.values()) {
            if (account.get("username").equals(bike.get("mechanic"))) {
                mine.add(0, bike);
            }
        }
        return mine;
    }

    /**
     * The mechanic's bound customers, newest first: the customers of the orders the mechanic took
     * (bound at the order's date) and the owners of the bikes the mechanic registered (bound at
     * registration), each at the earlier.
     */
    private List<Map<String, Object>> bound(Map<String, Object> account) {
        Map<String, Long> since = new LinkedHashMap<>();
        for (Map<String, Object> order : server.orders.values()) {
            if (account.get("username").equals(order.get("mechanic"))) {
                try {
                    long date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) order.get("date")).getTime();
                    since.merge((String) order.get("username"), date, Math::min);
                } catch (ParseException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        for (Map<String, Object> bike : mechanicBikes(account)) {
            since.merge((String) owner(bike).get("phone"), (Long) bike.get("registered"), Math::min);
        }
        List<Map<String, Object>> customers = new ArrayList<>();
        for (Map.Entry<String, Long> e : since.entrySet()) {
            Map<String, Object> owner = owners.get(e.getKey());
            Map<String, Object> customer = new LinkedHashMap<>();
            customer.put("bindDate", e.getValue());
            customer.put("nickName", owner == null ? null : owner.get("realName"));
            customer.put("customerPhone", e.getKey());
            customers.add(customer);
        }
        customers.sort(Comparator.comparing((Map<String, Object> c) -> (Long) c.get("bindDate")).reversed());
        return customers;
    }

    /** How many customers were bound in each month (1-based), newest month first. */
    private static List<Map<String, Object>> monthlyCounts(List<Map<String, Object>> customers) {
        Map<String, Map<String, Object>> months = new LinkedHashMap<>();
        Calendar calendar = Calendar.getInstance();
        for (Map<String, Object> customer : customers) {
            calendar.setTimeInMillis((Long) customer.get("bindDate"));
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            Map<String, Object> count = months.computeIfAbsent(year + "-" + month, k -> {
                Map<String, Object> c = new LinkedHashMap<>();
                c.put("year", year);
                c.put("month", month);
                c.put("count", 0);
                return c;
            });
            count.put("count", (Integer) count.get("count") + 1);
        }
        return new ArrayList<>(months.values());
    }
}

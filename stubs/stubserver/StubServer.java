/*
 * Stand-in for the app's backend, which can't be had: a small HTTP server on 127.0.0.1 (the JDK's
 * com.sun.net.httpserver) with its data in memory, seeded from stubs/stubserver/seed.json. It does the
 * real work of each endpoint the app calls and answers as the app reads it: {"flag", "result", "msg"}.
 * What another program does in real use (a customer placing or paying an order) is done through this
 * class's own calls.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cn.jpush.android.api.JPushInterface;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class StubServer {
    /** Where the app finds the server: ServerConfig reads this setting. */
    public static final String SETTING = "sdkx4b.server";
    /** Rows a page in the paged lists. */
    static final int PAGE_SIZE = 10;

    interface Endpoint {
        JsonObject handle(Map<String, String> params);
    }

    /** An endpoint that takes a token: it runs for the account that the token belongs to. */
    interface AccountEndpoint {
        JsonObject handle(Map<String, Object> account, Map<String, String> params);
    }

    private static StubServer running;

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final JsonObject seed;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    /** Accounts by phone number. */
    final Map<String, Map<String, Object>> mechanics = new LinkedHashMap<>();
    /** Phone numbers by each token that login issued; an account's "token" is its latest one. */
    final Map<String, String> tokens = new HashMap<>();
    /** Customers' repair orders by id, in the order they were placed. */
    final Map<Integer, Map<String, Object>> orders = new LinkedHashMap<>();
    private int nextOrderId = 1;
    /** Each customer's number by phone, given at the customer's first order. */
    private final Map<String, String> customerNumbers = new HashMap<>();
    /** Uploaded pictures by their path under files/. */
    private final Map<String, byte[]> files = new java.util.concurrent.ConcurrentHashMap<>();
    private String latestVersion;

    /** The jobs' endpoints and the host's calls for them, one part each (Money's and Customers' have none). */
    public final Accounts accounts = new Accounts(this);
    public final Receiving receiving = new Receiving(this);
    public final Orders orderWork = new Orders(this);
    public final Payments payments = new Payments(this);

    private StubServer(String seedFile) throws IOException {
        // the parts that have endpoints only
        new Money(this);
        new Customers(this);
        try (Reader reader = Files.newBufferedReader(Paths.get(seedFile), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        }
        latestVersion = seed.get("latestVersion").getAsString();
        for (Map.Entry<String, com.google.gson.JsonElement> e : seed.getAsJsonObject("accounts").entrySet()) {
            addAccount(e.getKey(), e.getValue().getAsJsonObject().get("password").getAsString(),
                    e.getValue().getAsJsonObject().get("state").getAsInt());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        on("mechanic/channelConfig", p -> {
            // Each channel has the lowest version still usable; the latest is the one published.
            JsonObject channel = p.get("channel") == null ? null : seed.getAsJsonObject("channels").getAsJsonObject(p.get("channel"));
            if (channel == null) {
                return reply(0, "未知渠道", null);
            }
            JsonObject version = channel.deepCopy();
            version.addProperty("latestVersion", latestVersion);
            version.addProperty("latestUrl", baseUrl() + apkPath());
            return ok(version);
        });
        server.start();
    }

    /** Starts the server once per class loader and points the app at it; returns its base URL. */
    public static synchronized StubServer start() throws IOException {
        if (running == null) {
            running = new StubServer("stubs/stubserver/seed.json");
            System.setProperty(SETTING, running.baseUrl());
        }
        return running;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The host's part: a new app version is published. */
    public void publishVersion(String version) {
        latestVersion = version;
    }

    /** The host's part: a mechanic's account as the operators set it up (state 4 is approved). */
    public void addAccount(String phone, String password, int state) {
        Map<String, Object> account = new LinkedHashMap<>();
        account.put("username", phone);
        account.put("password", password);
        account.put("state", state);
        mechanics.put(phone, account);
    }

    /** A customer's order (as below) with no door price or coupon, dated now. */
    public Map<String, Object> placeOrder(String customerPhone, int type, double lat, double lng, String address) {
        return placeOrder(customerPhone, type, lat, lng, address, 0, 0, null);
    }

    /**
     * The host's part: a customer places a repair order of the given type (0 now, 1 booked, 2 face to
     * face, 3 in store) at a place, with the door price, the customer's coupon and, for a booked order,
     * its time (the order's date; null is now); it waits (state 0) for a mechanic nearby. The customer
     * gets a number at the first order. Returns the order.
     */
    public synchronized Map<String, Object> placeOrder(String customerPhone, int type, double lat, double lng,
            String address, float doorPrice, float coupon, java.util.Date bookedFor) {
        // room for all its fields: the host reads an order while the server's threads add to it, and
        // growing the map would hide its fields meanwhile
        Map<String, Object> order = new LinkedHashMap<>(64);
        order.put("orderId", nextOrderId++);
        order.put("state", 0);
        order.put("type", type);
        order.put("date", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(bookedFor == null ? new java.util.Date() : bookedFor));
        order.put("address", address);
        order.put("lat", lat);
        order.put("lng", lng);
        order.put("username", customerPhone);
        order.put("customerNO", customerNumbers.computeIfAbsent(customerPhone, phone -> String.valueOf(customerNumbers.size() + 1)));
        // the user type that the app shows: no company is known for a customer, so the phone
        order.put("accountCompanyName", customerPhone);
        order.put("doorPrice", doorPrice);
        order.put("coupon", coupon);
        orders.put((Integer) order.get("orderId"), order);
        receiving.orderPlaced(order);
        return order;
    }

    /** Page pageNo (from 1) of the rows, PAGE_SIZE a page, with pageNo and pageCount. */
    static Map<String, Object> page(java.util.List<Map<String, Object>> rows, int pageNo) {
        if (pageNo < 1) {
            throw new IllegalArgumentException("pageNo");
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("pageNo", pageNo);
        page.put("pageCount", (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int from = Math.min((pageNo - 1) * PAGE_SIZE, rows.size());
        page.put("list", new java.util.ArrayList<>(rows.subList(from, Math.min(from + PAGE_SIZE, rows.size()))));
        return page;
    }

    /** Keeps an uploaded picture; returns the address it is served at. */
    String keep(String name, byte[] picture) {
        String path = "files/" + name + "_" + (files.size() + 1) + ".jpg";
        files.put(path, picture);
        return baseUrl() + path;
    }

    /** A push message (text and JSON extras) to the app that the mechanic last logged in from. */
    void push(Map<String, Object> account, String message, String extras) {
        JPushInterface.deliverMessage((String) account.get("registrationId"), message, extras);
    }

    void on(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    /**
     * An endpoint for a logged-in mechanic. A token that a later login of the same account replaced
     * gets flag 1007 (the app logs out); one that was never issued is refused.
     */
    void onAccount(String path, AccountEndpoint endpoint) {
        endpoints.put(path, p -> {
            String phone = tokens.get(p.get("token"));
            if (phone == null) {
                return reply(0, "登录信息无效，请重新登录", null);
            }
            Map<String, Object> account = mechanics.get(phone);
            if (!p.get("token").equals(account.get("token"))) {
                return reply(1007, "账号已在其他设备登录", null);
            }
            return endpoint.handle(account, p);
        });
    }

    JsonObject ok(Object result) {
        return reply(1, null, result);
    }

    /** A failure's message stands in the result too, where the app's handlers read it. */
    JsonObject reply(int flag, String msg, Object result) {
        JsonObject json = new JsonObject();
        json.addProperty("flag", flag);
        if (msg != null) {
            json.addProperty("msg", msg);
        }
        json.add("result", gson.toJsonTree(result != null ? result : msg));
        return json;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        byte[] body;
        int status = 200;
        String type = "application/json; charset=utf-8";
        Endpoint endpoint = endpoints.get(path);
        if (path.equals(apkPath())) {
            body = ("sdkx4b " + latestVersion).getBytes(StandardCharsets.UTF_8);
            type = "application/vnd.android.package-archive";
        } else if (files.containsKey(path)) {
            body = files.get(path);
            type = "image/jpeg";
        } else if (endpoint == null) {
            status = 404;
            body = "{}".getBytes(StandardCharsets.UTF_8);
        } else {
            JsonObject answer;
            try {
                Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
                params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                answer = endpoint.handle(params);
            } catch (IllegalArgumentException malformed) {
                answer = reply(0, "请求格式错误", null);
            }
            body = answer.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Where the published version's package is served. */
    private String apkPath() {
        return "download/sdkx4b_v" + latestVersion + ".apk";
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }
}

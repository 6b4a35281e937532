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
import java.util.UUID;

public class StubServer {
    /** Where the app finds the server: ServerConfig reads this setting. */
    public static final String SETTING = "sdkx4b.server";

    interface Endpoint {
        JsonObject handle(Map<String, String> params);
    }

    private static StubServer running;

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final JsonObject seed;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    /** Accounts by phone number. */
    final Map<String, Map<String, Object>> accounts = new LinkedHashMap<>();
    /** Phone numbers by token. */
    final Map<String, String> tokens = new HashMap<>();
    private String latestVersion;

    private StubServer(String seedFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(seedFile), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        }
        latestVersion = seed.getAsJsonObject("version").get("latestVersion").getAsString();
        for (Map.Entry<String, com.google.gson.JsonElement> e : seed.getAsJsonObject("accounts").entrySet()) {
            addAccount(e.getKey(), e.getValue().getAsJsonObject().get("password").getAsString(),
                    e.getValue().getAsJsonObject().get("state").getAsInt());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        register();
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
        accounts.put(phone, account);
    }

    private void register() {
        endpoints.put("mechanic/channelConfig", p -> {
            JsonObject version = seed.getAsJsonObject("version").deepCopy();
            version.addProperty("latestVersion", latestVersion);
            version.addProperty("latestUrl", baseUrl() + "download/sdkx4b_v" + latestVersion + ".apk");
            return ok(version);
        });
        endpoints.put("mechanic/login", p -> {
            Map<String, Object> account = accounts.get(p.get("username"));
            if (account == null) {
                return reply(4, "该手机号未注册", null);
            }
            if (!account.get("password").equals(p.get("password"))) {
                return reply(0, "密码错误", null);
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, (String) account.get("username"));
            Map<String, Object> mechanic = new LinkedHashMap<>(account);
            mechanic.remove("password");
            mechanic.put("token", token);
            return ok(mechanic);
        });
    }

    private JsonObject ok(Object result) {
        return reply(1, null, result);
    }

    /** A failure's message stands in the result too, where the app's handlers read it. */
    private JsonObject reply(int flag, String msg, Object result) {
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
        if (path.startsWith("download/")) {
            body = ("stub apk " + path).getBytes(StandardCharsets.UTF_8);
            type = "application/vnd.android.package-archive";
        } else {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            Endpoint endpoint = endpoints.get(path);
            if (endpoint == null) {
                status = 404;
                body = "{}".getBytes(StandardCharsets.UTF_8);
            } else {
                body = endpoint.handle(params).toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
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

/*
 * Part of the stand-in backend (see StubServer): the account jobs' endpoints — login, registration,
 * SMS codes, passwords, the mechanic's profile and its review.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class Accounts {
    private final StubServer server;
    private final Random random = new Random();
    /** The SMS code last sent to each phone; a code is used up when it is checked successfully. */
    private final Map<String, String> codes = new HashMap<>();
    /** Regions: {id, name, parent id}; provinces have parent 0. A city with no districts has no rows. */
    private static final Object[][] REGIONS = {
            {44, "广东省", 0}, {33, "浙江省", 0},
            {4401, "广州市", 44}, {4419, "东莞市", 44}, {3301, "杭州市", 33},
            {440106, "天河区", 4401}, {440104, "越秀区", 4401}, {330106, "西湖区", 3301},
    };

    Accounts(StubServer server) {
        this.server = server;
        server.on("mechanic/login", p -> {
            Map<String, Object> account = server.mechanics.get(p.get("username"));
            if (account == null) {
                return server.reply(4, "该手机号未注册", null);
            }
            if (!account.get("password").equals(p.get("password"))) {
                return server.reply(0, "密码错误", null);
            }
            // A device gets the pushes of the account last logged in on it.
            for (Map<String, Object> other : server.mechanics.values()) {
                if (p.get("registrationId") != null && p.get("registrationId").equals(other.get("registrationId"))) {
                    other.remove("registrationId");
                }
            }
            account.put("registrationId", p.get("registrationId"));
            return server.ok(issueToken(account));
        });
        // type 0: registering a new phone; type 1: resetting the password of a registered one
        server.on("mechanic/smsCode", p -> {
            String phone = p.get("phone");
            boolean registered = server.mechanics.containsKey(phone);
            if ("0".equals(p.get("type")) && registered) {
                return server.reply(2, "该手机号已注册，请直接登录", null);
            }
            if ("1".equals(p.get("type")) && !registered) {
                return server.reply(5, "该手机号未注册", null);
            }
            codes.put(phone, String.format("%06d", random.nextInt(1000000)));
            return server.ok(null);
        });
        server.on("mechanic/agreement", p -> {
            Map<String, Object> agreement = new LinkedHashMap<>();
            agreement.put("title", "技师服务协议");
            agreement.put("content", "技师注册并通过审核后，方可接单维修；技师应如实填写资料，按平台价格收费。");
            return server.ok(agreement);
        });
        server.on("mechanic/register", p -> {
            String phone = p.get("username");
            if (server.mechanics.containsKey(phone)) {
                return server.reply(0, "该手机号已注册，请直接登录", null);
            }
            if (!useCode(phone, p.get("code"))) {
                return server.reply(0, "验证码错误", null);
            }
            server.addAccount(phone, p.get("password"), 0);
            Map<String, Object> account = server.mechanics.get(phone);
            review(account, "注册成功，请补充资料");
            return server.ok(issueToken(account));
        });
        server.on("mechanic/config", p -> server.ok(regions(0)));
        server.on("mechanic/cities", p -> regionReply(p.get("provId")));
        server.on("mechanic/districts", p -> regionReply(p.get("cityId")));
        // The images come as Base64 JPEG in the params; the account keeps the addresses they are served at.
        server.onAccount("mechanic/submitMechanic", (account, p) -> {
            if ((Integer) account.get("state") != 0) {
                return server.reply(5, "资料已提交，请等待审核", null);
            }
            for (String key : new String[]{"name", "experience", "provId", "cityId", "districtId", "cardCode"}) {
                account.put(key, p.get(key));
            }
            for (String key : new String[]{"img", "cardImg"}) {
                account.put(key, server.keep(key, java.util.Base64.getMimeDecoder().decode(p.get(key))));
            }
            account.put("state", 1);
            review(account, "资料已提交，等待审核");
            return server.ok(null);
        });
        server.onAccount("mechanic/mechanicInfo", (account, p) -> server.ok(account.getOrDefault("schedule", new ArrayList<>())));
        server.on("mechanic/resetPassword", p -> {
            Map<String, Object> account = server.mechanics.get(p.get("username"));
            if (account == null) {
                return server.reply(0, "该手机号未注册", null);
            }
            if (!useCode(p.get("username"), p.get("code"))) {
                return server.reply(0, "验证码错误", null);
            }
            account.put("password", p.get("password"));
            return server.ok(null);
        });
        server.onAccount("mechanic/accountInfo", (account, p) -> {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("mechanicName", account.get("name"));
            info.put("mechanicImg", account.get("img"));
            info.put("mechanicPhone", account.get("username"));
            info.put("mechanicAddress", regionName(account.get("provId")) + regionName(account.get("cityId"))
                    + regionName(account.get("districtId")));
            info.put("mechaniceExp", account.get("experience") == null ? 0 : Integer.parseInt((String) account.get("experience")));
            return server.ok(info);
        });
        server.onAccount("mechanic/changePassword", (account, p) -> {
            if (!account.get("password").equals(p.get("oldPassword"))) {
                return server.reply(0, "原密码错误", null);
            }
            account.put("password", p.get("newPassword"));
            return server.reply(1, "密码修改成功", null);
        });
    }

    /** The host's part: the SMS the phone last received, its code (null if none was sent). */
    public String lastCode(String phone) {
        return codes.get(phone);
    }

    /** The host's part: the operators' view of an account (the live record), null if there is none. */
    public Map<String, Object> account(String phone) {
        return server.mechanics.get(phone);
    }

    /** The host's part: the operators approve a mechanic whose profile is under review (state 4). */
    public void approve(String phone) {
        Map<String, Object> account = server.mechanics.get(phone);
        account.put("state", 4);
        review(account, "审核通过");
    }

    private boolean useCode(String phone, String code) {
        return code != null && code.equals(codes.get(phone)) && codes.remove(phone) != null;
    }

    /** A new token for the account; the reply holds its state and token. */
    private Map<String, Object> issueToken(Map<String, Object> account) {
        String token = UUID.randomUUID().toString();
        server.tokens.put(token, (String) account.get("username"));
        account.put("token", token);
        Map<String, Object> mechanic = new LinkedHashMap<>();
        mechanic.put("state", account.get("state"));
        mechanic.put("token", token);
        return mechanic;
    }

    /** A step of the account's review schedule, dated now. */
    @SuppressWarnings("unchecked")
    private static void review(Map<String, Object> account, String content) {
        Map<String, Object> step = new LinkedHashMap<>();
        step.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        step.put("content", content);
        ((List<Object>) account.computeIfAbsent("schedule", k -> new ArrayList<>())).add(step);
    }

    private com.google.gson.JsonObject regionReply(String parentId) {
        List<Map<String, Object>> regions = regions(Integer.parseInt(parentId));
        return regions.isEmpty() ? server.reply(0, "没有下级地区", null) : server.ok(regions);
    }

    private static List<Map<String, Object>> regions(int parentId) {
        List<Map<String, Object>> regions = new ArrayList<>();
        for (Object[] region : REGIONS) {
            if ((Integer) region[2] == parentId) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", region[0]);
                row.put("name", region[1]);
                regions.add(row);
            }
        }
        return regions;
    }

    private static String regionName(Object id) {
        for (Object[] region : REGIONS) {
            if (String.valueOf(region[0]).equals(id)) {
                return (String) region[1];
            }
        }
        return "";
    }
}

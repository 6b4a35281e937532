/*
 * Part of the stand-in backend (see StubServer): the account jobs' endpoints — login, registration,
 * SMS codes, passwords, the mechanic's profile and its review.
 */
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Accounts {
    private final StubServer server;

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
            String token = UUID.randomUUID().toString();
            server.tokens.put(token, (String) account.get("username"));
            account.put("token", token);
            account.put("registrationId", p.get("registrationId"));
            Map<String, Object> mechanic = new LinkedHashMap<>(account);
            mechanic.remove("password");
            return server.ok(mechanic);
        });
    }
}

/*
 * Validates account-service identities and wraps four session calls: password login, swapping an
 * SDK token for game credentials, remote logout, and obtaining a player-center cookie. Every reply
 * is checked for an ok flag or code 200 and for well-formed fields; any mismatch throws instead of
 * returning partial data. The cookie check accepts only a single session cookie with a fixed set
 * of protective attributes.
 */
package com.calraro.selfhost;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class AccountCenterSession {
    private final AccountCenterHttp http;

    public AccountCenterSession(AccountCenterHttp http) { this.http = http; }

    /**
     * Builds a new map holding only these three keys. accountId must be 1–128 characters from
     * letters, digits, "_" and "-"; username must be 1–128 characters of any kind; token must be
     * 1–4096 URL-safe characters.
     */
    public static Map<String, Object> checkedIdentity(Map<String, Object> identity) {
        String accountId = Json.string(identity, "accountId");
        String username = Json.string(identity, "username");
        String token = Json.string(identity, "token");
        if (!accountId.matches("[A-Za-z0-9_-]{1,128}") || username.isEmpty()
                || username.length() > 128 || !token.matches("[A-Za-z0-9._~-]{1,4096}"))
            throw new IllegalArgumentException("账号服务返回的身份无效");
        Map<String, Object> checked = Json.map();
        checked.put("accountId", accountId);
        checked.put("username", username);
        checked.put("token", token);
        return checked;
    }

    public Map<String, Object> login(String username, String password) throws Exception {
        // Blank usernames are rejected, but the length limit applies to the untrimmed text while
        // the trimmed text is what gets sent.
        if (username.trim().isEmpty() || username.length() > 64
                || password.isEmpty() || password.length() > 128) {
            throw new IllegalArgumentException("请填写有效账号和密码");
        }
        Map<String, Object> body = Json.map();
        body.put("username", username.trim());
        body.put("password", password);
        AccountCenterHttp.Reply reply = http.account("/api/sdk/login", body, null);
        // The reply must contain ok exactly equal to true; its identity fields are then checked by
        // checkedIdentity.
        if (!Boolean.TRUE.equals(reply.data.get("ok"))) {
            throw new IllegalStateException("账号验证失败");
        }
        return checkedIdentity(reply.data);
    }

    public Map<String, Object> exchange(Map<String, Object> identity) throws Exception {
        // The stored identity is checked again before its token is sent to the game server.
        Map<String, Object> checked = checkedIdentity(identity);
        Map<String, Object> body = Json.map();
        body.put("sdkToken", Json.string(checked, "token"));
        Map<String, Object> response = http.game("/account/sdk/exchange", body, null).data;
        // A non-200 code throws a Failure with the server's non-blank message or the default text,
        // and passes whether the code was 401.
        if (Json.integer(response, "code") != 200) {
            String message = response.get("message") instanceof String
                    && !((String) response.get("message")).trim().isEmpty()
                    ? (String) response.get("message")
                    : "游戏登录凭据交换失败，请重新登录 [AC-EXCHANGE]";
            throw new AccountCenterHttp.Failure(message,
                    Json.integer(response, "code") == 401);
        }
        Map<String, Object> credentials = Json.object(response.get("data"));
        // All four credential values must be non-empty, at most 4096 characters and contain no
        // line breaks; any other keys in the map are returned unchanged.
        for (String key : new String[] {
                "account", "token", "signKey10000", "signKey10004"}) {
            String value = Json.string(credentials, key);
            if (value.isEmpty() || value.length() > 4096
                    || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
                throw new IllegalStateException("游戏登录凭据不完整");
            }
        }
        return credentials;
    }

    public void logout(Map<String, Object> identity) throws Exception {
        // The token is passed as the third argument, not in the body, which is empty.
        Map<String, Object> response = http.account(
                "/api/sdk/logout", Json.map(), Json.string(identity, "token")).data;
        if (!Boolean.TRUE.equals(response.get("ok"))) {
            throw new IllegalStateException("远端账号注销未确认");
        }
    }

    /** Exchanges the verified session for a player-center Cookie. */
    public String webCookie(Map<String, Object> identity, boolean originSecure) throws Exception {
        return webCookie(identity, originSecure, Json.map());
    }

    public String webCookie(Map<String, Object> identity, boolean originSecure,
                     Map<String, Object> nativeContext) throws Exception {
        Map<String, Object> body = Json.map();
        body.put("accountId", Json.string(identity, "accountId"));
        body.put("embedded", true);
        // 仅当角色上下文成对有效时才附带 serverId 与 roleId
        if (AccountCenterNativeContext.validPair(nativeContext)) {
            body.put("serverId", nativeContext.get("serverId"));
            body.put("roleId", nativeContext.get("roleId"));
        }
        AccountCenterHttp.Reply reply = http.account(
                "/api/sdk/web-session", body, Json.string(identity, "token"));
        // The reply must echo the same accountId that was requested, so a session for a different
        // account is rejected.
        if (!Boolean.TRUE.equals(reply.data.get("ok"))
                || !Json.string(identity, "accountId").equals(reply.data.get("accountId")))
            throw new IllegalStateException("玩家中心身份交换失败");
        String cookie = null;
        for (Map.Entry<String, List<String>> entry
                : reply.headers.entrySet()) {
            // Header names are compared without case; every Set-Cookie value across all matching
            // entries counts toward the limit of one.
            if (!"Set-Cookie".equalsIgnoreCase(entry.getKey())) {
                continue;
            }
            for (String header : entry.getValue()) {
                if (cookie != null) {
                    throw new IllegalArgumentException("玩家中心 Cookie 数量无效");
                }
                cookie = checkedCookie(header, originSecure);
            }
        }
        if (cookie == null) throw new IllegalStateException("玩家中心 Cookie 缺失");
        return cookie;
    }

    /**
     * Example: "lyj_player_session=abc; Path=/; HttpOnly; SameSite=Lax" passes when originSecure
     * is false, but adding "; Secure" fails because Secure must match originSecure exactly.
     */
    public static String checkedCookie(String cookie, boolean originSecure) {
        if (cookie == null || cookie.length() > 2048
                || cookie.indexOf('\r') >= 0 || cookie.indexOf('\n') >= 0) {
            throw new IllegalArgumentException("玩家中心 Cookie 无效");
        }
        // The limit -1 keeps a trailing empty segment, so a cookie ending in ";" produces an empty
        // attribute that is rejected.
        String[] segments = cookie.split(";", -1);
        if (!segments[0].matches("lyj_player_session=[A-Za-z0-9_-]{1,256}")) {
            throw new IllegalArgumentException("玩家中心 Cookie 名称无效");
        }
        boolean path = false;
        boolean httpOnly = false;
        boolean sameSite = false;
        boolean secure = false;
        Set<String> names = new HashSet<>();
        for (int i = 1; i < segments.length; i++) {
            String attribute = segments[i].trim();
            // Attribute names are compared in lower case, so "Path=/" and "path=/" together count
            // as a duplicate.
            if (!names.add(attribute.split("=", 2)[0].toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException("Cookie 属性重复");
            }
            if ("path=/".equalsIgnoreCase(attribute)) path = true;
            else if ("httponly".equalsIgnoreCase(attribute)) httpOnly = true;
            else if ("secure".equalsIgnoreCase(attribute)) secure = true;
            else if ("samesite=lax".equalsIgnoreCase(attribute)
                    || "samesite=strict".equalsIgnoreCase(attribute)) sameSite = true;
            else if (!attribute.matches("(?i)Max-Age=[1-9][0-9]{0,8}"))
                throw new IllegalArgumentException("Cookie 属性无效");
        }
        if (!path || !httpOnly || !sameSite || originSecure != secure) {
            throw new IllegalArgumentException("Cookie 保护属性无效");
        }
        return cookie;
    }
}

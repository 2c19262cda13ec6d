package com.calraro.selfhost;

import static com.calraro.selfhost.AccountCenterNavigation.Action.ALLOW;
import static com.calraro.selfhost.AccountCenterNavigation.Action.BLOCK;
import static com.calraro.selfhost.AccountCenterNavigation.Action.EXTERNAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Rules of the account-centre classes: identity, cookie, origin, path, failure and navigation checks. */
public class AccountCenterRulesTest {
    private HttpServer server;
    private AccountCenterHttp http;
    private volatile int status;
    private volatile byte[] body;
    private volatile String[] cookies = {};

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            for (String cookie : cookies) exchange.getResponseHeaders().add("Set-Cookie", cookie);
            if (status == 302) exchange.getResponseHeaders().add("Location", "/elsewhere");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String origin = "http://127.0.0.1:" + server.getAddress().getPort();
        http = new AccountCenterHttp(origin, origin + "/");
    }

    @After
    public void close() {
        server.stop(0);
    }

    private void reply(int code, String json, String... setCookies) {
        status = code;
        body = json.getBytes(StandardCharsets.UTF_8);
        cookies = setCookies;
    }

    private AccountCenterHttp.Failure failure(String path, String token) {
        return assertThrows(AccountCenterHttp.Failure.class, () -> http.game(path, Json.map(), token));
    }

    private static Map<String, Object> identity(String accountId, String username, String token) {
        Map<String, Object> identity = Json.map();
        identity.put("accountId", accountId);
        identity.put("username", username);
        identity.put("token", token);
        identity.put("extra", "dropped");
        return identity;
    }

    @Test
    public void identityKeepsOnlyWellFormedFields() {
        assertEquals(3, AccountCenterSession.checkedIdentity(identity("acc_1", "玩家", "a.b~c")).size());
        assertThrows(IllegalArgumentException.class, () -> AccountCenterSession.checkedIdentity(identity("acc 1", "u", "t")));
        assertThrows(IllegalArgumentException.class, () -> AccountCenterSession.checkedIdentity(identity("a", "", "t")));
        assertThrows(IllegalArgumentException.class, () -> AccountCenterSession.checkedIdentity(identity("a", "u", "t t")));
    }

    @Test
    public void cookieNeedsOneSessionWithProtectiveAttributes() {
        String lax = "lyj_player_session=abc; Path=/; HttpOnly; SameSite=Lax";
        assertEquals(lax, AccountCenterSession.checkedCookie(lax, false));
        AccountCenterSession.checkedCookie(lax + "; Secure; Max-Age=60", true);
        for (String bad : new String[] {lax + "; Secure", "lyj_player_session=abc; Path=/; SameSite=Lax",
                lax + "; path=/", lax + ";", lax + "; Max-Age=0", "other=abc; Path=/; HttpOnly; SameSite=Lax",
                lax + "; Domain=x"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> AccountCenterSession.checkedCookie(bad, false));
        }
        assertThrows(IllegalArgumentException.class, () -> AccountCenterSession.checkedCookie(lax, true));
    }

    @Test
    public void sessionCallsRefuseBadInputAndReplies() throws Exception {
        AccountCenterSession session = new AccountCenterSession(http);
        assertEquals("请填写有效账号和密码", assertThrows(IllegalArgumentException.class,
                () -> session.login("  ", "p")).getMessage());
        reply(200, "{\"ok\":true,\"accountId\":\"acc_1\"}", "lyj_player_session=a; Path=/; HttpOnly; SameSite=Lax",
                "lyj_player_session=b; Path=/; HttpOnly; SameSite=Lax");
        assertThrows(IllegalArgumentException.class, () -> session.webCookie(identity("acc_1", "u", "t"), false));
        reply(200, "{\"ok\":true,\"accountId\":\"acc_2\"}", "lyj_player_session=a; Path=/; HttpOnly; SameSite=Lax");
        assertThrows(IllegalStateException.class, () -> session.webCookie(identity("acc_1", "u", "t"), false));
        reply(200, "{\"code\":401,\"message\":\"过期\"}");
        AccountCenterHttp.Failure expired = assertThrows(AccountCenterHttp.Failure.class,
                () -> session.exchange(identity("acc_1", "u", "t")));
        assertTrue(expired.invalidIdentity);
        assertEquals("过期", expired.getMessage());
        reply(200, "{\"code\":200,\"data\":{\"account\":\"g\",\"token\":\"t\",\"signKey10000\":\"k\",\"signKey10004\":\"a\\nb\"}}");
        assertThrows(IllegalStateException.class, () -> session.exchange(identity("acc_1", "u", "t")));
    }

    @Test
    public void originsAndPathsAreChecked() {
        assertEquals("https://h:8443", AccountCenterHttp.checkedOrigin("https://h:8443/"));
        for (String bad : new String[] {"https://h/x", "https://u@h", "https://h?q", "http://h:0", "ftp://h", null}) {
            assertThrows(String.valueOf(bad), IllegalArgumentException.class, () -> AccountCenterHttp.checkedOrigin(bad));
        }
        assertThrows(IllegalArgumentException.class, () -> http.game("/a/../b", Json.map(), null));
        assertThrows(IllegalArgumentException.class, () -> http.game("//a", Json.map(), null));
        assertThrows(IllegalArgumentException.class, () -> http.game("/a", Json.map(), "bad token"));
    }

    @Test
    public void repliesBecomeFailuresWithMessages() {
        reply(401, "{\"ok\":false}");
        assertTrue(failure("/account/sdk/exchange", null).invalidIdentity);
        assertFalse(failure("/account/shop/quote", null).invalidIdentity);
        reply(401, "{\"code\":\"SESSION_EXPIRED\",\"message\":\"请重新登录\"}");
        AccountCenterHttp.Failure expired = failure("/account/shop/order", "tok");
        assertTrue(expired.invalidIdentity);
        assertEquals("请重新登录", expired.getMessage());
        assertEquals("SESSION_EXPIRED", expired.code);
        reply(500, "{}");
        assertTrue(failure("/a", null).getMessage().contains("[AC-HTTP-500]"));
        reply(200, "{\"ok\":false,\"message\":\" \"}");
        assertTrue(failure("/a", null).getMessage().contains("[AC-HTTP-200]"));
        reply(302, "{}");
        assertTrue(failure("/a", null).getMessage().contains("[AC-HTTP]"));
        reply(200, "not json");
        assertTrue(failure("/a", null).getMessage().contains("[AC-JSON]"));
        reply(200, "{\"x\":\"" + "y".repeat(262_144) + "\"}");
        assertTrue(failure("/a", null).getMessage().contains("[AC-RESPONSE]"));
        server.stop(0);
        assertTrue(failure("/a", null).getMessage().contains("[AC-NETWORK]"));
    }

    @Test
    public void navigationAllowsOnlyTheConfiguredOrigin() {
        String origin = "https://acc.example";
        assertEquals(BLOCK, AccountCenterNavigation.navigate(origin, origin + "/player", true, false));
        assertEquals(BLOCK, AccountCenterNavigation.navigate(origin, "LYJ-NATIVE:run", true, true));
        assertEquals(ALLOW, AccountCenterNavigation.navigate(origin, "https://ACC.example:443/p", false, true));
        assertEquals(EXTERNAL, AccountCenterNavigation.navigate(origin, "https://pay.example/", true, true));
        assertEquals(BLOCK, AccountCenterNavigation.navigate(origin, "https://pay.example/", false, true));
        assertEquals(BLOCK, AccountCenterNavigation.navigate(origin, "https://u@pay.example/", true, true));
        assertEquals(BLOCK, AccountCenterNavigation.legacy(origin, "https://evil.example/", "lyj-native:x", true));
        assertEquals(EXTERNAL, AccountCenterNavigation.legacy(origin, origin, "https://pay.example/", true));
        assertEquals(ALLOW, AccountCenterNavigation.popup("about:blank", true, true));
        assertEquals(BLOCK, AccountCenterNavigation.popup("https://pay.example/", false, true));
        assertEquals(EXTERNAL, AccountCenterNavigation.popup("https://pay.example/", true, true));
        assertEquals(BLOCK, AccountCenterNavigation.popup("javascript:alert(1)", true, true));
    }

    @Test
    public void roleContextKeepsOnlyAValidPairForItsAccount() {
        AccountCenterNativeContext context = new AccountCenterNativeContext();
        context.update("{\"account\":\"g1\",\"serverId\":\"3\",\"roleId\":\"77\"}", "g1");
        assertEquals("77", context.snapshot("g1").get("roleId"));
        assertTrue(context.snapshot("g2").isEmpty());
        context.update("{\"account\":\"g1\",\"serverId\":\"03\",\"roleId\":\"77\"}", "g1");
        assertTrue(context.snapshot("g1").isEmpty());
        context.update("{\"account\":\"g1\",\"serverId\":3,\"roleId\":\"77\"}", "g1");
        assertTrue(context.snapshot("g1").isEmpty());
        context.update("{\"account\":\"g2\",\"serverId\":\"3\",\"roleId\":\"77\"}", "g1");
        assertTrue(context.snapshot("g2").isEmpty());
        assertTrue(AccountCenterNativeContext.isNativeUrl("Lyj-Native:x"));
        assertFalse(AccountCenterNativeContext.isNativeUrl(null));
    }

    @Test
    public void overlayErrorsNameTheFailedPhase() {
        AccountCenterHttp.Failure failure = new AccountCenterHttp.Failure("服务说明", false);
        assertEquals("服务说明", AccountCenterOverlayErrors.message(failure, AccountCenterOverlayErrors.Phase.SAVE));
        IllegalArgumentException empty = new IllegalArgumentException("请填写有效账号和密码");
        assertEquals("请填写有效账号和密码", AccountCenterOverlayErrors.message(empty, AccountCenterOverlayErrors.Phase.LOGIN));
        assertTrue(AccountCenterOverlayErrors.message(empty, AccountCenterOverlayErrors.Phase.EXCHANGE).contains("[AC-EXCHANGE-RESPONSE]"));
        assertTrue(AccountCenterOverlayErrors.message(new IllegalStateException(), AccountCenterOverlayErrors.Phase.LOGIN).contains("[AC-LOGIN-RESPONSE]"));
        assertTrue(AccountCenterOverlayErrors.message(new IllegalStateException(), AccountCenterOverlayErrors.Phase.WEB_SESSION).contains("[AC-WEB-RESPONSE]"));
    }
}

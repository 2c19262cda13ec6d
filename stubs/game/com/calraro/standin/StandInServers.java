/*
 * Stand-in for the account service and the game server, which can't be had here. Both origins
 * listen on loopback at the addresses in the shipped settings (src/main/assets/selfhost.json) and
 * keep all state in memory: accounts, account tokens, web sessions, game sessions, wallets, shop
 * orders, uploaded voice files and one signed Lua patch generation. Only the endpoints that the
 * plug-in calls exist.
 */
package com.calraro.standin;

import com.calraro.selfhost.Json;
import com.calraro.selfhost.PatchStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInServers {
    /** The one account the README names. */
    public static final String USERNAME = "player1";
    public static final String PASSWORD = "secret123";
    /** Private half of the publishing key whose public half is patchPublicKey in the settings. */
    private static final String SIGNING_KEY = "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQDvprgWTKbkcS6JFrFZWUkhMUou7jvhrKpOczkFzhWYGNxOiUWP4w4SiNjmGHbE9qoN84CQqRAs6/leCoHEvc7D2ajVT9TAS9gXzF/WweZJ62N7fPFSbfSgnKEzSlhTxTyLz9PRxj4mpiCunTHRcJGNIZ/0ps0YQ4UF3Fz5zGSoLJoTxZjXzfN7MUcG2iyRK0i3CaZkL2ctfTGly77GZ8THYvfyQsPcQQ3ZBM6NfP33GaqokW1glU9k9W3T0ibfUk4UaU7qmG3JJwx/UGUC0PcuC5PQPkRJW9aPncgA4B1D04KrJWgK5j3QUOj6tyD3PEcjPJXTvh0vxBUbgCrljgHvAgMBAAECggEAExWgxU3XYIvO2+Xtu6LLmxQUx0X7iM46RcMRQHAX8iPQr4RpALthLIKvWyuJkcfe5PuGOn7sJdeo5R9LFELVS21y74HK/IFNtR92ZmDMmQhgxL2/bgQJnhy7DZ2XCRzE5JFpWeRCoMtMAPvNstMXFDkgRthdrtf5qOzSjqYDQg0bx+27zN163yztJpzVZKl1rvSsf89DCDvYE8DcVP0h+kI+GrsREUSQeA69gICObxbRmM3FPg8J/ZMeirESR/lZL7ZOC51OEauMkT9lwPN0nnsqI5QC7uM9gHwWBplucKgVdaudUMx88q6VZHXWlkbl+XkP1+BR3+c0oBYJNEFBUQKBgQD6/zUsHUsTJPTGP3VZacFDlouUPudk9IAx6w3UyIW3FLKTKSQfpjYnIWm7WwZy3zxRZkoeS5ub7co12lWdjwKSFXi6fvWNf5rZgfeI7+sXQNC0AKcmD+qeaBoZIi0lqA41FTWVLe2cvaADHLXobMSxT9fOnBYD7M8pKQ5+ZJD9qQKBgQD0bZ3UPzsgdtED3gHjN/OkR19wvgodB4zmooNwvmM1Nt9E50cq/QOB4sLHf6rV3XsdI+XKzF2EvQNI9KY7RT512WQoN3otyjqERyvhG+nFWAaanJ5NthLfxucvAgr2uKLpiFiMpm9+Vg/PGupcSzdEL49KVdC5v0xnWK8fBmLR1wKBgB7SmEUCk+WV9DkkMdT5F7KlGh7qWqAbJmL66ofm2ATTldpcgwMf9iZ4A/PuCayxnUahuRhfUIyldt+GIF1o4nfuCxVb4euub+WmAC/gxo3kd7yjF+OksLsjLZFIkSK+sH/0StA3A6br4mp/bBdOxBjCJU5J/KoeupHjaNQ8pVGBAoGBANpGrYQl90o1cNAwSKU9iREyP5Ox0dw8quInTJO5IWUbHGUu2AoWqjQqaWC4rLmRsOjD7uicegMYu79B4tTZMD8TpHKZoD0V9A2+dPvw7mEyC6u0o1Woe9Bkkn0TKPFMzwcXoGPyGWzLtBBx68oBzVfR1PdADUZjA/riYnilPkg/AoGACBuqVHf1Zts2L1pfFOOYQ2LFHKCJUxPMOiZmiU57tJSZ1WHTG6xh1JnlYT5cs6KrBsWzOMLcY+RJnFwM/ys8d00O6wuhx4uTgkCpXylioN/7sJwNDUSawzS8BB/CZcC1nWDV/wy8yBr3SKg+dSU24t8uC/cL2MEZ/UY5sXFXj3A=";
    private static final SecureRandom RANDOM = new SecureRandom();

    public final Map<String, Object> settings;
    private final Map<String, String> accountTokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> webSessions = new ConcurrentHashMap<>();
    private final Map<String, String> gameTokens = new ConcurrentHashMap<>();
    /** Wallet balance in cents per game account; a new account starts with 1000. */
    public final Map<String, Long> wallets = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> orders = new ConcurrentHashMap<>();
    private final Map<String, byte[]> voices = new ConcurrentHashMap<>();
    private final Map<String, byte[]> patchFiles = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> catalog = new LinkedHashMap<>();
    /** While set, new orders stay "processing" (paid for later) instead of being delivered. */
    public volatile boolean holdDelivery;
    /** While set, voice downloads wait before they answer. */
    public volatile boolean holdVoice;
    private int generation;
    private HttpServer account;
    private HttpServer game;

    public StandInServers() throws Exception {
        settings = Json.object(new String(PatchStore.read(new File("src/main/assets/selfhost.json"), 65536),
                StandardCharsets.UTF_8));
        product("1001", "月卡", "三十天每日领取钻石", 600);
        product("1002", "至尊礼包", "限定外观与大量钻石", 100000);
        product("1003", "钻石袋", "六十颗钻石", 100);
    }

    private void product(String id, String name, String description, long priceCents) {
        Map<String, Object> item = Json.map();
        item.put("productId", id);
        item.put("name", name);
        item.put("description", description);
        item.put("priceCents", priceCents);
        catalog.put(id, item);
    }

    public StandInServers start() throws Exception {
        account = listen("accountCenterBaseUrl");
        account.createContext("/api/sdk/login", ex -> handle(ex, this::login));
        account.createContext("/api/sdk/logout", ex -> handle(ex, this::logout));
        account.createContext("/api/sdk/web-session", ex -> handle(ex, this::webSession));
        account.createContext("/player", this::player);
        account.start();
        startGame();
        if (generation == 0) publish("main", "print('patched main')\n", "ui.menu", "return { title = 'patched menu' }\n");
        return this;
    }

    /** Starts the game origin again after stopGame(), keeping its state. */
    public void startGame() throws IOException {
        game = listen("gameBaseUrl");
        game.createContext("/account/sdk/exchange", ex -> handle(ex, this::exchange));
        game.createContext("/account/shop/catalog", ex -> handle(ex, body -> ok200(new ArrayList<>(catalog.values()))));
        game.createContext("/account/shop/quote", ex -> handle(ex, body -> ok200(quote(body))));
        game.createContext("/account/shop/purchase", ex -> handle(ex, this::purchase));
        game.createContext("/account/shop/order", ex -> handle(ex, this::order));
        game.createContext("/media/upload", this::upload);
        game.createContext("/media/voice", this::voice);
        game.createContext("/patches/", this::patch);
        game.start();
    }

    public void stop() {
        account.stop(0);
        stopGame();
    }

    /** Takes the game origin off the network, as when it is unreachable. */
    public void stopGame() {
        game.stop(0);
    }

    private HttpServer listen(String key) throws IOException {
        URI uri = URI.create(Json.string(settings, key));
        return HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 16);
    }

    /** Signs and serves the next patch generation built from module name / source pairs. */
    public synchronized String publish(String... modules) throws Exception {
        String name = String.format("p5-%04d", ++generation);
        String folder = "/patches/" + Json.string(settings, "patchProfile") + "/";
        List<Object> entries = new ArrayList<>();
        for (int i = 0; i < modules.length; i += 2) {
            byte[] source = modules[i + 1].getBytes(StandardCharsets.UTF_8);
            String path = "generations/" + name + "/" + PatchStore.modulePath(modules[i]);
            Map<String, Object> entry = Json.map();
            entry.put("name", modules[i]);
            entry.put("path", path);
            entry.put("bytes", source.length);
            entry.put("sha256", PatchStore.sha256(source));
            entries.add(entry);
            patchFiles.put(folder + path, source);
        }
        Map<String, Object> manifest = Json.map();
        manifest.put("schemaVersion", 1);
        manifest.put("profile", Json.string(settings, "patchProfile"));
        manifest.put("baseProfile", Json.string(settings, "patchBaseProfile"));
        manifest.put("runtime", PatchStore.RUNTIME);
        manifest.put("generation", name);
        manifest.put("modules", entries);
        byte[] bytes = Json.write(manifest).getBytes(StandardCharsets.UTF_8);
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(SIGNING_KEY)));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(bytes);
        patchFiles.put(folder + "manifest.sig", signature.sign());
        patchFiles.put(folder + "manifest.json", bytes);
        return name;
    }

    // ---- account origin

    private Reply login(Map<String, Object> body) {
        if (!USERNAME.equals(body.get("username")) || !PASSWORD.equals(body.get("password")))
            return fail(401, "BAD_CREDENTIALS", "账号或密码错误");
        String token = random(24);
        accountTokens.put(token, USERNAME);
        Map<String, Object> out = Json.map();
        out.put("ok", true);
        out.put("accountId", "acc_" + USERNAME);
        out.put("username", USERNAME);
        out.put("token", token);
        return new Reply(200, out);
    }

    private Reply logout(Map<String, Object> body, HttpExchange exchange) {
        if (accountTokens.remove(bearer(exchange)) == null) return fail(401, "INVALID_TOKEN", "登录身份已失效");
        return new Reply(200, okBody());
    }

    private Reply webSession(Map<String, Object> body, HttpExchange exchange) {
        String user = accountTokens.get(bearer(exchange));
        if (user == null) return fail(401, "INVALID_TOKEN", "登录身份已失效");
        if (!("acc_" + user).equals(body.get("accountId"))) return fail(403, "FORBIDDEN", "账号不一致");
        String session = random(24);
        Map<String, Object> state = Json.map();
        state.put("accountId", body.get("accountId"));
        state.put("serverId", body.get("serverId"));
        state.put("roleId", body.get("roleId"));
        webSessions.put(session, state);
        exchange.getResponseHeaders().add("Set-Cookie", "lyj_player_session=" + session + "; Path=/; HttpOnly; SameSite=Lax");
        Map<String, Object> out = okBody();
        out.put("accountId", body.get("accountId"));
        return new Reply(200, out);
    }

    /** The web session a player-centre cookie stands for, or null. */
    public Map<String, Object> sessionOf(String cookie) {
        return cookie == null ? null : webSessions.get(cookie.replaceAll(".*lyj_player_session=([A-Za-z0-9_-]+).*", "$1"));
    }

    private void player(HttpExchange exchange) throws IOException {
        Map<String, Object> session = sessionOf(exchange.getRequestHeaders().getFirst("Cookie"));
        boolean topUp = "topup=1".equals(exchange.getRequestURI().getRawQuery());
        String html = session == null
                ? "<h1>注册账号</h1><p>请注册或登录。</p>"
                : "<h1>" + (topUp ? "钱包充值" : "玩家中心") + "</h1><p>" + session.get("accountId")
                        + " 区服 " + session.get("serverId") + " 角色 " + session.get("roleId") + "</p>";
        send(exchange, 200, "text/html; charset=utf-8",
                ("<!doctype html><meta charset=utf-8>" + html).getBytes(StandardCharsets.UTF_8));
    }

    // ---- game origin

    private Reply exchange(Map<String, Object> body) {
        String user = accountTokens.get(String.valueOf(body.get("sdkToken")));
        if (user == null) return fail(401, 401, "登录身份已失效，请重新登录");
        String token = random(24);
        String gameAccount = "g_" + user;
        gameTokens.put(token, gameAccount);
        wallets.putIfAbsent(gameAccount, 1000L);
        Map<String, Object> data = Json.map();
        data.put("account", gameAccount);
        data.put("token", token);
        data.put("signKey10000", random(16));
        data.put("signKey10004", random(16));
        return ok200(data);
    }

    private String gameAccount(Map<String, Object> body) {
        String gameAccount = gameTokens.get(String.valueOf(body.get("token")));
        return gameAccount != null && gameAccount.equals(body.get("account")) ? gameAccount : null;
    }

    private Map<String, Object> quote(Map<String, Object> body) throws Exception {
        if (gameAccount(body) == null) throw new Refusal(401, "INVALID_TOKEN", "登录身份已失效");
        Map<String, Long> counts = new LinkedHashMap<>();
        for (Object id : (List<?>) body.get("productIds")) counts.merge(String.valueOf(id), 1L, Long::sum);
        long price = 0;
        List<Object> lines = new ArrayList<>();
        StringBuilder names = new StringBuilder();
        for (Map.Entry<String, Long> entry : counts.entrySet()) {
            Map<String, Object> item = catalog.get(entry.getKey());
            if (item == null) throw new Refusal(404, "PRODUCT_NOT_FOUND", "商品不存在");
            price += (Long) item.get("priceCents") * entry.getValue();
            names.append(names.length() == 0 ? "" : "+").append(item.get("name"));
            Map<String, Object> line = Json.map();
            line.put("productId", entry.getKey());
            line.put("quantity", entry.getValue());
            lines.add(line);
        }
        Map<String, Object> data = selection(body);
        data.put("priceCents", price);
        data.put("name", names.toString());
        data.put("description", counts.size() == 1 ? catalog.get(counts.keySet().iterator().next()).get("description") : "组合商品");
        data.put("products", lines);
        data.put("quoteFingerprint", fingerprint(data));
        return data;
    }

    private static Map<String, Object> selection(Map<String, Object> body) {
        Map<String, Object> out = Json.map();
        for (String key : new String[] {"roleId", "productId", "productIds", "groupType", "context"}) out.put(key, body.get(key));
        return out;
    }

    private static String fingerprint(Map<String, Object> quote) throws Exception {
        return PatchStore.sha256((Json.write(selection(quote)) + "|" + quote.get("priceCents")).getBytes(StandardCharsets.UTF_8));
    }

    private Reply purchase(Map<String, Object> body) throws Exception {
        String gameAccount = gameAccount(body);
        if (gameAccount == null) return fail(401, "INVALID_TOKEN", "登录身份已失效");
        String orderId = String.valueOf(body.get("orderId"));
        synchronized (orders) {
            Map<String, Object> receipt = orders.get(orderId);
            if (receipt == null) {
                Map<String, Object> quoted = quote(body);
                if (!quoted.get("quoteFingerprint").equals(body.get("quoteFingerprint")))
                    return fail(409, "IDEMPOTENCY_CONFLICT", "报价已变化，请重新选择商品");
                receipt = selection(body);
                receipt.put("orderId", orderId);
                receipt.put("account", gameAccount);
                receipt.put("quoteFingerprint", quoted.get("quoteFingerprint"));
                receipt.put("priceCents", quoted.get("priceCents"));
                receipt.put("settled", false);
                receipt.put("status", "processing");
                if (!holdDelivery) deliver(receipt);
                orders.put(orderId, receipt);
            }
            return receipt(receipt, gameAccount);
        }
    }

    private Reply order(Map<String, Object> body) {
        String gameAccount = gameAccount(body);
        if (gameAccount == null) return fail(401, "INVALID_TOKEN", "登录身份已失效");
        Map<String, Object> receipt = orders.get(String.valueOf(body.get("orderId")));
        if (receipt == null) return fail(404, "ORDER_NOT_FOUND", "订单不存在");
        synchronized (orders) {
            if (!holdDelivery && "processing".equals(receipt.get("status"))) deliver(receipt);
        }
        return receipt(receipt, gameAccount);
    }

    /** Charges the wallet and settles the order, or rejects it when the balance is short. */
    private void deliver(Map<String, Object> receipt) {
        String gameAccount = (String) receipt.get("account");
        long price = (Long) receipt.get("priceCents");
        long balance = wallets.getOrDefault(gameAccount, 0L);
        boolean paid = balance >= price;
        if (paid) wallets.put(gameAccount, balance - price);
        else receipt.put("errorCode", "INSUFFICIENT_BALANCE");
        receipt.put("settled", paid);
        receipt.put("status", paid ? "settled" : "rejected");
    }

    private Reply receipt(Map<String, Object> receipt, String gameAccount) {
        if (!gameAccount.equals(receipt.get("account"))) return fail(404, "ORDER_NOT_FOUND", "订单不存在");
        Map<String, Object> data = Json.map();
        data.put("receipt", receipt);
        return ok200(data);
    }

    private void upload(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, Object> fields = Json.map();
        byte[] wav = null;
        String boundary = "--" + type.replaceAll(".*boundary=", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0 || !part.endsWith("\r\n")) continue;
            String head = part.substring(0, split);
            String value = part.substring(split + 4, part.length() - 2);
            String name = head.replaceAll("(?s).*?; name=\"([^\"]+)\".*", "$1");
            if ("post".equals(name)) wav = value.getBytes(StandardCharsets.ISO_8859_1);
            else fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        Map<String, Object> out = Json.map();
        if (!media(fields) || wav == null || wav.length < 44 || !new String(wav, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")) {
            out.put("error_code", 1);
        } else {
            String id = random(16) + ".wav";
            voices.put(id, wav);
            Map<String, Object> file = Json.map();
            file.put("id", id);
            file.put("size", wav.length);
            out.put("error_code", 0);
            out.put("file", file);
        }
        send(exchange, 200, "application/json", Json.write(out).getBytes(StandardCharsets.UTF_8));
    }

    private void voice(HttpExchange exchange) throws IOException {
        try {
            while (holdVoice) Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        Map<String, Object> fields = Json.map();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) fields.put(parts[0], URLDecoder.decode(parts[1], "UTF-8"));
        }
        byte[] wav = media(fields) ? voices.get(String.valueOf(fields.get("file_id"))) : null;
        if (wav == null) send(exchange, 404, "text/plain", new byte[0]);
        else send(exchange, 200, "audio/wav", wav);
    }

    private boolean media(Map<String, Object> fields) {
        String gameAccount = gameTokens.get(String.valueOf(fields.get("login_token")));
        return gameAccount != null && gameAccount.equals(fields.get("account"))
                && String.valueOf(fields.get("player_id")).matches("[1-9][0-9]*");
    }

    private void patch(HttpExchange exchange) throws IOException {
        byte[] file = patchFiles.get(exchange.getRequestURI().getPath());
        if (file == null) send(exchange, 404, "text/plain", new byte[0]);
        else send(exchange, 200, "application/octet-stream", file);
    }

    // ---- plumbing

    private interface Handler {
        Reply run(Map<String, Object> body, HttpExchange exchange) throws Exception;
    }

    private interface BodyHandler {
        Reply run(Map<String, Object> body) throws Exception;
    }

    private static final class Reply {
        final int status;
        final Map<String, Object> body;
        Reply(int status, Map<String, Object> body) { this.status = status; this.body = body; }
    }

    private static final class Refusal extends Exception {
        final Reply reply;
        Refusal(int status, Object code, String message) { reply = fail(status, code, message); }
    }

    private void handle(HttpExchange exchange, BodyHandler handler) throws IOException {
        handle(exchange, (Handler) (body, ex) -> handler.run(body));
    }

    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        Reply reply;
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            reply = handler.run(raw.length == 0 ? Json.map() : Json.object(new String(raw, StandardCharsets.UTF_8)), exchange);
        } catch (Refusal refusal) {
            reply = refusal.reply;
        } catch (Exception e) {
            reply = fail(400, "BAD_REQUEST", "请求无效");
        }
        send(exchange, reply.status, "application/json", Json.write(reply.body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Reply fail(int status, Object code, String message) {
        Map<String, Object> out = Json.map();
        out.put("ok", false);
        out.put("code", code);
        out.put("message", message);
        return new Reply(status, out);
    }

    private static Reply ok200(Object data) {
        Map<String, Object> out = Json.map();
        out.put("code", 200);
        out.put("data", data);
        return new Reply(200, out);
    }

    private static Map<String, Object> okBody() {
        Map<String, Object> out = Json.map();
        out.put("ok", true);
        return out;
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b & 255));
        return out.toString();
    }
}

/*
 * Sends JSON requests to one of two base origins, which are validated once in the constructor.
 * Each request builds origin plus a checked path. It sends a POST when there is a body and a GET
 * otherwise, with an optional bearer token. The response is read under a size cap and a 15-second
 * deadline, then parsed as JSON. Non-200 replies, explicit ok=false bodies and network errors all
 * become a Failure carrying a user-facing message and an invalid-session flag. Success returns the
 * parsed body with the response headers.
 */
package com.calraro.selfhost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * JSON client for the account and game services, enforcing origin, path, size and timeout limits.
 */
public final class AccountCenterHttp {
    private final String accountOrigin;
    private final String gameOrigin;

    public AccountCenterHttp(String accountBase, String gameBase) {
        accountOrigin = checkedOrigin(accountBase);
        gameOrigin = checkedOrigin(gameBase);
    }

    /**
     * Accepts only http or https with a host and no user info, query or fragment. The port must
     * not be 0 or above 65535; an unset port is -1 and passes. The path must be empty or "/". The
     * result drops any trailing slash, keeping scheme and raw authority. Every exception,
     * including a null value, becomes the same IllegalArgumentException.
     */
    public static String checkedOrigin(String value) {
        try {
            URI uri = new URI(value);
            if ((!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) || uri.getHost() == null
                    || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null
                    || uri.getPort() == 0 || uri.getPort() > 65535
                    || (!uri.getPath().isEmpty() && !"/".equals(uri.getPath()))) throw new IllegalArgumentException();
            return uri.getScheme() + "://" + uri.getRawAuthority();
        } catch (Exception e) {
            throw new IllegalArgumentException("账号服务地址必须为无业务路径的 HTTP/HTTPS 来源");
        }
    }

    public Reply account(String path, Map<String, Object> body, String token) throws Exception {
        return post(accountOrigin, path, body, token);
    }

    public Reply game(String path, Map<String, Object> body, String token) throws Exception {
        return post(gameOrigin, path, body, token);
    }

    /**
     * GET with no body and no token.
     */
    public Reply gameCatalog() throws Exception {
        return request(gameOrigin, "/account/shop/catalog", null, null);
    }

    private Reply post(String origin, String path, Map<String, Object> body, String token) throws Exception {
        return request(origin, path, body, token);
    }

    private Reply request(String origin, String path, Map<String, Object> body, String token) throws Exception {
        // Only letters, digits, '/', '_' and '-' after a leading '/', with no "//". So
        // "/account/sdk/exchange" passes, while "/a/../b" and "/a?x=1" fail.
        if (!path.matches("/[a-zA-Z0-9/_-]+") || path.contains("//"))
            throw new IllegalArgumentException("账号接口路径无效");
        HttpURLConnection connection = (HttpURLConnection) new URI(origin + path).toURL().openConnection();
        // Overall budget for reading the body, on top of the per-read timeout; it is checked only
        // between reads.
        long deadline = System.nanoTime() + 15_000_000_000L;
        try {
            // With redirects not followed, a 3xx reply surfaces as a non-200 status and fails.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(body == null ? "GET" : "POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            if (token != null) {
                // Limits the token to 1–4096 unreserved URL characters, so no spaces or line
                // breaks reach the header.
                if (!token.matches("[A-Za-z0-9._~-]{1,4096}"))
                    throw new IllegalArgumentException("账号凭据格式无效");
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                byte[] payload = Json.write(body).getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload);
                }
            }
            int status = connection.getResponseCode();
            // The error stream may be null for non-200 replies, which yields the AC-HTTP failure
            // below.
            InputStream input = status == 200 ? connection.getInputStream() : connection.getErrorStream();
            byte[] bytes;
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                if (input == null) throw new Failure("账号服务暂不可用，请稍后重试 [AC-HTTP]", false);
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before writing. With 261,000 bytes buffered and a 4096-byte read,
                    // 265,096 exceeds the 262,144 cap and fails.
                    if (System.nanoTime() > deadline || out.size() + read > 262_144)
                        throw new Failure("账号服务响应超时或过大 [AC-RESPONSE]", false);
                    out.write(buffer, 0, read);
                }
                bytes = out.toByteArray();
            } finally {
                if (input != null) input.close();
            }
            Map<String, Object> data;
            try {
                data = Json.object(new String(bytes, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new Failure("账号服务响应无效，请稍后重试 [AC-JSON]", false);
            }
            // A missing or non-string code becomes "", which matches none of the session codes.
            String code = data.get("code") instanceof String ? (String) data.get("code") : "";
            // Only a 401 counts as an invalid session, and only if the path is the exchange
            // endpoint or the code is one of the three listed.
            boolean invalidToken = (status == 401 && ("/account/sdk/exchange".equals(path)
                    || "INVALID_TOKEN".equals(code) || "SESSION_EXPIRED".equals(code)
                    || "UNAUTHENTICATED".equals(code)));
            // A missing "ok" counts as success; only an explicit false fails a 200 reply.
            if (status != 200 || Boolean.FALSE.equals(data.get("ok"))) {
                String message = (invalidToken ? "登录身份已失效，请重新登录 [AC-SESSION]"
                        : "账号验证失败，请检查账号、密码或服务连接 [AC-HTTP-" + status + "]");
                // A non-blank server message replaces the default text, but the invalidToken flag
                // is kept.
                if (data.get("message") instanceof String
                        && !((String) data.get("message")).trim().isEmpty()) {
                    message = (String) data.get("message");
                }
                throw new Failure(message, invalidToken, code);
            }
            return new Reply(data, connection.getHeaderFields());
        } catch (Failure e) {
            throw e;
        } catch (UnknownHostException e) {
            throw new Failure("域名解析失败，请切换网络重试 [AC-DNS]", false);
        } catch (SocketTimeoutException e) {
            throw new Failure("账号请求超时，请重试 [AC-TIMEOUT]", false);
        } catch (SSLException e) {
            throw new Failure("账号服务证书连接失败 [AC-TLS]", false);
        } catch (IOException e) {
            throw new Failure("账号服务连接失败，请检查网络 [AC-NETWORK]", false);
        } finally {
            connection.disconnect();
        }
    }

    public static final class Reply {
        public final Map<String, Object> data;
        public final Map<String, List<String>> headers;
        Reply(Map<String, Object> data, Map<String, List<String>> headers) { this.data = data; this.headers = headers; }
    }

    /**
     * invalidIdentity tells callers the login must be redone; code is the server's code string, or
     * "" when none applies.
     */
    public static final class Failure extends Exception {
        public final boolean invalidIdentity;
        public final String code;
        Failure(String message, boolean invalidIdentity) { this(message, invalidIdentity, ""); }
        Failure(String message, boolean invalidIdentity, String code) { super(message); this.invalidIdentity = invalidIdentity; this.code = code; }
    }
}

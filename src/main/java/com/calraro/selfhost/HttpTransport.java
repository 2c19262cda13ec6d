/*
 * Plain byte transport for the game server's media endpoints: one request, a 15-second connect
 * and read timeout, no redirects, and a reply that must be 2xx and at most the caller's limit.
 */
package com.calraro.selfhost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

public class HttpTransport {
    /** Joins a checked origin and an absolute path such as "/media/upload". */
    public static String resolve(String base, String path) {
        if (path == null || !path.matches("/[A-Za-z0-9/_.-]*") || path.contains("//") || path.contains(".."))
            throw new IllegalArgumentException("接口路径无效");
        return AccountCenterHttp.checkedOrigin(base) + path;
    }

    public byte[] request(String method, String url, byte[] body, int limit, String contentType) throws IOException {
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URI(url).toURL().openConnection();
        } catch (Exception e) {
            throw new IOException("地址无效");
        }
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) throw new IOException("HTTP " + status);
            if (connection.getContentLengthLong() > limit) throw new IOException("响应过大");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (out.size() + read > limit) throw new IOException("响应过大");
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }
}

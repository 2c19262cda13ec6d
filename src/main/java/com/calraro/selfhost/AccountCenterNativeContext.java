/*
 * Holds at most one account's serverId and roleId, with every method synchronized on the instance.
 * update first empties the state. It then keeps the parsed JSON only when its account equals the
 * expected one and the pair is valid. snapshot returns the pair only to the same account and an
 * empty map otherwise. Parse errors leave the state empty.
 */
package com.calraro.selfhost;

import java.util.Map;

/**
 * Complete volatile pair for one account; stale or incomplete state is inert.
 */
public final class AccountCenterNativeContext {
    private Map<String, Object> current = Json.map();

    public synchronized void clear() {
        current = Json.map();
    }

    public synchronized void update(String json, String expectedAccount) {
        // Clearing first means a parse failure or a mismatch leaves no stale pair behind.
        clear();
        try {
            Map<String, Object> value = Json.object(json);
            if (!expectedAccount.isEmpty() && expectedAccount.equals(Json.string(value, "account"))
                    && validPair(value)) {
                current.putAll(value);
            }
        } catch (Exception ignored) {
        }
    }

    public synchronized Map<String, Object> snapshot(String expectedAccount) {
        Map<String, Object> out = Json.map();
        if (expectedAccount.equals(current.get("account"))) {
            out.put("serverId", current.get("serverId"));
            out.put("roleId", current.get("roleId"));
        }
        return out;
    }

    public static boolean validPair(Map<String, Object> value) {
        // Both values must be strings; JSON numbers fail. serverId allows 1–10 digits and roleId
        // 1–20 digits, with no leading zero, so "0" or "012" are rejected.
        return value.get("serverId") instanceof String && ((String) value.get("serverId")).matches("[1-9][0-9]{0,9}")
                && value.get("roleId") instanceof String && ((String) value.get("roleId")).matches("[1-9][0-9]{0,19}");
    }

    public static boolean isNativeUrl(String url) {
        // Case-insensitive check of the first 11 characters, so "LYJ-NATIVE:x" matches; null
        // returns false.
        return url != null && url.regionMatches(true, 0, "lyj-native:", 0, 11);
    }
}

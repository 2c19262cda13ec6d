/*
 * Minimal strict JSON for the self-host classes: objects are Map<String,Object> in key order,
 * arrays List<Object>, whole numbers Long and other numbers Double. Parsing refuses trailing text,
 * duplicate keys and anything outside RFC 8259; the typed getters refuse missing or mistyped
 * values with IllegalArgumentException.
 */
package com.calraro.selfhost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {
    private final String text;
    private int at;

    private Json(String text) { this.text = text; }

    public static Map<String, Object> map() { return new LinkedHashMap<>(); }

    public static Map<String, Object> object(String text) { return object(parse(text)); }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> object(Object value) {
        if (!(value instanceof Map)) throw new IllegalArgumentException("JSON object required");
        return (Map<String, Object>) value;
    }

    public static String string(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (!(value instanceof String)) throw new IllegalArgumentException("JSON string required: " + key);
        return (String) value;
    }

    /** Whole numbers only; 3.0 passes, 3.5 and numeric text do not. */
    public static long integer(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value instanceof Long || value instanceof Integer) return ((Number) value).longValue();
        if (value instanceof Double && (Double) value == Math.rint((Double) value)
                && Math.abs((Double) value) < 9.0e15) return ((Double) value).longValue();
        throw new IllegalArgumentException("JSON integer required: " + key);
    }

    /** A missing or null value gives the fallback; a value of another type than it is refused. */
    @SuppressWarnings("unchecked")
    public static <T> T optional(Map<String, Object> map, String key, T fallback) {
        Object value = map.get(key);
        if (value == null) return fallback;
        if (!fallback.getClass().isInstance(value)) throw new IllegalArgumentException("JSON type mismatch: " + key);
        return (T) value;
    }

    public static Object parse(String text) {
        if (text == null) throw new IllegalArgumentException("JSON text required");
        Json parser = new Json(text);
        Object value = parser.value();
        parser.space();
        if (parser.at != text.length()) throw parser.error();
        return value;
    }

    public static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    private static void write(Object value, StringBuilder out) {
        if (value == null || value instanceof Boolean || value instanceof Long || value instanceof Integer) {
            out.append(value);
        } else if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (Double.isNaN(number) || Double.isInfinite(number)) throw new IllegalArgumentException("JSON number");
            out.append(number == Math.rint(number) && Math.abs(number) < 9.0e15 ? String.valueOf((long) number) : String.valueOf(number));
        } else if (value instanceof String) {
            quote((String) value, out);
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) out.append(',');
                first = false;
                quote(String.valueOf(entry.getKey()), out);
                out.append(':');
                write(entry.getValue(), out);
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                if (!first) out.append(',');
                first = false;
                write(item, out);
            }
            out.append(']');
        } else {
            throw new IllegalArgumentException("JSON value type: " + value.getClass().getName());
        }
    }

    private static void quote(String value, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c == '\n') out.append("\\n");
            else if (c == '\r') out.append("\\r");
            else if (c == '\t') out.append("\\t");
            else if (c < 0x20 || c == '\u2028' || c == '\u2029') out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        out.append('"');
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("invalid JSON at " + at);
    }

    private void space() {
        while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++;
    }

    private boolean take(String word) {
        if (!text.startsWith(word, at)) return false;
        at += word.length();
        return true;
    }

    private Object value() {
        space();
        if (at >= text.length()) throw error();
        char c = text.charAt(at);
        if (c == '{') return objectValue();
        if (c == '[') return arrayValue();
        if (c == '"') return stringValue();
        if (take("true")) return Boolean.TRUE;
        if (take("false")) return Boolean.FALSE;
        if (take("null")) return null;
        return numberValue();
    }

    private Map<String, Object> objectValue() {
        Map<String, Object> result = map();
        at++;
        space();
        if (take("}")) return result;
        do {
            space();
            if (at >= text.length() || text.charAt(at) != '"') throw error();
            String key = stringValue();
            space();
            if (!take(":")) throw error();
            if (result.containsKey(key)) throw new IllegalArgumentException("duplicate JSON key: " + key);
            result.put(key, value());
            space();
        } while (take(","));
        if (!take("}")) throw error();
        return result;
    }

    private List<Object> arrayValue() {
        List<Object> result = new ArrayList<>();
        at++;
        space();
        if (take("]")) return result;
        do {
            result.add(value());
            space();
        } while (take(","));
        if (!take("]")) throw error();
        return result;
    }

    private String stringValue() {
        StringBuilder out = new StringBuilder();
        at++;
        while (true) {
            if (at >= text.length()) throw error();
            char c = text.charAt(at++);
            if (c == '"') return out.toString();
            if (c < 0x20) throw error();
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (at >= text.length()) throw error();
            char escape = text.charAt(at++);
            int index = "\"\\/bfnrt".indexOf(escape);
            if (index >= 0) {
                out.append("\"\\/\b\f\n\r\t".charAt(index));
            } else if (escape == 'u' && at + 4 <= text.length()
                    && text.substring(at, at + 4).matches("[0-9a-fA-F]{4}")) {
                out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                at += 4;
            } else {
                throw error();
            }
        }
    }

    private Object numberValue() {
        int start = at;
        while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
        String number = text.substring(start, at);
        if (!number.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) throw error();
        try {
            if (number.matches("-?[0-9]+")) return Long.parseLong(number);
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            throw error();
        }
    }
}

/*
 * Validates an account-center purchase selection (role, a single product or product group,
 * free-form context) and keeps quotes, pending orders and receipts bound to that same selection.
 * request is the gate the other public methods pass through, directly or via sameSelection,
 * storageKey and pending. It rebuilds a map holding only the selection fields, which canonical
 * then orders so that serialization is stable. In the expected call order, quote checks a server
 * quote against a request, create turns the quoted request and the quote fingerprint into a
 * pending record, and checkReceipt compares a saved record with a receipt. Failures throw
 * IllegalArgumentException with user-facing messages.
 */
package com.calraro.selfhost;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class AccountCenterOrder {
    private AccountCenterOrder() {
    }

    /**
     * A missing key and a null value both become the empty string, so a missing field fails later
     * regex or equality checks instead of throwing a NullPointerException.
     */
    private static String text(Map<String, Object> values, String key) {
        Object value = values.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Accepts only plain decimal text without a sign or leading zeros, up to ten digits, then caps
     * the value at Integer.MAX_VALUE. For example, "0123" and "3000000000" are rejected and
     * "2147483647" passes. A null value becomes "null" and fails the pattern.
     */
    private static long number(Object value, boolean allowZero) {
        String text = String.valueOf(value);
        if (!text.matches(allowZero ? "0|[1-9][0-9]{0,9}" : "[1-9][0-9]{0,9}")) {
            throw new IllegalArgumentException("商品编号无效");
        }
        long number = Long.parseLong(text);
        if (number > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("商品编号过大");
        }
        return number;
    }

    public static Map<String, Object> request(Map<String, Object> source) {
        String roleId = text(source, "roleId");
        // The role id is a positive decimal of up to 19 digits and stays text; it is never parsed.
        if (!roleId.matches("[1-9][0-9]{0,18}")) {
            throw new IllegalArgumentException("角色无效");
        }
        // A missing groupType means 0, the only value a single product may carry.
        long groupType = source.containsKey("groupType")
                ? number(source.get("groupType"), true) : 0L;
        List<Long> products = new ArrayList<>();
        List<Object> input;
        // productIds takes precedence over productId and must hold 1 to 32 entries. Repeated ids
        // are allowed, and quote later counts them as quantities.
        if (source.containsKey("productIds")) {
            Object rawList = source.get("productIds");
            if (!(rawList instanceof List) || (input = (List<Object>) rawList).isEmpty()
                    || input.size() > 32) {
                throw new IllegalArgumentException("组合列表无效");
            }
            for (Object item : input) {
                products.add(number(item, false));
            }
        } else {
            products.add(number(source.get("productId"), false));
        }
        // A single product uses its id; several form "group:<type>:<id>,<id>,...".
        String productId;
        // For example, ids [5, 5, 7] with groupType 2 give "group:2:5,5,7". The caller's productId
        // must equal this exact string, so an id that disagrees with the list or the group type is
        // rejected.
        if (products.size() == 1) {
            if (groupType != 0L) {
                throw new IllegalArgumentException("单件组合类型无效");
            }
            productId = String.valueOf(products.get(0));
        } else {
            StringBuilder key = new StringBuilder("group:").append(groupType).append(':');
            for (Long product : products) {
                // A comma goes before every id except the first, which directly follows the
                // prefix's trailing colon.
                if (key.charAt(key.length() - 1) != ':') {
                    key.append(',');
                }
                key.append(product);
            }
            productId = key.toString();
        }
        if (productId.length() > 128 || !productId.equals(text(source, "productId"))) {
            throw new IllegalArgumentException("商品绑定不一致");
        }
        Map<String, Object> context = source.containsKey("context")
                ? Json.object(source.get("context")) : Json.map();
        // The limit applies to the length of the serialized JSON text, 16384 characters, not to
        // bytes.
        if (Json.write(context).length() > 16 * 1024) {
            throw new IllegalArgumentException("选择参数过大");
        }
        Map<String, Object> request = Json.map();
        request.put("roleId", roleId);
        request.put("productId", productId);
        request.put("groupType", groupType);
        request.put("productIds", products);
        request.put("context", Json.parse(Json.write(context)));
        return request;
    }

    /**
     * Adds the order identity on top of the validated selection. The account must be non-empty,
     * the order id must be 1 to 128 letters, digits, underscores or hyphens, and a fingerprint is
     * kept only when present and valid.
     */
    public static Map<String, Object> pending(Map<String, Object> source) {
        Map<String, Object> value = request(source);
        String account = Json.string(source, "account");
        String orderId = Json.string(source, "orderId");
        if (account.isEmpty() || !orderId.matches("[A-Za-z0-9_-]{1,128}")) {
            throw new IllegalArgumentException("原单无效");
        }
        value.put("account", account);
        value.put("orderId", orderId);
        if (source.containsKey("quoteFingerprint")) {
            value.put("quoteFingerprint", fingerprint(source));
        }
        return value;
    }

    // Sorts map keys recursively so equal selections serialize identically.
    private static Object canonical(Object source) {
        if (source instanceof Map) {
            Map<String, Object> result = new TreeMap<>();
            for (Map.Entry<String, Object> item : Json.object(source).entrySet()) {
                result.put(item.getKey(), canonical(item.getValue()));
            }
            return result;
        }
        if (source instanceof List) {
            List<Object> result = new ArrayList<>();
            for (Object item : (List<Object>) source) {
                result.add(canonical(item));
            }
            return result;
        }
        return source;
    }

    /**
     * Both sides go through request first, so invalid input throws instead of returning false.
     * Only roleId, productId, groupType, productIds and context are compared; account, orderId and
     * any other keys are ignored.
     */
    public static boolean sameSelection(Map<String, Object> left, Map<String, Object> right) {
        return Json.write(canonical(request(left))).equals(Json.write(canonical(request(right))));
    }

    /**
     * The same account and selection always produce the same key, whatever the key order inside
     * context, because the selection is canonicalized before hashing. Any hashing failure becomes
     * an IllegalStateException.
     */
    public static String storageKey(String account, Map<String, Object> selection) {
        if (account == null || account.isEmpty()) {
            throw new IllegalArgumentException("账号为空");
        }
        Map<String, Object> material = Json.map();
        material.put("account", account);
        material.put("selection", canonical(request(selection)));
        try {
            return PatchStore.sha256(Json.write(material).getBytes(StandardCharsets.UTF_8));
        } catch (Exception exception) {
            throw new IllegalStateException("订单存储标识不可用", exception);
        }
    }

    private static String fingerprint(Map<String, Object> value) {
        String result = Json.string(value, "quoteFingerprint");
        if (!result.matches("[a-fA-F0-9]{64}")) {
            throw new IllegalArgumentException("报价指纹无效");
        }
        return result;
    }

    public static Map<String, Object> quote(
            Map<String, Object> request,
            Map<String, Object> body
    ) {
        if (Json.integer(body, "code") != 200) {
            throw new IllegalArgumentException("报价失败");
        }
        Map<String, Object> data = Json.object(body.get("data"));
        // The quote's roleId is optional, but if present it must match. The copy then receives the
        // request's role so that the selection comparison can succeed when the quote omits it.
        if (data.containsKey("roleId") && !text(data, "roleId").equals(text(request, "roleId"))) {
            throw new IllegalArgumentException("报价角色不一致");
        }
        Map<String, Object> checked = Json.map();
        checked.putAll(data);
        checked.put("roleId", request.get("roleId"));
        // These fields must be present explicitly, because request would otherwise default a
        // missing groupType to 0 and a missing context to an empty map, letting an incomplete
        // quote match.
        for (String key : new String[]{"productId", "productIds", "groupType", "context"}) {
            if (!data.containsKey(key)) {
                throw new IllegalArgumentException("报价缺少绑定");
            }
        }
        if (!sameSelection(request, checked)) {
            throw new IllegalArgumentException("报价选择不一致");
        }
        if (Json.integer(data, "priceCents") <= 0
                || Json.string(data, "name").isEmpty()
                || Json.string(data, "description").isEmpty()) {
            throw new IllegalArgumentException("报价无效");
        }
        // Quantity per product id, in order of first appearance.
        Map<String, Long> expected = new LinkedHashMap<>();
        // For example, productIds [5, 5, 7] give {5=2, 7=1}. The quote's products list must then
        // hold exactly two entries, in that order, with quantities 2 and 1.
        for (Object product : (List<Object>) request.get("productIds")) {
            String key = String.valueOf(product);
            Long count = expected.get(key);
            expected.put(key, count == null ? 1L : count + 1L);
        }
        // The size check keeps the positional loop below within bounds and rejects extra product
        // lines.
        if (!(data.get("products") instanceof List)
                || ((List<Object>) data.get("products")).size() != expected.size()) {
            throw new IllegalArgumentException("报价商品明细缺失");
        }
        int position = 0;
        for (Map.Entry<String, Long> expectedProduct : expected.entrySet()) {
            Map<String, Object> actualProduct =
                    Json.object(((List<Object>) data.get("products")).get(position++));
            if (!expectedProduct.getKey().equals(text(actualProduct, "productId"))
                    || Json.integer(actualProduct, "quantity") != expectedProduct.getValue()) {
                throw new IllegalArgumentException("报价商品或份数不一致");
            }
        }
        // The fingerprint is only validated here; the caller gets the server's data map, not the
        // role-filled copy.
        fingerprint(data);
        return data;
    }

    /**
     * The merged map is revalidated by pending, so an empty account or a malformed order id throws
     * here as well.
     */
    public static Map<String, Object> create(
            Map<String, Object> quotedRequest,
            Map<String, Object> quote,
            String account,
            String orderId
    ) {
        Map<String, Object> pending = Json.map();
        pending.putAll(quotedRequest);
        pending.put("account", account);
        pending.put("orderId", orderId);
        pending.put("quoteFingerprint", fingerprint(quote));
        return pending(pending);
    }

    /**
     * The order ids must match first. When the saved record carries a fingerprint, the receipt
     * must state every binding field and the same fingerprint, compared as exact text, so hex that
     * differs only in letter case does not match. The receipt also needs its own roleId and
     * productId, or request throws.
     */
    public static void checkReceipt(
            Map<String, Object> saved,
            Map<String, Object> receipt
    ) {
        if (!text(saved, "orderId").equals(text(receipt, "orderId"))) {
            throw new IllegalArgumentException("回执单号不一致");
        }
        if (saved.containsKey("quoteFingerprint")) {
            for (String key : new String[]{"productIds", "groupType", "context", "quoteFingerprint"}) {
                if (!receipt.containsKey(key)) {
                    throw new IllegalArgumentException("回执缺少绑定");
                }
            }
            if (!saved.get("quoteFingerprint").equals(fingerprint(receipt))) {
                throw new IllegalArgumentException("回执报价不一致");
            }
        }
        if (!sameSelection(saved, receipt)) {
            throw new IllegalArgumentException("回执选择不一致");
        }
    }
}

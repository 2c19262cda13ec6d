package com.calraro.selfhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.Map;

/** Rules that bind a shop selection to its quote, pending order and receipt. */
public class AccountCenterOrderTest {
    private static final String PRINT = "ab".repeat(32);

    private static Map<String, Object> quoteBody(String data) {
        return Json.object("{\"code\":200,\"data\":" + data + "}");
    }

    private static String quoteData(String products) {
        return "{\"roleId\":\"9\",\"productId\":\"group:2:5,5,7\",\"productIds\":[5,5,7],\"groupType\":2,\"context\":{\"b\":1,\"a\":2},"
                + "\"priceCents\":300,\"name\":\"n\",\"description\":\"d\",\"products\":" + products
                + ",\"quoteFingerprint\":\"" + PRINT + "\"}";
    }

    private static Map<String, Object> group() {
        return AccountCenterOrder.request(Json.object(
                "{\"roleId\":\"9\",\"productId\":\"group:2:5,5,7\",\"groupType\":2,\"productIds\":[5,5,7],\"context\":{\"a\":2,\"b\":1}}"));
    }

    @Test
    public void requestBindsProductIdToItsList() {
        assertEquals(0L, AccountCenterOrder.request(Json.object("{\"roleId\":\"9\",\"productId\":\"5\"}")).get("groupType"));
        assertEquals("group:2:5,5,7", group().get("productId"));
        for (String bad : new String[] {
                "{\"roleId\":\"09\",\"productId\":\"5\"}",
                "{\"roleId\":\"9\",\"productId\":\"05\"}",
                "{\"roleId\":\"9\",\"productId\":\"3000000000\"}",
                "{\"roleId\":\"9\",\"productId\":\"5\",\"groupType\":1}",
                "{\"roleId\":\"9\",\"productId\":\"group:2:5,7\",\"groupType\":2,\"productIds\":[7,5]}",
                "{\"roleId\":\"9\",\"productId\":\"group:0:\",\"productIds\":[]}",
                "{\"roleId\":\"9\",\"productId\":\"5\",\"context\":{\"x\":\"" + "y".repeat(16 * 1024) + "\"}}"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> AccountCenterOrder.request(Json.object(bad)));
        }
    }

    @Test
    public void quoteMustMatchSelectionAndProductLines() {
        String lines = "[{\"productId\":\"5\",\"quantity\":2},{\"productId\":\"7\",\"quantity\":1}]";
        assertEquals(300L, AccountCenterOrder.quote(group(), quoteBody(quoteData(lines))).get("priceCents"));
        for (String bad : new String[] {
                quoteData("[{\"productId\":\"5\",\"quantity\":1},{\"productId\":\"7\",\"quantity\":1}]"),
                quoteData("[{\"productId\":\"7\",\"quantity\":1},{\"productId\":\"5\",\"quantity\":2}]"),
                quoteData("[{\"productId\":\"5\",\"quantity\":2}]"),
                quoteData(lines).replace("\"roleId\":\"9\"", "\"roleId\":\"8\""),
                quoteData(lines).replace(",\"context\":{\"b\":1,\"a\":2}", ""),
                quoteData(lines).replace("\"priceCents\":300", "\"priceCents\":0"),
                quoteData(lines).replace(PRINT, "xyz")}) {
            assertThrows(bad, IllegalArgumentException.class, () -> AccountCenterOrder.quote(group(), quoteBody(bad)));
        }
        assertThrows(IllegalArgumentException.class, () -> AccountCenterOrder.quote(group(), Json.object("{\"code\":500}")));
    }

    @Test
    public void receiptMustMatchTheSavedOrder() {
        Map<String, Object> quote = Json.object(quoteData("[]"));
        Map<String, Object> saved = AccountCenterOrder.create(group(), quote, "g1", "lyj_1");
        Map<String, Object> receipt = Json.map();
        receipt.putAll(saved);
        receipt.put("status", "settled");
        AccountCenterOrder.checkReceipt(saved, receipt);
        receipt.put("quoteFingerprint", PRINT.toUpperCase());
        assertThrows(IllegalArgumentException.class, () -> AccountCenterOrder.checkReceipt(saved, receipt));
        receipt.put("quoteFingerprint", PRINT);
        receipt.put("orderId", "lyj_2");
        assertThrows(IllegalArgumentException.class, () -> AccountCenterOrder.checkReceipt(saved, receipt));
        receipt.put("orderId", "lyj_1");
        receipt.remove("context");
        assertThrows(IllegalArgumentException.class, () -> AccountCenterOrder.checkReceipt(saved, receipt));
        assertThrows(IllegalArgumentException.class, () -> AccountCenterOrder.create(group(), quote, "", "lyj_1"));
        assertThrows(IllegalArgumentException.class, () -> AccountCenterOrder.create(group(), quote, "g1", "bad id"));
    }

    @Test
    public void storageKeyIgnoresContextKeyOrderButNotAccount() {
        Map<String, Object> reordered = AccountCenterOrder.request(Json.object(
                "{\"roleId\":\"9\",\"productId\":\"group:2:5,5,7\",\"groupType\":2,\"productIds\":[5,5,7],\"context\":{\"b\":1,\"a\":2}}"));
        assertEquals(AccountCenterOrder.storageKey("g1", group()), AccountCenterOrder.storageKey("g1", reordered));
        assertNotEquals(AccountCenterOrder.storageKey("g1", group()), AccountCenterOrder.storageKey("g2", group()));
        assertThrows(IllegalArgumentException.class, () -> AccountCenterOrder.storageKey("", group()));
    }
}

package com.calraro.selfhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

public class JsonTest {
    @Test
    public void parsesStrictJsonAndWritesItBack() {
        String text = "{\"a\":[1,-2.5,true,null,\"x\\\"\\u00e9\\n\"],\"b\":{}}";
        Map<String, Object> value = Json.object(text);
        assertEquals(Arrays.asList(1L, -2.5, true, null, "x\"é\n"), value.get("a"));
        assertEquals(text.replace("\\u00e9", "é"), Json.write(value));
        assertEquals("\"\\u2028\\u0001\"", Json.write("\u2028\u0001"));
    }

    @Test
    public void refusesMalformedAndAmbiguousText() {
        for (String bad : new String[] {"{\"a\":1} x", "{\"a\":1,\"a\":2}", "[1,]", "{'a':1}", "01", "\"\\x\"", "\"a\nb\"", "", "[1 2]"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> Json.parse(bad));
        }
        assertThrows(IllegalArgumentException.class, () -> Json.object("[1]"));
        assertThrows(IllegalArgumentException.class, () -> Json.write(Double.NaN));
    }

    @Test
    public void typedGettersRefuseMissingOrMistypedValues() {
        Map<String, Object> value = Json.object("{\"s\":\"1\",\"n\":3,\"d\":3.0,\"f\":3.5,\"z\":null}");
        assertEquals("1", Json.string(value, "s"));
        assertThrows(IllegalArgumentException.class, () -> Json.string(value, "n"));
        assertThrows(IllegalArgumentException.class, () -> Json.string(value, "missing"));
        assertEquals(3L, Json.integer(value, "n"));
        assertEquals(3L, Json.integer(value, "d"));
        assertThrows(IllegalArgumentException.class, () -> Json.integer(value, "f"));
        assertThrows(IllegalArgumentException.class, () -> Json.integer(value, "s"));
        assertEquals("fallback", Json.optional(value, "z", "fallback"));
        assertEquals("1", Json.optional(value, "s", ""));
        assertThrows(IllegalArgumentException.class, () -> Json.optional(value, "n", ""));
    }
}

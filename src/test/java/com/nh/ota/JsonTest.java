package com.nh.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JsonTest {
    @Test
    public void parseAndWriteRules() throws IOException {
        Map<String, Object> map = Json.object(Json.parse(
                " {\"b\":[1,-2.5e1,true,null],\"a\":\"q\\\"\\u00e9\\n\",\"n\":0,\"big\":9007199254740993}"));
        assertEquals(Arrays.asList("b", "a", "n", "big"), new ArrayList<>(map.keySet()));
        List<?> list = (List<?>) map.get("b");
        assertEquals(Long.valueOf(1), list.get(0));
        assertEquals(Double.valueOf(-25), list.get(1));
        assertEquals(Boolean.TRUE, list.get(2));
        assertNull(list.get(3));
        assertEquals("q\"\u00e9\n", Json.text(map, "a"));
        assertEquals(9007199254740993L, Json.integer(map, "big"));
        // Compact output, keys in insertion order, escapes for quotes and control characters.
        assertEquals("{\"b\":[1,-25.0,true,null],\"a\":\"q\\\"\u00e9\\n\",\"n\":0,\"big\":9007199254740993}",
                Json.write(map));
        Map<String, Object> built = new LinkedHashMap<>();
        built.put("i", 3);
        built.put("c", "\u0001");
        assertEquals("{\"i\":3,\"c\":\"\\u0001\"}", Json.write(built));

        for (String bad : new String[] {"{\"a\":1,\"a\":2}", "{} x", "[1,]", "{\"a\":01}",
                "\"tab\there\"", "{a:1}", "[1.]", "\"\\x\"", "", "tru", "{\"a\"}", "99999999999999999999"}) {
            try {
                Json.parse(bad);
                fail("accepted " + bad);
            } catch (IOException expected) {
            }
        }
        for (Runnable wrong : new Runnable[] {
                () -> call(() -> Json.object(list)),
                () -> call(() -> Json.integer(map, "a")),
                () -> call(() -> Json.integer(Json.object(Json.parse("{\"x\":1.0}")), "x")),
                () -> call(() -> Json.text(map, "n"))}) {
            try {
                wrong.run();
                fail("accepted a wrong type");
            } catch (IllegalStateException expected) {
            }
        }
    }

    private interface Call {
        Object run() throws IOException;
    }

    private static void call(Call call) {
        try {
            call.run();
        } catch (IOException rejected) {
            throw new IllegalStateException(rejected);
        }
    }
}

/*
 * Unit checks for the small building blocks: a fixed-capacity ring buffer, the HTTP status-line
 * parser, deep comparison of nested values with a numeric tolerance, and conversion between
 * org.json objects and plain Java collections. Each test builds its inputs inline and asserts both
 * the accepted results and the refused or unequal cases, so no state passes from one test to the
 * next.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ProtocolException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    @Test
    public void ringBufferKeepsTheNewestItemsOldestFirst() {
        // With capacity 3, adding 1 to 5 leaves only 3, 4 and 5, and adding 6 then pushes out 3,
        // so each result lists the newest items in the order they were added.
        RingBuffer<Integer> buffer = new RingBuffer<>(3);
        buffer.add(1);
        buffer.add(2);
        assertEquals(Arrays.asList(1, 2), buffer.snapshot());
        for (int i = 3; i <= 5; i++) {
            buffer.add(i);
        }
        assertEquals(Arrays.asList(3, 4, 5), buffer.snapshot());
        buffer.add(6);
        // drain returns what a snapshot would and also empties the buffer, which the next snapshot
        // confirms.
        assertEquals(Arrays.asList(4, 5, 6), buffer.drain());
        assertEquals(Collections.emptyList(), buffer.snapshot());
    }

    @Test
    public void statusLineGivesCodeAndReason() {
        HttpStatusLine line = HttpStatusLine.parseStatusLine("HTTP/1.1 404 Not Found");
        assertEquals(404, line.statusCode);
        assertEquals("Not Found", line.reasonPhrase);
        // A line with a code but no reason still parses, and the reason phrase is empty rather
        // than null.
        assertEquals("", HttpStatusLine.parseStatusLine("HTTP/1.1 200").reasonPhrase);
        assertNull(HttpStatusLine.parseStatusLine(null));
    }

    @Test
    public void badStatusLinesAreRefused() {
        // The four inputs cover a missing code, a non-numeric code, a four-digit code and a wrong
        // separator after the version; each must raise ProtocolException in particular, not just
        // any exception.
        for (String bad : new String[] {"HTTP/1.1", "HTTP/1.1 2x0 OK", "HTTP/1.1 2000 OK", "HTTP/1.1_200 OK"}) {
            try {
                HttpStatusLine.parseStatusLine(bad);
                fail(bad);
            } catch (Exception e) {
                assertTrue(bad, e instanceof ProtocolException);
            }
        }
    }

    @Test
    public void valuesCompareDeeplyWithNumericTolerance() {
        // Integer, Long and Double compare by value: 1 against 1.00001 counts as equal, while 1
        // against 1.001 does not, so the tolerance lies between those two differences.
        Map<String, Object> a = new HashMap<>();
        a.put("n", 1);
        a.put("list", Arrays.asList(1L, "x"));
        Map<String, Object> b = new HashMap<>();
        b.put("n", 1.00001);
        b.put("list", Arrays.asList(1.0, "x"));
        assertTrue(ValueComparer.deepEquals(a, b));
        assertTrue(ValueComparer.mapsEqual(Collections.<String, Object>singletonMap("n", 2L),
                Collections.<String, Object>singletonMap("n", 2.0)));
        // A list one element shorter makes otherwise equal maps differ, and a map with fewer keys
        // is unequal too.
        b.put("list", Arrays.asList(1.0));
        assertFalse(ValueComparer.deepEquals(a, b));
        assertFalse(ValueComparer.mapsEqual(a, Collections.<String, Object>singletonMap("n", 1)));
        assertFalse(ValueComparer.deepEquals(1, 1.001));
        assertFalse(ValueComparer.deepEquals(null, 0));
    }

    @Test
    public void jsonConvertsToCollectionsAndBack() {
        JSONObject json = new JSONObject("{\"n\":1,\"s\":\"x\",\"none\":null,\"list\":[2,{\"d\":1.5}]}");
        Map<Object, Object> map = JsonUtils.toMap(json);
        // JSON integers come back as Long, and a JSON null stays as a present key with a null
        // value.
        assertEquals(1L, map.get("n"));
        assertTrue(map.containsKey("none"));
        assertNull(map.get("none"));
        assertEquals(Arrays.<Object>asList(2L, Collections.singletonMap("d", 1.5)), map.get("list"));
        assertTrue(JsonUtils.jsonEquals(json, JsonUtils.toJsonObject(map)));
        // toTypedMap keeps only entries whose values have the requested type, so only "s"
        // survives; optTypedMap gives an empty map when the key is absent.
        assertEquals(Collections.singletonMap("s", "x"), JsonUtils.toTypedMap(json, String.class));
        assertEquals(Collections.emptyMap(), JsonUtils.optTypedMap("missing", json, Long.class));
        assertEquals(2, JsonUtils.toJsonArray(Arrays.<Object>asList("a", new JSONArray())).length());
        try {
            // A null key has no JSON name and is refused with NullPointerException.
            JsonUtils.toJsonObject(Collections.singletonMap(null, 1));
            fail();
        } catch (NullPointerException expected) {
        }
    }
}

/*
 * Checks PosParameters as a key-value store that flattens to key=value pairs joined by semicolons
 * and parses that form back into typed values.
 */
package com.pos.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PosParametersTest {

    @Test
    public void flattensInSetOrderAndReadsBackTyped() {
        PosParameters params = new PosParameters();
        params.set("rate", 212000);
        params.set("crc", true);
        params.set("mode", "a,b,m");
        // Setting rate again replaces its value but keeps its first position, so flatten still
        // lists rate first.
        params.set("rate", 424000);
        assertEquals("rate=424000;crc=true;mode=a,b,m", params.flatten());

        PosParameters read = new PosParameters();
        // unflatten replaces the whole content: the earlier "old" key is gone afterwards.
        read.set("old", 1);
        read.unflatten(params.flatten());
        assertEquals(424000, read.getInt("rate"));
        assertTrue(read.getBoolean("crc"));
        assertEquals("a,b,m", read.get("mode"));
        assertNull(read.get("old"));
    }

    @Test
    public void refusesSeparatorsAndReadsMissingValues() {
        PosParameters params = new PosParameters();
        // A value or key holding ';' or '=' is not stored, so the flattened result shows only e=x.
        params.set("a", "1;b=2");
        params.set("c=d", 3);
        params.set("e", "x");
        assertEquals("e=x", params.flatten());
        // getInt gives -1 both for a non-numeric value and for a missing key, and getBoolean gives
        // false when the key is missing.
        assertEquals(-1, params.getInt("e"));
        assertEquals(-1, params.getInt("missing"));
        assertFalse(params.getBoolean("missing"));

        // Pairs without '=' or with an empty key are dropped, while an empty value such as g= is
        // kept.
        params.unflatten("f=1;junk;=2;g=");
        assertEquals("f=1;g=", params.flatten());
        // null input leaves the store empty.
        params.unflatten(null);
        assertEquals("", params.flatten());
    }
}

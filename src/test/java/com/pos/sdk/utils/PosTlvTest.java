/*
 * Checks that PosTlv builds tag-length-value byte arrays and walks a buffer holding several such
 * objects back to back. The hex helper renders bytes as hex digits through BCDHelper so that
 * results compare as strings. Tags of one, two and three bytes and short and long length forms are
 * each built and then read back. The last test feeds buffers that are cut short and expects the
 * reader to report no valid object instead of reading past the end.
 */
package com.pos.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tormerix.utils.BCDHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PosTlvTest {

    private static String hex(byte[] bytes) {
        return BCDHelper.bcdToString(bytes, 0, bytes.length);
    }

    @Test
    public void buildsOneAndMultiByteTagsAndLengths() {
        // Tag 41, length 01, value 12. A short gives two value bytes and an int gives four, so 100
        // becomes 00000064 after length 04.
        assertEquals("410112", hex(PosTlv.constructTlvObject(0x41, (byte) 0x12)));
        assertEquals("9F02020102", hex(PosTlv.constructTlvObject(0x9F02, (short) 0x0102)));
        assertEquals("DF81010400000064", hex(PosTlv.constructTlvObject(0xDF8101, 100)));
        // Lengths from 0x80 up use a long form: 0x80 is written 81 80 and 0x100 is written 82 01
        // 00, while 0x7F still fits in the single byte 7F.
        assertEquals("C28180", hex(PosTlv.constructTlvObject(0xC2, new byte[0x80])).substring(0, 6));
        assertEquals("C2820100", hex(PosTlv.constructTlvObject(0xC2, new byte[0x100])).substring(0, 8));
        assertEquals("C27F", hex(PosTlv.constructTlvObject(0xC2, new byte[0x7F])).substring(0, 4));
    }

    @Test
    public void walksObjectsOfEveryTagAndLengthForm() {
        // The 0x123-byte value needs a two-byte length. Its last byte is set so that a slice
        // ending one byte short would fail the array comparison.
        byte[] big = new byte[0x123];
        big[0x122] = 7;
        byte[][] parts = {PosTlv.constructTlvObject(0x9F02, (short) 0x0102),
                PosTlv.constructTlvObject(0xDF8101, new byte[0x90]), PosTlv.constructTlvObject(0x5A, big),
                PosTlv.constructTlvObject(0x41, (byte) 1)};
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.write(part, 0, part.length);
        }
        // The reader starts on the first object. nextObject moves on and returns false past the
        // last one, after which isValidObject is false too.
        PosTlv tlv = new PosTlv(all.toByteArray());
        assertEquals(0x9F02, tlv.getTag());
        assertArrayEquals(new byte[]{1, 2}, tlv.getData());
        assertTrue(tlv.nextObject());
        assertEquals(0xDF8101, tlv.getTag());
        assertEquals(0x90, tlv.getLength());
        assertTrue(tlv.nextObject());
        assertEquals(0x5A, tlv.getTag());
        assertArrayEquals(big, tlv.getData());
        assertTrue(tlv.nextObject());
        assertEquals(0x41, tlv.getTag());
        assertFalse(tlv.nextObject());
        assertFalse(tlv.isValidObject());
    }

    @Test
    public void refusesTruncatedObjects() {
        // Each buffer is shorter than it declares: a length of 3 with one value byte, a 9F tag
        // byte with nothing after it, and a 0x100 length with a single value byte.
        assertFalse(new PosTlv(BCDHelper.stringToBcd("410312", 6)).isValidObject());
        assertFalse(new PosTlv(BCDHelper.stringToBcd("9F", 2)).isValidObject());
        assertFalse(new PosTlv(BCDHelper.stringToBcd("5A82010000", 10)).isValidObject());
        // null input yields no valid object rather than an exception.
        assertFalse(new PosTlv(null).isValidObject());
    }
}

package com.tormerix.utils;

import android.os.SystemProperties;

import com.pos.sdk.utils.PosTlv;

import java.util.Arrays;

/**
 * System properties and TLV command building.
 */
public class AppUtil {

    /**
     * @return the system property's value, or def when it is not set.
     */
    public static String getProp(String key, String def) {
        String value = SystemProperties.get(key);
        return value == null || value.isEmpty() ? def : value;
    }

    public static void setProp(String key, String value) {
        SystemProperties.set(key, value);
    }

    /**
     * Appends one TLV object (tag, length, then len bytes of src from srcOffset) to dst at
     * dstOffset.
     *
     * @return the offset in dst just after the appended object.
     */
    public static int TLVAppend(short tag, byte[] src, int srcOffset, byte[] dst, int dstOffset, int len) {
        byte[] object = PosTlv.constructTlvObject(tag & 0xFFFF, Arrays.copyOfRange(src, srcOffset, srcOffset + len));
        System.arraycopy(object, 0, dst, dstOffset, object.length);
        return dstOffset + object.length;
    }
}

package com.bw.jni.util.tlv;

import com.tormerix.utils.BCDHelper;

/**
 * Bytes as upper-case hex text, two digits a byte with no separator.
 */
public class HexUtil {

    public static String toHexString(byte[] data) {
        return toHexString(data, 0, data == null ? 0 : data.length);
    }

    public static String toHexString(byte[] data, int len) {
        return toHexString(data, 0, len);
    }

    /**
     * @return len bytes of data from offset; bytes past the end of data are left out.
     */
    public static String toHexString(byte[] data, int offset, int len) {
        return BCDHelper.bcdToString(data, offset, len);
    }
}

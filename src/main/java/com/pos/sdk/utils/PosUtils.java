package com.pos.sdk.utils;

import android.os.SystemProperties;

import com.pos.sdk.PosConstants;
import com.pos.sdk.PosLog;

/**
 * Byte order helpers, delays and the SDK version check.
 */
public class PosUtils {

    /**
     * Compares this SDK client's version with the lowest one the application asks for in
     * {@link PosConstants#PROP_MAIN_SDK_VERSION}, and logs under the caller's tag when the client
     * is older.
     *
     * @return false when the client is older than the version asked for.
     */
    public static boolean checkVersion(String tag) {
        String wanted = SystemProperties.get(PosConstants.PROP_MAIN_SDK_VERSION, "");
        if (wanted.isEmpty() || compareVersion(PosConstants.SDK_VERSION, wanted) >= 0) {
            return true;
        }
        PosLog.e(tag, "SDK version " + PosConstants.SDK_VERSION + " is older than " + wanted);
        return false;
    }

    /**
     * Compares two versions such as "2.1.36_20171110" or "2.0.23.20190219" number by number.
     *
     * @return a negative number, zero or a positive number as a is older, equal or newer.
     */
    public static int compareVersion(String a, String b) {
        String[] pa = a.split("[^0-9]+");
        String[] pb = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long va = i < pa.length && !pa[i].isEmpty() ? Long.parseLong(pa[i]) : 0;
            long vb = i < pb.length && !pb[i].isEmpty() ? Long.parseLong(pb[i]) : 0;
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }

    public static void delayms(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static int bytesToShortBe(byte[] data) {
        return ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
    }

    public static int bytesToIntBe(byte[] data) {
        return ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
    }

    public static byte[] intToBytesBe(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static byte[] intToBytesLe(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }
}

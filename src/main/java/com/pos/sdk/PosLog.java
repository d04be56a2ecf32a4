package com.pos.sdk;

import android.util.Log;

/**
 * Log front of the SDK client classes: every line goes to logcat under the "PosSdk/" prefix.
 */
public class PosLog {

    private static final String PREFIX = "PosSdk/";

    public static void d(String tag, String msg) {
        Log.d(PREFIX + tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(PREFIX + tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(PREFIX + tag, msg, tr);
    }
}

package com.tormerix.log;

import android.util.Log;

/**
 * Log front of the service layer. Lines are tagged with the calling class's simple name; the
 * {@code si} form with a type marks the line with its subsystem.
 */
public class LogUtil {

    public static final int LOG_INIT = 1;
    public static final int LOG_PRINT = 2;

    private static final String PREFIX = "Tormerix/";

    public static void si(Class<?> cls, String msg) {
        Log.i(tag(cls), msg);
    }

    public static void si(Class<?> cls, int type, String msg) {
        Log.i(tag(cls), typeName(type) + msg);
    }

    public static void se(Class<?> cls, String msg) {
        Log.e(tag(cls), msg);
    }

    public static void e(Class<?> cls, String msg) {
        Log.e(tag(cls), msg);
    }

    private static String tag(Class<?> cls) {
        return PREFIX + (cls == null ? "?" : cls.getSimpleName());
    }

    private static String typeName(int type) {
        switch (type) {
            case LOG_INIT:
                return "[init] ";
            case LOG_PRINT:
                return "[print] ";
            default:
                return "[" + type + "] ";
        }
    }
}

package com.tormerix.utils;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.utils.PosUtils;

/**
 * Timing and SDK version checks.
 */
public class AppTools {

    /**
     * @return whether more than timeout milliseconds have passed since beginTime.
     */
    public static boolean isTimeout(long beginTime, long timeout) {
        return System.currentTimeMillis() - beginTime > timeout;
    }

    /**
     * Throws when the device's SDK version, as its accessory service reports it, is older than
     * minVersion (both as "major.minor.patch_date").
     */
    public static void validateSdkVersion(String minVersion) {
        String deviceVersion = PosAccessoryManager.getDefault().getSdkVersion();
        if (deviceVersion == null || PosUtils.compareVersion(deviceVersion, minVersion) < 0) {
            throw new IllegalStateException("SDK version " + deviceVersion + " is older than " + minVersion);
        }
    }

    /**
     * The same check for devices on Android 5.1 and later, whose SDK line has its own minimum.
     */
    public static void validateSdkVersionL(String minVersion) {
        validateSdkVersion(minVersion);
    }
}

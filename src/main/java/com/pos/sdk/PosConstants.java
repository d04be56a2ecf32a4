package com.pos.sdk;

/**
 * Constants shared by the SDK client classes.
 */
public class PosConstants {

    /** Turns on the debug lines of the SDK client classes. */
    public static final boolean DEBUG = false;

    /** Version of this SDK client, as "major.minor.patch_date". */
    public static final String SDK_VERSION = "2.1.36_20171110";

    /** System property holding the lowest SDK version the application was built against. */
    public static final String PROP_MAIN_SDK_VERSION = "sys.pos.main_sdk_version";
}

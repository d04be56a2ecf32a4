package com.tormerix.utils;

/**
 * Values that the binders hand on to the screens they start.
 */
public class GlobalTransData {

    private static final GlobalTransData instance = new GlobalTransData();

    /** Time in milliseconds that the local scan screen waits for a code; 0 waits until stopped. */
    public long ScanTimeout = 0;

    public static GlobalTransData getInstance() {
        return instance;
    }
}

package com.tormerix.verify;

import android.Manifest;
import android.app.ActivityThread;
import android.content.pm.PackageManager;

/**
 * Checks that the application may use what a job needs before the job starts.
 */
public class DataVerify {

    private static final DataVerify instance = new DataVerify();

    public static DataVerify getInstance() {
        return instance;
    }

    /**
     * Throws unless the application holds the CAMERA permission that the local scan screen needs.
     */
    public void verifyScan() {
        if (ActivityThread.currentApplication().checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Scanning needs the CAMERA permission");
        }
    }
}

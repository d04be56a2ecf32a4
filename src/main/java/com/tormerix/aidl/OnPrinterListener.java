package com.tormerix.aidl;

/**
 * Outcome of a PrintService job.
 */
public interface OnPrinterListener {
    void onStart();

    void onFinish();

    void onError(int code, String msg);
}

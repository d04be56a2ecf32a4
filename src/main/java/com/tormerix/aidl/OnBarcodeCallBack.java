package com.tormerix.aidl;

/**
 * Result of a scan started through ScanBinder: each decoded code, or the end of the scan when its
 * time ran out without one.
 */
public interface OnBarcodeCallBack {

    void onCaptured(String barcode);

    void onTimeout();
}

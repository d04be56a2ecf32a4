package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormerix.aidl.OnBarcodeCallBack;

/**
 * Hands the scan result broadcast (the code in its "barcode" extra; none when the scan timed out)
 * to the caller's callback. It unregisters itself after the first result, or in the uninterrupted
 * form only when the scan ends without a code. ScanBinder registers it with PERMISSION, so only a
 * sender that holds it (this app, or the system) can hand in a result.
 */
public class BarcodeBroadcastReceiver extends BroadcastReceiver {

    public static final String EXTRA_BARCODE = "barcode";
    public static final String PERMISSION = "com.tormerix.permission.BARCODE_RESULT";

    private final OnBarcodeCallBack callBack;
    private final Context context;
    private final boolean uninterrupted;

    public BarcodeBroadcastReceiver(OnBarcodeCallBack callBack, Context context) {
        this(callBack, context, false);
    }

    public BarcodeBroadcastReceiver(OnBarcodeCallBack callBack, Context context, boolean uninterrupted) {
        this.callBack = callBack;
        this.context = context;
        this.uninterrupted = uninterrupted;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String barcode = intent.getStringExtra(EXTRA_BARCODE);
        if (!uninterrupted || barcode == null) {
            context.unregisterReceiver(this);
        }
        if (barcode == null) {
            callBack.onTimeout();
        } else {
            callBack.onCaptured(barcode);
        }
    }
}

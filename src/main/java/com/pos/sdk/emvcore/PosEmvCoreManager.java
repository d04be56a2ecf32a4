package com.pos.sdk.emvcore;

import android.os.RemoteException;
import android.os.ServiceManager;

import com.pos.sdk.PosLog;

/**
 * Client of the terminal's EMV core service.
 */
public class PosEmvCoreManager {

    private static final String TAG = "PosEmvCoreManager";
    private static final PosEmvCoreManager mInstance = new PosEmvCoreManager();

    private PosEmvCoreManager() {
    }

    public static PosEmvCoreManager getDefault() {
        return mInstance;
    }

    private IPosEmvCoreService getService() {
        return IPosEmvCoreService.Stub.asInterface(ServiceManager.getService("com.pos.service.emvcore"));
    }

    /**
     * @return the terminal's EMV parameters, null when the EMV core does not answer.
     */
    public PosEmvParam EmvGetTermPara() {
        try {
            return getService().EmvGetTermPara();
        } catch (RemoteException e) {
            PosLog.e(TAG, "EmvGetTermPara failed", e);
            return null;
        }
    }
}

package com.pos.sdk.servicemanager;

import android.os.RemoteException;
import android.os.ServiceManager;

import com.pos.sdk.PosLog;

/**
 * Facts about the terminal's POS services, from its service manager service.
 */
public class PosServiceManager {

    private static final String TAG = "PosServiceManager";
    private static final PosServiceManager mInstance = new PosServiceManager();

    private PosServiceManager() {
    }

    public static PosServiceManager getDefault() {
        return mInstance;
    }

    private IPosServiceManager getService() {
        return IPosServiceManager.Stub.asInterface(ServiceManager.getService("com.pos.service.servicemanager"));
    }

    /**
     * @return whether the services keep a callback for each of several client listeners; false
     * when the service manager does not answer.
     */
    public boolean isSupportMultiUsersCallback() {
        IPosServiceManager service = getService();
        try {
            return service != null && service.isSupportMultiUsersCallback();
        } catch (RemoteException e) {
            PosLog.e(TAG, "isSupportMultiUsersCallback failed", e);
            return false;
        }
    }

    /**
     * @return how many security processors (SP) the terminal has; 1 when the service manager does
     * not answer.
     */
    public int getNumberOfSp() {
        IPosServiceManager service = getService();
        try {
            return service != null ? service.getNumberOfSp() : 1;
        } catch (RemoteException e) {
            PosLog.e(TAG, "getNumberOfSp failed", e);
            return 1;
        }
    }
}

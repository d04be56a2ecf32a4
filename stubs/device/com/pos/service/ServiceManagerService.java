// Stand-in for the terminal's service manager service "com.pos.service.servicemanager" (firmware of
// a device not to be had here): the facts it reports about the terminal's POS services.
// Host API: the public fields, read on every call.
package com.pos.service;

import com.pos.sdk.servicemanager.IPosServiceManager;

public class ServiceManagerService extends IPosServiceManager.Stub {

    public static final String NAME = "com.pos.service.servicemanager";

    /** The services keep a callback for each client listener (the accessory service does). */
    public boolean multiUsersCallback = true;
    /** Security processors (SP) in the terminal. */
    public int numberOfSp = 1;

    @Override
    public boolean isSupportMultiUsersCallback() {
        return multiUsersCallback;
    }

    @Override
    public int getNumberOfSp() {
        return numberOfSp;
    }
}

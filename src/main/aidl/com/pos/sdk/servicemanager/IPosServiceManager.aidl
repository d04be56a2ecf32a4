package com.pos.sdk.servicemanager;

interface IPosServiceManager {
    boolean isSupportMultiUsersCallback();
    int getNumberOfSp();
}

package com.pos.sdk.accessory;

interface IPosAccessoryListener {
    void onInfo(int what, int extra);
    void onError(int what, int extra);
    void onTransmitRawCmdRet(in byte[] rspData);
}

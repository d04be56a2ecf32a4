package com.pos.sdk.accessory;

import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.accessory.IPosAccessoryListener;

interface IPosAccessoryService {
    void setDateTime(in byte[] timeStr);
    byte[] getDateTime();
    String getSpVersion();
    String getApVersion();
    String getSdkVersion();
    String getVersion(int type);
    void setLed(int color, boolean onOff);
    void setLedFlash(int flags, int ontimeInterval, int offtimeInterval);
    void setBeep(boolean onOff, int times, int millisonDuration);
    void setRFRegister(int slotType, int addr, int data);
    int getRFRegister(in byte[] reqData, out PosByteArray rspData);
    int getAttackedLogs(in byte[] reqData, out PosByteArray rspData);
    int switchI2CInteractive(in byte[] reqData, out PosByteArray rspData);
    int transmitRawCmd(boolean sync, in byte[] reqData, out PosByteArray rspData);
    int getRFRegisterValue(int slotType, int addr);
    int setFactoryFlag(int flag);
    int getFactoryFlag(int flag);
    int clearFactoryFlag(int flag);
    int setRFRegisterRaw(in byte[] data);
    int setRFTempRegisterRaw(in byte[] data);
    int getRFTempRegisterValueRaw(in byte[] data, out PosByteArray rspData);
    int setParameters(in byte[] data, out PosByteArray rspData);
    int setProperty(String key, String value);
    int getSystemInfo(in byte[] reqData, out PosByteArray rspData);
    int setScannerLed(boolean onOff);
    int openCashbox();
    String getSpVersionEx(int spID);
    int setParametersEx(int spID, in byte[] reqData, out PosByteArray rspData);
    int transmitRawCmdEx(int spId, boolean sync, in byte[] reqData, out PosByteArray rspData);
    void registerListener(IPosAccessoryListener listener);
    void unregisterListener(IPosAccessoryListener listener);
}

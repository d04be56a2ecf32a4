package com.pos.sdk.cardreader;

import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.utils.PosByteArray;

interface IPosIccCardReaderImpl {
    int open(in byte[] paramBuf, IBinder cb);
    int detect();
    int reset();
    PosCardReaderInfo getCardReaderInfo();
    void setTransmitApduTimeout(long timeout);
    void setTransmitApduGetRspType(int type);
    int transmitApdu(in byte[] inBuf, out PosByteArray outOprData, out PosByteArray outStatus);
    int close(IBinder cb);
    int setParameters(in byte[] paramBytes);
}

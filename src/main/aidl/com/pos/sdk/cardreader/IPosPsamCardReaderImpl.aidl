package com.pos.sdk.cardreader;

import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.utils.PosByteArray;

interface IPosPsamCardReaderImpl {
    int getNumberOfSlots();
    int open(int slot, in byte[] paramBuf, IBinder cb);
    int detect();
    int reset();
    PosCardReaderInfo getCardReaderInfo();
    void setTransmitApduTimeout(long timeout);
    void setTransmitApduGetRspType(int type);
    int transmitApdu(in byte[] reqApdu, out PosByteArray rspData, out PosByteArray statusWord);
    int close(IBinder cb);
    int switchSlot(int slot, in byte[] paramBuf);
}

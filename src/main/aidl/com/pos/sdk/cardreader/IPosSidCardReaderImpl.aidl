package com.pos.sdk.cardreader;

import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.utils.PosByteArray;

interface IPosSidCardReaderImpl {
    int open(IBinder cb);
    int detect();
    PosCardReaderInfo getCardReaderInfo();
    int transmitCmd(in byte[] reqBuf, out PosByteArray rspData);
    int transmitRawCmd(in byte[] reqBuf, out PosByteArray rspData);
    int removeCard(int detectMode, int channel);
    int close(IBinder cb);
}

package com.pos.sdk.cardreader;

import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.utils.PosByteArray;

interface IPosMemoryCardReaderImpl {
    int open(IBinder cb);
    int detect();
    PosCardReaderInfo getCardReaderInfo();
    int transmitCmd(in byte[] reqBuf, out PosByteArray rspBuf);
    int close(IBinder cb);
}

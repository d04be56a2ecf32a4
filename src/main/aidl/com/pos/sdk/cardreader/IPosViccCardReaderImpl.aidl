package com.pos.sdk.cardreader;

import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.utils.PosByteArray;

interface IPosViccCardReaderImpl {
    int open(IBinder cb);
    int detect();
    PosCardReaderInfo getCardReaderInfo();
    int transmitCmd(int mode, in byte[] reqBuf, out PosByteArray rspBuf);
    int close(IBinder cb);
}

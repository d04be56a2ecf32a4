package com.pos.sdk.cardreader;

import com.pos.sdk.cardreader.PosCardReaderInfo;

interface IPosMagCardReaderImpl {
    int open(int dataType, int ttkidx, int mode, IBinder cb);
    int detect();
    PosCardReaderInfo getCardReaderInfo();
    byte[] getTraceData(int traceIndex);
    int close(IBinder cb);
}

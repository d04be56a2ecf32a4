package com.pos.sdk.cardreader;

import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.utils.PosByteArray;

interface IPosFelicaCardReaderImpl {
    int open(IBinder cb);
    int setParameters(String params);
    String getParameters();
    int detect(in byte[] sysCode, int reqCode, int timeSlot);
    PosCardReaderInfo getCardReaderInfo();
    int requestService(in byte[] idIndex, in List areaCode, out PosByteArray outData);
    int readNoSecure(in byte[] idIndex, in List areaCode, in List blocks, out PosByteArray data);
    int writeNoSecure(in byte[] idIndex, in List areaCode, in List blocks, in List data, out PosByteArray blockCnt);
    int transmitCmd(in byte[] inData, out PosByteArray outData);
    int transmitRawCmd(in byte[] inData, out PosByteArray outData);
    int removeCard();
    int close(IBinder cb);
}

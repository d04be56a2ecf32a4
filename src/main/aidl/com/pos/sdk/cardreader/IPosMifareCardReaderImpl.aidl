package com.pos.sdk.cardreader;

import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.utils.PosByteArray;

interface IPosMifareCardReaderImpl {
    int open(int cardType, IBinder cb);
    int detect();
    int detectEx(String detectMode);
    PosCardReaderInfo getCardReaderInfo();
    int transmitApdu(in byte[] reqBuf, out PosByteArray rspBuf);
    int auth(int keyType, int blkNo, in byte[] keyBuf, in byte[] serialNum);
    int read(int index, int blkNo, int nBytes, out PosByteArray rspBuf);
    int write(int index, int blkNo, in byte[] dataBuf);
    int operate(int opType, int index, int srcBlkNo, int dstBlkNo, in byte[] dataBuf);
    int removeCard(int detectMode, int channel);
    int setCardType(int cardType);
    int close(IBinder cb);
}

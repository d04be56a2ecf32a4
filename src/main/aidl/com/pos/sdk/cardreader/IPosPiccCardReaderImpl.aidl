package com.pos.sdk.cardreader;

import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.utils.PosByteArray;

interface IPosPiccCardReaderImpl {
    int open(IBinder cb);
    int detect(int cardType);
    PosCardReaderInfo getCardReaderInfo();
    int transmitApdu(in byte[] reqApdu, out PosByteArray rspData, out PosByteArray statusWord);
    int transmitCmd(in byte[] reqBuf, out PosByteArray rspBuf);
    int close(IBinder cb);
}

package com.pos.sdk.cardreader;

interface IPosCardReaderService {
    int getSupportTypes();
    IBinder getCardReaderByType(int cardReaderType);
}

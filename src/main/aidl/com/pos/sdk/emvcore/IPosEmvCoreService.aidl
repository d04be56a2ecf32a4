package com.pos.sdk.emvcore;

import com.pos.sdk.emvcore.PosEmvParam;

interface IPosEmvCoreService {
    PosEmvParam EmvGetTermPara();
}

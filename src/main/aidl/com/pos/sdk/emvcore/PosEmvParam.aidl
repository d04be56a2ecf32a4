package com.pos.sdk.emvcore;

parcelable PosEmvParam;

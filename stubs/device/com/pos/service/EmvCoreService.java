// Stand-in for the terminal's EMV core service "com.pos.service.emvcore" (firmware of a device not
// to be had here): holds the terminal's EMV parameters, set up as a terminal leaves its setup
// (attended, online capable, country and currency 643), and hands them out.
// Host API: params, the held parameters, which the host may replace or change.
package com.pos.service;

import com.pos.sdk.emvcore.IPosEmvCoreService;
import com.pos.sdk.emvcore.PosEmvParam;

public class EmvCoreService extends IPosEmvCoreService.Stub {

    public static final String NAME = "com.pos.service.emvcore";

    public PosEmvParam params = new PosEmvParam();

    public EmvCoreService() {
        params.TerminalType = 0x22;
        params.Capability = new byte[]{(byte) 0xE0, (byte) 0xF8, (byte) 0xC8};
        params.ExCapability = new byte[]{0x60, 0x00, (byte) 0xF0, (byte) 0xA0, 0x01};
        params.TermId = "00000001".getBytes();
        params.CountryCode = new byte[]{0x06, 0x43};
        params.MerchId = "000000000000001".getBytes();
        params.MerchCateCode = new byte[]{0x54, 0x11};
        params.MerchName = "MERCHANT\0".getBytes();
        params.TransCurrCode = new byte[]{0x06, 0x43};
        params.TransCurrExp = 2;
        params.ReferCurrCon = 1000;
        params.ReferCurrExp = 2;
    }

    @Override
    public PosEmvParam EmvGetTermPara() {
        return params;
    }
}

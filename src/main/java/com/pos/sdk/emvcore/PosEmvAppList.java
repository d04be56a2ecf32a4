package com.pos.sdk.emvcore;

/**
 * One application (AID) of the terminal with its risk data and limits (amounts in minor units).
 * dDOL and tDOL hold their length in the first byte and the DOL after it.
 */
public class PosEmvAppList {

    public byte[] AID;
    public int AidLen;
    public byte SelFlag;
    public byte[] Version;
    public byte[] dDOL;
    public byte[] tDOL;
    public byte[] TACDefault;
    public byte[] TACDenial;
    public byte[] TACOnline;
    public long Threshold;
    public int TargetPer;
    public int MaxTargetPer;
    public long FloorLimit;
    public long TermLeastTransLimit;
    public long ContactlessTransMoneyLimit;
    public long ContactlessOfflineTransMoneyLimit;
    public long TermDoCvmMoneyLimit;
}

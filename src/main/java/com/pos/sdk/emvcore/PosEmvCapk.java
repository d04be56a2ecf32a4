package com.pos.sdk.emvcore;

/**
 * A certification authority public key: RID, key index, modulus, exponent and checksum.
 */
public class PosEmvCapk {

    public byte[] RID;
    public byte KeyID;
    public byte[] Modul;
    public int ModulLen;
    public byte[] Exponent;
    public int ExponentLen;
    public byte[] CheckSum;
}

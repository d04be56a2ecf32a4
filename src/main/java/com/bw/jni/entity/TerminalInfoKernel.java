/*
 * Carries the terminal, merchant and currency data for the kernel as ten byte arrays. Each setter
 * keeps the caller's array reference without copying it, so later writes to that array show
 * through, and each field is null until set. Only the country code and the merchant location can
 * be read back in this class.
 */
package com.bw.jni.entity;

import java.io.Serializable;

/**
 * Terminal and merchant data handed to the contactless kernel; each field holds the ASCII
 * bytes of its text.
 */
public class TerminalInfoKernel implements Serializable {

    /**
     * No length or content is checked on any of these arrays; an empty array or null is kept as
     * given.
     */
    private byte[] m_TerminalID;
    private byte[] m_TerminalCountryCode;
    private byte[] m_TerminalEntryMode;
    private byte[] m_Merchant_ID;
    private byte[] m_Merchant_Category_Code;
    private byte[] m_Merchant_Location;
    private byte[] m_Trans_Currency_Code;
    /**
     * The exponent fields are byte arrays like the codes, not numbers. Each is set independently
     * of the currency code it goes with.
     */
    private byte[] m_Trans_Currency_Exp;
    private byte[] m_Trans_Ref_Currency_Code;
    private byte[] m_Trans_Ref_Currency_Exp;

    public void setM_TerminalID(byte[] m_TerminalID) {
        this.m_TerminalID = m_TerminalID;
    }

    public byte[] getM_TerminalCountryCode() {
        return m_TerminalCountryCode;
    }

    public void setM_TerminalCountryCode(byte[] m_TerminalCountryCode) {
        this.m_TerminalCountryCode = m_TerminalCountryCode;
    }

    public void setM_TerminalEntryMode(byte[] m_TerminalEntryMode) {
        this.m_TerminalEntryMode = m_TerminalEntryMode;
    }

    public void setM_Merchant_ID(byte[] m_Merchant_ID) {
        this.m_Merchant_ID = m_Merchant_ID;
    }

    public void setM_Merchant_Category_Code(byte[] m_Merchant_Category_Code) {
        this.m_Merchant_Category_Code = m_Merchant_Category_Code;
    }

    public byte[] getM_Merchant_Location() {
        return m_Merchant_Location;
    }

    public void setM_Merchant_Location(byte[] m_Merchant_Location) {
        this.m_Merchant_Location = m_Merchant_Location;
    }

    public void setM_Trans_Currency_Code(byte[] m_Trans_Currency_Code) {
        this.m_Trans_Currency_Code = m_Trans_Currency_Code;
    }

    public void setM_Trans_Currency_Exp(byte[] m_Trans_Currency_Exp) {
        this.m_Trans_Currency_Exp = m_Trans_Currency_Exp;
    }

    public void setM_Trans_Ref_Currency_Code(byte[] m_Trans_Ref_Currency_Code) {
        this.m_Trans_Ref_Currency_Code = m_Trans_Ref_Currency_Code;
    }

    public void setM_Trans_Ref_Currency_Exp(byte[] m_Trans_Ref_Currency_Exp) {
        this.m_Trans_Ref_Currency_Exp = m_Trans_Ref_Currency_Exp;
    }
}

/*
 * Holds one certification authority public key as five strings fixed by the constructor, so an
 * instance never changes. CapkListKernel.updata treats two keys as the same when both their RID
 * and their index match by equals.
 */
package com.bw.jni.entity;

import java.io.Serializable;

/**
 * A certification authority public key, each part as upper-case hex text.
 */
public class CapkKernel implements Serializable {

    private final String m_RID;
    private final String m_Index;
    private final String m_Modul;
    private final String m_Exponent;
    private final String m_CheckSum;

    public CapkKernel(String rid, String index, String modul, String exponent, String checkSum) {
        m_RID = rid;
        m_Index = index;
        m_Modul = modul;
        m_Exponent = exponent;
        m_CheckSum = checkSum;
    }

    public String getM_RID() {
        return m_RID;
    }

    public String getM_Index() {
        return m_Index;
    }

    public String getM_Modul() {
        return m_Modul;
    }
}

/*
 * Holds terminal settings in a mutable object. Each setter stores the caller's array reference
 * without copying it, so later writes to that array show through. Every field stays null, or false
 * for the flag, until it is set.
 */
package com.bw.jni.entity;

import java.io.Serializable;

/**
 * Terminal configuration handed to the contactless kernel.
 */
public class ConfigKernel implements Serializable {

    private byte[] m_TerminalType;
    private byte[] m_TerminalCapabilities;
    private byte[] m_AddtionalTerminalCapabilities;
    /**
     * Defaults to false, so a new config never forces online unless setM_ForcedOnline(true) is
     * called.
     */
    private boolean m_ForcedOnline;

    public void setM_TerminalType(byte[] m_TerminalType) {
        this.m_TerminalType = m_TerminalType;
    }

    public byte[] getM_TerminalCapabilities() {
        return m_TerminalCapabilities;
    }

    public void setM_TerminalCapabilities(byte[] m_TerminalCapabilities) {
        this.m_TerminalCapabilities = m_TerminalCapabilities;
    }

    public void setM_AddtionalTerminalCapabilities(byte[] m_AddtionalTerminalCapabilities) {
        this.m_AddtionalTerminalCapabilities = m_AddtionalTerminalCapabilities;
    }

    public boolean isM_ForcedOnline() {
        return m_ForcedOnline;
    }

    public void setM_ForcedOnline(boolean m_ForcedOnline) {
        this.m_ForcedOnline = m_ForcedOnline;
    }
}

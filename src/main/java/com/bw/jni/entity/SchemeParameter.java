/*
 * Base of the Discover, Mir, QuickPass and Visa parameter classes, which inherit its four flags;
 * MastrtParameter does not extend it. Every flag starts false. Only the online PIN and signature
 * flags can be read back here.
 */
package com.bw.jni.entity;

import java.io.Serializable;

/**
 * Contactless kernel parameters that every scheme but Mastercard has.
 */
public class SchemeParameter implements Serializable {

    /**
     * Plain booleans, so each is false until its setter runs.
     */
    private boolean m_Offline_Only;
    private boolean m_Support_ExceptionFile;
    private boolean m_Support_Online_PIN;
    private boolean m_Support_Signature;

    public void setM_Offline_Only(boolean m_Offline_Only) {
        this.m_Offline_Only = m_Offline_Only;
    }

    public void setM_Support_ExceptionFile(boolean m_Support_ExceptionFile) {
        this.m_Support_ExceptionFile = m_Support_ExceptionFile;
    }

    public boolean isM_Support_Online_PIN() {
        return m_Support_Online_PIN;
    }

    public void setM_Support_Online_PIN(boolean m_Support_Online_PIN) {
        this.m_Support_Online_PIN = m_Support_Online_PIN;
    }

    public boolean isM_Support_Signature() {
        return m_Support_Signature;
    }

    public void setM_Support_Signature(boolean m_Support_Signature) {
        this.m_Support_Signature = m_Support_Signature;
    }
}

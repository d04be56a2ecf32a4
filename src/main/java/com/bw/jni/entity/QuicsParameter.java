/*
 * Adds QuickPass-specific switches to the shared SchemeParameter flags and owns one default risk
 * object. The switches start false and have setters only. The risk object is reached through its
 * getter and setter.
 */
package com.bw.jni.entity;

/**
 * Contactless kernel parameters of the QuickPass (qPBOC) scheme.
 */
public class QuicsParameter extends SchemeParameter {

    private boolean m_Support_PBOC;
    private boolean m_Support_Contactless;
    private boolean m_Support_Online_ODA;
    private boolean m_Support_SM;
    private boolean m_Support_CDCVM;
    private boolean m_Support_QPBOC;
    private boolean m_Support_Status_Check;
    /**
     * Created with the instance, so getM_RiskParam_Default returns an object before any setter
     * call. Edits made through the returned object change this parameter set, and setting null
     * makes the getter return null.
     */
    private QvsdcRiskParam m_RiskParam_Default = new QvsdcRiskParam();

    public void setM_Support_PBOC(boolean m_Support_PBOC) {
        this.m_Support_PBOC = m_Support_PBOC;
    }

    public void setM_Support_Contactless(boolean m_Support_Contactless) {
        this.m_Support_Contactless = m_Support_Contactless;
    }

    public void setM_Support_Online_ODA(boolean m_Support_Online_ODA) {
        this.m_Support_Online_ODA = m_Support_Online_ODA;
    }

    public void setM_Support_SM(boolean m_Support_SM) {
        this.m_Support_SM = m_Support_SM;
    }

    public void setM_Support_CDCVM(boolean m_Support_CDCVM) {
        this.m_Support_CDCVM = m_Support_CDCVM;
    }

    public void setM_Support_QPBOC(boolean m_Support_QPBOC) {
        this.m_Support_QPBOC = m_Support_QPBOC;
    }

    public void setM_Support_Status_Check(boolean m_Support_Status_Check) {
        this.m_Support_Status_Check = m_Support_Status_Check;
    }

    public QvsdcRiskParam getM_RiskParam_Default() {
        return m_RiskParam_Default;
    }

    public void setM_RiskParam_Default(QvsdcRiskParam m_RiskParam_Default) {
        this.m_RiskParam_Default = m_RiskParam_Default;
    }
}

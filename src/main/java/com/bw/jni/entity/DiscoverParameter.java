/*
 * Adds Discover-only switches to the shared SchemeParameter flags and keeps one default
 * risk-parameter object. The switches start false and can only be set. The risk object is read and
 * replaced through its getter and setter.
 */
package com.bw.jni.entity;

/**
 * Contactless kernel parameters of the Discover scheme.
 */
public class DiscoverParameter extends SchemeParameter {

    private boolean m_Support_Contact;
    private boolean m_Support_Emv_Mode;
    private boolean m_Support_IssuerScriptUpdate;
    private boolean m_Support_Magstripe_Mode;
    private boolean m_Support_CDCVM;
    private boolean m_Support_Status_Check;
    private boolean m_Support_Alternative_Interface;
    private boolean m_Supported_DCVV;
    /**
     * Created with the instance, so the getter returns a usable object before any setter call. The
     * getter hands out this same object, so edits made through it change this parameter set.
     */
    private QvsdcRiskParam m_RiskParam_Default = new QvsdcRiskParam();

    public void setM_Support_Contact(boolean m_Support_Contact) {
        this.m_Support_Contact = m_Support_Contact;
    }

    public void setM_Support_Emv_Mode(boolean m_Support_Emv_Mode) {
        this.m_Support_Emv_Mode = m_Support_Emv_Mode;
    }

    public void setM_Support_IssuerScriptUpdate(boolean m_Support_IssuerScriptUpdate) {
        this.m_Support_IssuerScriptUpdate = m_Support_IssuerScriptUpdate;
    }

    public void setM_Support_Magstripe_Mode(boolean m_Support_Magstripe_Mode) {
        this.m_Support_Magstripe_Mode = m_Support_Magstripe_Mode;
    }

    public void setM_Support_CDCVM(boolean m_Support_CDCVM) {
        this.m_Support_CDCVM = m_Support_CDCVM;
    }

    public void setM_Support_Status_Check(boolean m_Support_Status_Check) {
        this.m_Support_Status_Check = m_Support_Status_Check;
    }

    public void setM_Support_Alternative_Interface(boolean m_Support_Alternative_Interface) {
        this.m_Support_Alternative_Interface = m_Support_Alternative_Interface;
    }

    public void setM_Supported_DCVV(boolean m_Supported_DCVV) {
        this.m_Supported_DCVV = m_Supported_DCVV;
    }

    public QvsdcRiskParam getM_RiskParam_Default() {
        return m_RiskParam_Default;
    }

    /**
     * Stores the reference as given; passing null makes getM_RiskParam_Default return null
     * afterwards.
     */
    public void setM_RiskParam_Default(QvsdcRiskParam m_RiskParam_Default) {
        this.m_RiskParam_Default = m_RiskParam_Default;
    }
}

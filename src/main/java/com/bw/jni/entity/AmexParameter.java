/*
 * Holds the American Express kernel's parameters: ten switches, each false until set, and a
 * default risk parameter set whose limits PiccParamExample prints. It is passed to LoadParam's
 * save, which takes a Serializable, so it is stored and restored by Java serialization together
 * with its risk object.
 */
package com.bw.jni.entity;

/**
 * Contactless kernel parameters of the American Express scheme.
 */
public class AmexParameter extends SchemeParameter {

    private boolean m_Online_Only;
    private boolean m_Support_Contactless;
    private boolean m_Support_DRL;
    private boolean m_Support_Emv_Mode;
    private boolean m_Support_Magstripe_Mode;
    private boolean m_Support_Mobile_Cvm;
    private boolean m_Support_Express;
    private boolean m_Support_Delayed_Authorisations;
    private boolean m_Support_Alternative_Interface;
    private boolean m_Support_Status_Check;
    /**
     * Starts as a new QvsdcRiskParam, so the getter returns an object before any set, including on
     * the defaults LoadParam hands out.
     */
    private QvsdcRiskParam m_RiskParam_Default = new QvsdcRiskParam();

    public void setM_Online_Only(boolean m_Online_Only) {
        this.m_Online_Only = m_Online_Only;
    }

    public void setM_Support_Contactless(boolean m_Support_Contactless) {
        this.m_Support_Contactless = m_Support_Contactless;
    }

    public void setM_Support_DRL(boolean m_Support_DRL) {
        this.m_Support_DRL = m_Support_DRL;
    }

    public void setM_Support_Emv_Mode(boolean m_Support_Emv_Mode) {
        this.m_Support_Emv_Mode = m_Support_Emv_Mode;
    }

    public void setM_Support_Magstripe_Mode(boolean m_Support_Magstripe_Mode) {
        this.m_Support_Magstripe_Mode = m_Support_Magstripe_Mode;
    }

    public void setM_Support_Mobile_Cvm(boolean m_Support_Mobile_Cvm) {
        this.m_Support_Mobile_Cvm = m_Support_Mobile_Cvm;
    }

    public void setM_Support_Express(boolean m_Support_Express) {
        this.m_Support_Express = m_Support_Express;
    }

    public void setM_Support_Delayed_Authorisations(boolean m_Support_Delayed_Authorisations) {
        this.m_Support_Delayed_Authorisations = m_Support_Delayed_Authorisations;
    }

    public void setM_Support_Alternative_Interface(boolean m_Support_Alternative_Interface) {
        this.m_Support_Alternative_Interface = m_Support_Alternative_Interface;
    }

    public void setM_Support_Status_Check(boolean m_Support_Status_Check) {
        this.m_Support_Status_Check = m_Support_Status_Check;
    }

    /**
     * Returns the held object itself; changing its limits changes this parameter set, and the
     * change persists only after SaveAmexParam.
     */
    public QvsdcRiskParam getM_RiskParam_Default() {
        return m_RiskParam_Default;
    }

    /**
     * Null is accepted as given, and the getter then returns null.
     */
    public void setM_RiskParam_Default(QvsdcRiskParam m_RiskParam_Default) {
        this.m_RiskParam_Default = m_RiskParam_Default;
    }
}

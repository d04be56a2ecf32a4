/*
 * Holds the Visa kernel settings on top of SchemeParameter: thirteen switches, all starting false
 * and settable only, plus two risk objects, one default and one for purchase. Each risk object is
 * its own instance, so the two getters return distinct objects and editing one leaves the other
 * unchanged.
 */
package com.bw.jni.entity;

/**
 * Contactless kernel parameters of the Visa (qVSDC) scheme.
 */
public class QvsdcParameter extends SchemeParameter {

    private boolean m_Online_Only;
    private boolean m_Support_Contact;
    private boolean m_Support_DRL;
    private boolean m_Support_IssuerScriptUpdate;
    private boolean m_Support_Online_ODA;
    private boolean m_Support_CDCVM;
    private boolean m_Support_QVSDC;
    private boolean m_Support_CASH;
    private boolean m_Support_CASHBACK;
    private boolean m_Support_REFUND;
    private boolean m_Support_MSD;
    private boolean m_Support_SDA;
    private boolean m_Support_FDDA;
    /**
     * No setter exists for this field, so the reference is fixed from construction. The default
     * risk values can only be changed by editing the object the getter returns.
     */
    private QvsdcRiskParam m_RiskParam_Default = new QvsdcRiskParam();
    /**
     * Starts as a separate new object, not the default one. setM_RiskParam_Purchase replaces it;
     * passing the default object would make both getters return the same instance.
     */
    private QvsdcRiskParam m_RiskParam_Purchase = new QvsdcRiskParam();

    public void setM_Online_Only(boolean m_Online_Only) {
        this.m_Online_Only = m_Online_Only;
    }

    public void setM_Support_Contact(boolean m_Support_Contact) {
        this.m_Support_Contact = m_Support_Contact;
    }

    public void setM_Support_DRL(boolean m_Support_DRL) {
        this.m_Support_DRL = m_Support_DRL;
    }

    public void setM_Support_IssuerScriptUpdate(boolean m_Support_IssuerScriptUpdate) {
        this.m_Support_IssuerScriptUpdate = m_Support_IssuerScriptUpdate;
    }

    public void setM_Support_Online_ODA(boolean m_Support_Online_ODA) {
        this.m_Support_Online_ODA = m_Support_Online_ODA;
    }

    public void setM_Support_CDCVM(boolean m_Support_CDCVM) {
        this.m_Support_CDCVM = m_Support_CDCVM;
    }

    public void setM_Support_QVSDC(boolean m_Support_QVSDC) {
        this.m_Support_QVSDC = m_Support_QVSDC;
    }

    public void setM_Support_CASH(boolean m_Support_CASH) {
        this.m_Support_CASH = m_Support_CASH;
    }

    public void setM_Support_CASHBACK(boolean m_Support_CASHBACK) {
        this.m_Support_CASHBACK = m_Support_CASHBACK;
    }

    public void setM_Support_REFUND(boolean m_Support_REFUND) {
        this.m_Support_REFUND = m_Support_REFUND;
    }

    public void setM_Support_MSD(boolean m_Support_MSD) {
        this.m_Support_MSD = m_Support_MSD;
    }

    public void setM_Support_SDA(boolean m_Support_SDA) {
        this.m_Support_SDA = m_Support_SDA;
    }

    public void setM_Support_FDDA(boolean m_Support_FDDA) {
        this.m_Support_FDDA = m_Support_FDDA;
    }

    public QvsdcRiskParam getM_RiskParam_Default() {
        return m_RiskParam_Default;
    }

    public QvsdcRiskParam getM_RiskParam_Purchase() {
        return m_RiskParam_Purchase;
    }

    /**
     * Null is stored as given, after which getM_RiskParam_Purchase returns null.
     */
    public void setM_RiskParam_Purchase(QvsdcRiskParam m_RiskParam_Purchase) {
        this.m_RiskParam_Purchase = m_RiskParam_Purchase;
    }
}

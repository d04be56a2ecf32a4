/*
 * Holds the Mir kernel settings on top of SchemeParameter. Unlike the Discover, QuickPass and Visa
 * classes, it keeps its risk values as its own fields instead of in a QvsdcRiskParam object. The
 * CFL check flag, the floor-limit flag and the contactless limits are therefore set on this object
 * directly. Booleans start false, numbers start at 0 and the byte array starts null.
 */
package com.bw.jni.entity;

/**
 * Contactless kernel parameters of the Mir scheme.
 */
public class MirParameter extends SchemeParameter {

    private boolean m_Support_Contactless;
    private boolean m_Support_CDCVM;
    private boolean m_Unable_Online;
    private boolean m_Delayed_Authorization;
    private boolean m_ActiveCFLCheck;
    private boolean m_ActiveCVMCheck;
    /**
     * Stored apart from m_ContactlessFloorLimit: setting the amount does not set this flag, and
     * setting the flag does not change the amount.
     */
    private boolean m_ContactlessFloorLimitExist;
    /**
     * These amounts accept any long, including negatives, with no check or ordering between them.
     * m_FloorLimit and m_ContactlessFloorLimit are independent fields.
     */
    private long m_ContactlessCVMLimit;
    private long m_ContactlessFloorLimit;
    private long m_ContactlessTransLimit_NoCvm;
    private long m_FloorLimit;
    /**
     * An int, unlike the long limits above, so values beyond Integer.MAX_VALUE cannot be held.
     */
    private int m_TransactionRecoveryLimit;
    /**
     * The setter keeps the caller's array reference without copying it, so later writes to that
     * array are seen here.
     */
    private byte[] m_DataExchange;

    public void setM_Support_Contactless(boolean m_Support_Contactless) {
        this.m_Support_Contactless = m_Support_Contactless;
    }

    public void setM_Support_CDCVM(boolean m_Support_CDCVM) {
        this.m_Support_CDCVM = m_Support_CDCVM;
    }

    public void setM_Unable_Online(boolean m_Unable_Online) {
        this.m_Unable_Online = m_Unable_Online;
    }

    public void setM_Delayed_Authorization(boolean m_Delayed_Authorization) {
        this.m_Delayed_Authorization = m_Delayed_Authorization;
    }

    public boolean isM_ActiveCFLCheck() {
        return m_ActiveCFLCheck;
    }

    public void setM_ActiveCFLCheck(boolean m_ActiveCFLCheck) {
        this.m_ActiveCFLCheck = m_ActiveCFLCheck;
    }

    public void setM_ActiveCVMCheck(boolean m_ActiveCVMCheck) {
        this.m_ActiveCVMCheck = m_ActiveCVMCheck;
    }

    public boolean isM_ContactlessFloorLimitExist() {
        return m_ContactlessFloorLimitExist;
    }

    public void setM_ContactlessFloorLimitExist(boolean m_ContactlessFloorLimitExist) {
        this.m_ContactlessFloorLimitExist = m_ContactlessFloorLimitExist;
    }

    public long getM_ContactlessCVMLimit() {
        return m_ContactlessCVMLimit;
    }

    public void setM_ContactlessCVMLimit(long m_ContactlessCVMLimit) {
        this.m_ContactlessCVMLimit = m_ContactlessCVMLimit;
    }

    public long getM_ContactlessFloorLimit() {
        return m_ContactlessFloorLimit;
    }

    public void setM_ContactlessFloorLimit(long m_ContactlessFloorLimit) {
        this.m_ContactlessFloorLimit = m_ContactlessFloorLimit;
    }

    public long getM_ContactlessTransLimit_NoCvm() {
        return m_ContactlessTransLimit_NoCvm;
    }

    public void setM_ContactlessTransLimit_NoCvm(long m_ContactlessTransLimit_NoCvm) {
        this.m_ContactlessTransLimit_NoCvm = m_ContactlessTransLimit_NoCvm;
    }

    public void setM_FloorLimit(long m_FloorLimit) {
        this.m_FloorLimit = m_FloorLimit;
    }

    public void setM_TransactionRecoveryLimit(int m_TransactionRecoveryLimit) {
        this.m_TransactionRecoveryLimit = m_TransactionRecoveryLimit;
    }

    public void setM_DataExchange(byte[] m_DataExchange) {
        this.m_DataExchange = m_DataExchange;
    }
}

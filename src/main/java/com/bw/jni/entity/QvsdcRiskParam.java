/*
 * Holds the risk limits and checks for one transaction type; the Discover, QuickPass and Visa
 * parameter classes use it as their risk objects. A new instance has both flags false and every
 * amount at 0. Setters accept any value without checks.
 */
package com.bw.jni.entity;

import java.io.Serializable;

/**
 * Contactless risk parameters of one transaction type (amounts in minor units).
 */
public class QvsdcRiskParam implements Serializable {

    /**
     * The two flags are stored apart from the amounts: setting an amount does not turn on
     * m_ContactlessFloorLimitExist or m_ActiveCFLCheck.
     */
    private boolean m_ActiveCFLCheck;
    private boolean m_ContactlessFloorLimitExist;
    private long m_ContactlessCVMLimit;
    private long m_ContactlessFloorLimit;
    private long m_ContactlessTransLimit;
    /**
     * m_FloorLimit is a separate field from m_ContactlessFloorLimit; setting one leaves the other
     * as it was.
     */
    private long m_FloorLimit;

    public boolean isM_ActiveCFLCheck() {
        return m_ActiveCFLCheck;
    }

    public void setM_ActiveCFLCheck(boolean m_ActiveCFLCheck) {
        this.m_ActiveCFLCheck = m_ActiveCFLCheck;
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

    public long getM_ContactlessTransLimit() {
        return m_ContactlessTransLimit;
    }

    public void setM_ContactlessTransLimit(long m_ContactlessTransLimit) {
        this.m_ContactlessTransLimit = m_ContactlessTransLimit;
    }

    public void setM_FloorLimit(long m_FloorLimit) {
        this.m_FloorLimit = m_FloorLimit;
    }
}

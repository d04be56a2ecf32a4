/*
 * Serializable holder of one AID's settings: the AID and version bytes, default DDOL and TDOL,
 * three TAC arrays, a threshold and target percentages, and the floor, EC and contactless limits.
 * It only stores values. Setters keep the array reference they are given and getters return that
 * same array, so changing an array after setting it, or one obtained from a getter, changes this
 * entry too. No serialVersionUID is declared, so adding or changing fields changes the serialized
 * form, and LoadParam then treats an older saved AID list as unreadable and returns defaults.
 */
package com.bw.jni.entity;

import java.io.Serializable;

/**
 * One application (AID) of the contactless kernel with its risk data and limits.
 */
public class AidKernel implements Serializable {

    /**
     * AidListKernel.updata finds an entry by comparing this array's contents with Arrays.equals,
     * so entries with equal bytes count as the same AID, and a null AID matches only another null.
     */
    private byte[] m_pAID;
    private byte[] m_pAppVer;
    private boolean m_PartMach;
    private byte[] m_Default_DDOL;
    private byte[] m_Default_TDOL;
    private byte[] m_TAC_Default;
    private byte[] m_TAC_Denial;
    private byte[] m_TAC_Online;
    private long m_TresholdValue;
    /**
     * Stored as given; no 0 to 100 check is made here or on the maximum percentage.
     */
    private int m_TargetPercentage;
    private int m_MaxTargetPercentage;
    /**
     * All amounts are longs with no range check, and no order among the floor, CVM and maximum
     * limits is enforced here.
     */
    private long m_TerminalFloorLimit;
    private long m_EC_Trans_Limit;
    private long m_ContactlessMaxTransAmount;
    private long m_ContactlessFloorLimit;
    private long m_ContactlessCVMAmount;

    public byte[] getM_pAID() {
        return m_pAID;
    }

    public void setM_pAID(byte[] m_pAID) {
        this.m_pAID = m_pAID;
    }

    public void setM_pAppVer(byte[] m_pAppVer) {
        this.m_pAppVer = m_pAppVer;
    }

    public void setM_PartMach(boolean m_PartMach) {
        this.m_PartMach = m_PartMach;
    }

    public byte[] getM_Default_DDOL() {
        return m_Default_DDOL;
    }

    public void setM_Default_DDOL(byte[] m_Default_DDOL) {
        this.m_Default_DDOL = m_Default_DDOL;
    }

    public byte[] getM_Default_TDOL() {
        return m_Default_TDOL;
    }

    public void setM_Default_TDOL(byte[] m_Default_TDOL) {
        this.m_Default_TDOL = m_Default_TDOL;
    }

    public void setM_TAC_Default(byte[] m_TAC_Default) {
        this.m_TAC_Default = m_TAC_Default;
    }

    public void setM_TAC_Denial(byte[] m_TAC_Denial) {
        this.m_TAC_Denial = m_TAC_Denial;
    }

    public void setM_TAC_Online(byte[] m_TAC_Online) {
        this.m_TAC_Online = m_TAC_Online;
    }

    public void setM_TresholdValue(long m_TresholdValue) {
        this.m_TresholdValue = m_TresholdValue;
    }

    public void setM_TargetPercentage(int m_TargetPercentage) {
        this.m_TargetPercentage = m_TargetPercentage;
    }

    public void setM_MaxTargetPercentage(int m_MaxTargetPercentage) {
        this.m_MaxTargetPercentage = m_MaxTargetPercentage;
    }

    public long getM_TerminalFloorLimit() {
        return m_TerminalFloorLimit;
    }

    public void setM_TerminalFloorLimit(long m_TerminalFloorLimit) {
        this.m_TerminalFloorLimit = m_TerminalFloorLimit;
    }

    public void setM_EC_Trans_Limit(long m_EC_Trans_Limit) {
        this.m_EC_Trans_Limit = m_EC_Trans_Limit;
    }

    public long getM_ContactlessMaxTransAmount() {
        return m_ContactlessMaxTransAmount;
    }

    public void setM_ContactlessMaxTransAmount(long m_ContactlessMaxTransAmount) {
        this.m_ContactlessMaxTransAmount = m_ContactlessMaxTransAmount;
    }

    public long getM_ContactlessFloorLimit() {
        return m_ContactlessFloorLimit;
    }

    public void setM_ContactlessFloorLimit(long m_ContactlessFloorLimit) {
        this.m_ContactlessFloorLimit = m_ContactlessFloorLimit;
    }

    public long getM_ContactlessCVMAmount() {
        return m_ContactlessCVMAmount;
    }

    public void setM_ContactlessCVMAmount(long m_ContactlessCVMAmount) {
        this.m_ContactlessCVMAmount = m_ContactlessCVMAmount;
    }
}

/*
 * Groups the Mastercard kernel settings: byte-array capability and configuration fields, and four
 * long amount limits. Unlike the other scheme classes it does not extend SchemeParameter, so it
 * has no offline, exception-file, online PIN or signature flags. Setters keep the caller's
 * references and getters return them, with no copying or checks.
 */
package com.bw.jni.entity;

import java.io.Serializable;

/**
 * Contactless kernel parameters of the Mastercard scheme.
 */
public class MastrtParameter implements Serializable {

    /**
     * The seven arrays stay null until their setters run, so code reading them through getters has
     * to allow for null.
     */
    private byte[] m_CardDataInputCap;
    private byte[] m_SecurityCap;
    private byte[] m_CvmCapCvmReq;
    private byte[] m_CvmCapNoCvmReq;
    /**
     * Kept apart from m_CvmCapCvmReq and m_CvmCapNoCvmReq; setting either pair leaves the other
     * pair as it was.
     */
    private byte[] m_MS_CvmCapCvmReq;
    private byte[] m_MS_CvmCapNoCvmReq;
    private byte[] m_KernelConfig;
    /**
     * The four limits default to 0 and accept any long, including negatives. Nothing here compares
     * them with one another.
     */
    private long m_ContactlessFloorLimit;
    private long m_ContactlessCVMLimit;
    private long m_ContactlessTransLimitNoODCvm;
    private long m_ContactlessTransLimitOdCvm;

    public void setM_CardDataInputCap(byte[] m_CardDataInputCap) {
        this.m_CardDataInputCap = m_CardDataInputCap;
    }

    public void setM_SecurityCap(byte[] m_SecurityCap) {
        this.m_SecurityCap = m_SecurityCap;
    }

    public byte[] getM_CvmCapCvmReq() {
        return m_CvmCapCvmReq;
    }

    public void setM_CvmCapCvmReq(byte[] m_CvmCapCvmReq) {
        this.m_CvmCapCvmReq = m_CvmCapCvmReq;
    }

    public void setM_CvmCapNoCvmReq(byte[] m_CvmCapNoCvmReq) {
        this.m_CvmCapNoCvmReq = m_CvmCapNoCvmReq;
    }

    public byte[] getM_MS_CvmCapCvmReq() {
        return m_MS_CvmCapCvmReq;
    }

    public void setM_MS_CvmCapCvmReq(byte[] m_MS_CvmCapCvmReq) {
        this.m_MS_CvmCapCvmReq = m_MS_CvmCapCvmReq;
    }

    public void setM_MS_CvmCapNoCvmReq(byte[] m_MS_CvmCapNoCvmReq) {
        this.m_MS_CvmCapNoCvmReq = m_MS_CvmCapNoCvmReq;
    }

    public byte[] getM_KernelConfig() {
        return m_KernelConfig;
    }

    public void setM_KernelConfig(byte[] m_KernelConfig) {
        this.m_KernelConfig = m_KernelConfig;
    }

    public long getM_ContactlessFloorLimit() {
        return m_ContactlessFloorLimit;
    }

    public void setM_ContactlessFloorLimit(long m_ContactlessFloorLimit) {
        this.m_ContactlessFloorLimit = m_ContactlessFloorLimit;
    }

    public long getM_ContactlessCVMLimit() {
        return m_ContactlessCVMLimit;
    }

    public void setM_ContactlessCVMLimit(long m_ContactlessCVMLimit) {
        this.m_ContactlessCVMLimit = m_ContactlessCVMLimit;
    }

    public long getM_ContactlessTransLimitNoODCvm() {
        return m_ContactlessTransLimitNoODCvm;
    }

    public void setM_ContactlessTransLimitNoODCvm(long m_ContactlessTransLimitNoODCvm) {
        this.m_ContactlessTransLimitNoODCvm = m_ContactlessTransLimitNoODCvm;
    }

    public void setM_ContactlessTransLimitOdCvm(long m_ContactlessTransLimitOdCvm) {
        this.m_ContactlessTransLimitOdCvm = m_ContactlessTransLimitOdCvm;
    }
}

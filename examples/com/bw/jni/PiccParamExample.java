/*
 * Feeds terminal settings, an AID list and a CAPK list built from system properties into the
 * PiccParam singleton, then reads the kernel parameters back through a new LoadParam and prints
 * each scheme's limits and the CVM settings. The calls run in a fixed order: terminal parameters,
 * AIDs, CAPKs, then PiccConfigUpdate, and only after that is the store read. LoadParam returns a
 * fresh default object for any kind never saved, so a scheme with nothing stored prints its
 * class's defaults.
 */
package com.bw.jni;

import com.bw.jni.entity.CapkKernel;
import com.bw.jni.entity.MastrtParameter;
import com.bw.jni.entity.MirParameter;
import com.bw.jni.entity.QvsdcRiskParam;
import com.bw.jni.util.BCDHelper;
import com.bw.jni.util.tlv.HexUtil;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.service.TerminalServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads terminal parameters, AIDs and CAPKs into PiccParam and prints the scheme limits and CVM
 * settings. Input: -Dcapability=E0F8C8 (terminal capabilities), -DforceOnline=false,
 * -Daids=AID:cvmLimit:floorLimit:transLimit,... and -Dcapks=RID:index:modulus:exponent,...
 */
@RunWith(RobolectricTestRunner.class)
public class PiccParamExample {

    @Test
    public void load() {
        TerminalServices.install();
        PiccParam picc = PiccParam.getInstance();

        // Starts from the terminal parameters the EMV core reports and overrides only Capability,
        // so every other field reaches PiccEmvParamHandle as reported.
        PosEmvParam term = PosEmvCoreManager.getDefault().EmvGetTermPara();
        term.Capability = BCDHelper.StrToBCD(System.getProperty("capability", "E0F8C8"));
        // Boolean.getBoolean gives true only when the forceOnline property exists and equals
        // "true" ignoring case; an unset property or any other text gives false. The stored
        // ConfigKernel's forced-online flag is printed at the end.
        picc.setM_Force_Online(Boolean.getBoolean("forceOnline"));
        picc.PiccEmvParamHandle(term);

        List<PosEmvAppList> aids = new ArrayList<>();
        // Each comma-separated entry has four colon-separated fields: AID hex, CVM limit, offline
        // floor limit and transaction limit; the default gives CVM limit 5000, floor 2000 and
        // transaction limit 10000. An entry with fewer than four fields throws
        // ArrayIndexOutOfBoundsException, and a non-numeric limit throws NumberFormatException.
        for (String s : System.getProperty("aids", "A0000000031010:5000:2000:10000").split(",")) {
            String[] f = s.split(":");
            PosEmvAppList aid = new PosEmvAppList();
            aid.AID = BCDHelper.StrToBCD(f[0]);
            // AidLen is taken from the converted array, so it always matches the AID's byte count.
            aid.AidLen = aid.AID.length;
            aid.dDOL = new byte[]{0};
            aid.tDOL = new byte[]{0};
            aid.TermDoCvmMoneyLimit = Long.parseLong(f[1]);
            aid.ContactlessOfflineTransMoneyLimit = Long.parseLong(f[2]);
            aid.ContactlessTransMoneyLimit = Long.parseLong(f[3]);
            aids.add(aid);
        }
        picc.PiccAidList(aids);

        List<PosEmvCapk> capks = new ArrayList<>();
        // Entries are RID:index:modulus:exponent in hex, split the same way as the AID entries
        // above.
        for (String s : System.getProperty("capks", "A000000003:92:C0FFEE:03").split(",")) {
            String[] f = s.split(":");
            PosEmvCapk capk = new PosEmvCapk();
            capk.RID = BCDHelper.StrToBCD(f[0]);
            // Only the first byte of the converted index is kept as KeyID.
            capk.KeyID = BCDHelper.StrToBCD(f[1])[0];
            capk.Modul = BCDHelper.StrToBCD(f[2]);
            capk.ModulLen = capk.Modul.length;
            capk.Exponent = BCDHelper.StrToBCD(f[3]);
            capk.ExponentLen = capk.Exponent.length;
            capk.CheckSum = new byte[20];
            capks.add(capk);
        }
        picc.PiccCapkList(capks);
        // Called last, after the parameters, AIDs and CAPKs have been handed over, and before
        // anything is read from the store.
        picc.PiccConfigUpdate();

        // A fresh LoadParam holds no state: every getter reads that kind's file again, or returns
        // new defaults when the file is missing or unreadable.
        LoadParam stored = new LoadParam();
        print("Visa", stored.getQvsdcParameter().getM_RiskParam_Purchase());
        print("Amex", stored.getAmexParameter().getM_RiskParam_Default());
        print("Discover", stored.getDiscoverParameter().getM_RiskParam_Default());
        print("QuickPass", stored.getQuicsParameter().getM_RiskParam_Default());
        MastrtParameter mc = stored.getMastrtParameter();
        System.out.println("Mastercard: CVM limit " + mc.getM_ContactlessCVMLimit() + ", floor limit "
                + mc.getM_ContactlessFloorLimit() + ", transaction limit " + mc.getM_ContactlessTransLimitNoODCvm()
                + ", CVM capability " + HexUtil.toHexString(mc.getM_CvmCapCvmReq())
                + ", magstripe CVM capability " + HexUtil.toHexString(mc.getM_MS_CvmCapCvmReq()));
        MirParameter mir = stored.getMirParameter();
        System.out.println("Mir: CVM limit " + mir.getM_ContactlessCVMLimit() + ", floor limit "
                + mir.getM_ContactlessFloorLimit() + ", transaction limit " + mir.getM_ContactlessTransLimit_NoCvm()
                + ", floor limit check " + mir.isM_ActiveCFLCheck());
        System.out.println("CVM: online PIN " + picc.isM_Support_Online_PIN() + ", signature "
                + picc.isM_Support_Signature() + ", CDCVM " + picc.isM_Support_CDCVM()
                + "; forced online " + stored.getConfigKernel().isM_ForcedOnline());
        for (CapkKernel k : stored.getCapkLoadParam().all()) {
            System.out.println("CAPK " + k.getM_RID() + " index " + k.getM_Index() + " modulus " + k.getM_Modul());
        }
    }

    /**
     * Shared by the four schemes whose limits sit in a QvsdcRiskParam; Visa passes its purchase
     * risk parameters, the others their default ones.
     */
    private static void print(String scheme, QvsdcRiskParam r) {
        System.out.println(scheme + ": CVM limit " + r.getM_ContactlessCVMLimit() + ", floor limit "
                + r.getM_ContactlessFloorLimit() + ", transaction limit " + r.getM_ContactlessTransLimit()
                + ", floor limit check " + r.isM_ActiveCFLCheck());
    }
}

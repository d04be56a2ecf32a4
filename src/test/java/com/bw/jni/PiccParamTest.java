/*
 * Drives the PiccParam singleton with EMV core terminal parameters, AID and CAPK lists, CVM
 * bundles and the forced-online flag, then checks what reaches the scheme parameters and kernel
 * configuration read through a LoadParam. Each test changes PiccParam, or the object
 * EmvGetTermPara returns, and reads the outcome from a separately built LoadParam, so every
 * assertion relies on both reaching the same stored state. The aid and capk helpers build minimal
 * entries so each test sets only the fields it checks.
 */
package com.bw.jni;

import android.os.Bundle;

import com.bw.jni.entity.AidKernel;
import com.bw.jni.entity.CapkKernel;
import com.bw.jni.entity.MastrtParameter;
import com.bw.jni.entity.QvsdcRiskParam;
import com.bw.jni.entity.SchemeParameter;
import com.bw.jni.util.BCDHelper;
import com.bw.jni.util.tlv.HexUtil;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.service.TerminalServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PiccParamTest {

    /**
     * One PiccParam instance serves every test here, and setUp does not reset its flags, so a flag
     * such as Force_Online set in one test can still be set in the next.
     */
    private final PiccParam picc = PiccParam.getInstance();
    /**
     * A new LoadParam is built for each test instance, yet the assertions expect it to show what
     * PiccParam wrote, so they only hold if its getters read state shared with PiccParam.
     */
    private final LoadParam store = new LoadParam();

    @Before
    public void setUp() {
        TerminalServices.install();
    }

    /**
     * AidLen is taken from the decoded AID bytes. The single zero byte in dDOL and tDOL is a DOL
     * whose length byte is 0, which the addAid test shows makes PiccParam use its default DOLs.
     * cvm, floor and max go to the terminal CVM limit, the contactless offline limit and the
     * contactless transaction limit, in that order.
     */
    private static PosEmvAppList aid(String hex, long cvm, long floor, long max) {
        PosEmvAppList a = new PosEmvAppList();
        a.AID = BCDHelper.StrToBCD(hex);
        a.AidLen = a.AID.length;
        a.dDOL = new byte[]{0};
        a.tDOL = new byte[]{0};
        a.TermDoCvmMoneyLimit = cvm;
        a.ContactlessOfflineTransMoneyLimit = floor;
        a.ContactlessTransMoneyLimit = max;
        return a;
    }

    /**
     * The key index is narrowed to one byte and later reads back from getM_Index as two hex
     * digits, so 0x94 gives "94". The exponent is fixed at 3.
     */
    private static PosEmvCapk capk(String rid, int index, String modul) {
        PosEmvCapk k = new PosEmvCapk();
        k.RID = BCDHelper.StrToBCD(rid);
        k.KeyID = (byte) index;
        k.Modul = BCDHelper.StrToBCD(modul);
        k.ModulLen = k.Modul.length;
        k.Exponent = new byte[]{3};
        k.ExponentLen = 1;
        k.CheckSum = new byte[20];
        return k;
    }

    @Test
    public void terminalParamsGoToTheKernelAndSetTheCvmFlags() {
        // The returned parameters are changed in place. With a second capability byte of 0x40 the
        // assertions expect online PIN on and signature off; the synchronParams test uses 0x20 and
        // expects the opposite.
        PosEmvParam p = PosEmvCoreManager.getDefault().EmvGetTermPara();
        p.Capability = new byte[]{(byte) 0xE0, 0x40, 0x08};
        // Force_Online is set before PiccEmvParamHandle so the handler can copy it into the kernel
        // configuration checked below.
        picc.setM_Force_Online(true);
        picc.PiccEmvParamHandle(p);

        assertTrue(picc.isM_Support_Online_PIN());
        assertFalse(picc.isM_Support_Signature());
        // The capability bytes are expected in the kernel configuration unchanged.
        assertArrayEquals(p.Capability, store.getConfigKernel().getM_TerminalCapabilities());
        assertTrue(store.getConfigKernel().isM_ForcedOnline());
        // This test does not set the country code or the merchant location; they come from the
        // defaults EmvGetTermPara returned.
        assertEquals("0643", new String(store.getTerminalInfo().getM_TerminalCountryCode()));
        assertEquals("MERCHANT", new String(store.getTerminalInfo().getM_Merchant_Location()));
    }

    @Test
    public void synchronParamsReadsTheEmvCore() {
        // The capability is written into the object EmvGetTermPara returns and never passed to
        // PiccParam, so synchronParams must read that same object back from the core to see it.
        PosEmvCoreManager.getDefault().EmvGetTermPara().Capability = new byte[]{(byte) 0xE0, 0x20, 0x08};
        // Signature is cleared first, so reading true afterwards can only come from
        // synchronParams.
        picc.setM_Support_Signature(false);
        picc.synchronParams();

        assertFalse(picc.isM_Support_Online_PIN());
        assertTrue(picc.isM_Support_Signature());
    }

    @Test
    public void aidListRaisesOrOverwritesTheSchemeLimitsByTheFirstFiveAidBytes() {
        // AIDs are grouped by their first five bytes. Under A000000003 the first entry's
        // 5000/2000/9000 stays even though 3000/1000/8000 comes after it. Under A000000004 the
        // later 2500/500/6000 replaces 4000/1500/7000. A000000658 gives the Mir limit of 3000. The
        // 7777 entry and the null entry leave every checked value alone.
        picc.PiccAidList(Arrays.asList(
                aid("A0000000031010", 5000, 2000, 9000),
                aid("A0000000032010", 3000, 1000, 8000),
                aid("A0000000041010", 4000, 1500, 7000),
                aid("A0000000043060", 2500, 500, 6000),
                aid("A0000006581010", 1000, 300, 3000),
                aid("A0000000051010", 7777, 7777, 7777),
                null));

        // Qvsdc limits from the AID list go to the purchase risk parameters, not to the default
        // set checked at the end.
        QvsdcRiskParam visa = store.getQvsdcParameter().getM_RiskParam_Purchase();
        assertEquals(5000, visa.getM_ContactlessCVMLimit());
        assertEquals(2000, visa.getM_ContactlessFloorLimit());
        assertEquals(9000, visa.getM_ContactlessTransLimit());
        MastrtParameter mc = store.getMastrtParameter();
        assertEquals(2500, mc.getM_ContactlessCVMLimit());
        assertEquals(500, mc.getM_ContactlessFloorLimit());
        // The max value of the A000000004 entry goes to the NoODCvm transaction limit.
        assertEquals(6000, mc.getM_ContactlessTransLimitNoODCvm());
        assertEquals(3000, store.getMirParameter().getM_ContactlessTransLimit_NoCvm());
        // The Amex default and the Qvsdc default keep 0: the A000000005 entry reaches neither.
        assertEquals(0, store.getAmexParameter().getM_RiskParam_Default().getM_ContactlessCVMLimit());
        assertEquals(0, store.getQvsdcParameter().getM_RiskParam_Default().getM_ContactlessCVMLimit());
    }

    @Test
    public void capkListReplacesTheStoredKeysAndAddCapkReplacesOrAppends() {
        // Trace: the first list stores 92 and 05. The empty list leaves them in place, as the size
        // of 3 shows. Adding 92 again replaces the first entry in place, so modulus EF sits at
        // index 0, and 94 is appended at index 2.
        picc.PiccCapkList(Arrays.asList(capk("A000000003", 0x92, "AB"), capk("A000000004", 0x05, "CD")));
        picc.PiccCapkList(Collections.emptyList());
        picc.PiccAddCapk(capk("A000000003", 0x92, "EF"));
        picc.PiccAddCapk(capk("A000000003", 0x94, "01"));

        List<CapkKernel> keys = store.getCapkLoadParam().all();
        assertEquals(3, keys.size());
        assertEquals("EF", keys.get(0).getM_Modul());
        assertEquals("94", keys.get(2).getM_Index());

        // A non-empty list replaces every stored key, which leaves only A000000025.
        picc.PiccCapkList(Collections.singletonList(capk("A000000025", 0x0F, "12")));
        assertEquals("A000000025", store.getCapkLoadParam().all().get(0).getM_RID());
        assertEquals(1, store.getCapkLoadParam().all().size());
    }

    @Test
    public void addAidReplacesOrAppendsAndTakesDefaultDolsForNoLength() {
        // Its tDOL is the length byte 0x85 with no bytes after it, and its dDOL has length 0.
        PosEmvAppList visa = aid("A0000000031010", 5000, 0, 0);
        visa.tDOL = new byte[]{(byte) 0x85};
        picc.PiccAddAid(visa);
        PosEmvAppList mc = aid("A0000000041010", 0, 0, 0);
        mc.dDOL = new byte[]{3, (byte) 0x9F, 0x37, 0x08, 0x55};
        picc.PiccAddAid(mc);
        // The same AID as the first entry, so this add replaces it: the size stays 2 and index 0
        // now has the CVM limit of 6000. The object is reused, so its DOLs are unchanged.
        visa.TermDoCvmMoneyLimit = 6000;
        picc.PiccAddAid(visa);

        List<AidKernel> aids = store.getAidLoadParam().all();
        assertEquals(2, aids.size());
        assertEquals(6000, aids.get(0).getM_ContactlessCVMAmount());
        // Both DOLs of the first entry are defaults: the dDOL has length 0, and the tDOL has
        // length byte 0x85 with nothing after it.
        assertEquals("9F3704", HexUtil.toHexString(aids.get(0).getM_Default_DDOL()));
        assertEquals("9F02065F2A029A039C0195059F3704", HexUtil.toHexString(aids.get(0).getM_Default_TDOL()));
        // Only the three bytes that the length byte counts are kept, so the trailing 0x55 is
        // dropped.
        assertEquals("9F3708", HexUtil.toHexString(aids.get(1).getM_Default_DDOL()));
    }

    @Test
    public void cvmSettingsComeFromTheBundleAndThenFromTheFlags() {
        // Only FLAG_ONLINE_PIN is put, so signature is expected false because its key is absent.
        Bundle pinOnly = new Bundle();
        pinOnly.putBoolean(PiccParam.FLAG_ONLINE_PIN, true);
        picc.UpdateCvmCvp_Amex(pinOnly);
        picc.UpdateCvmCvp_Discoer(pinOnly);
        picc.UpdateCvmCvp_Quics(pinOnly);
        picc.UpdateCvmCvp_Qvsdc(pinOnly);
        picc.UpdateCvmCvp_Mir(pinOnly);
        picc.UpdateCvmCvp_Mastrt(pinOnly);

        for (boolean[] f : cvmFlags()) {
            assertArrayEquals(new boolean[]{true, false}, f);
        }
        MastrtParameter mc = store.getMastrtParameter();
        // With online PIN only, Mastrt's two CVM capability bytes become 0x40 and 0x20 and its
        // kernel configuration becomes 0x30.
        assertArrayEquals(new byte[]{0x40}, mc.getM_CvmCapCvmReq());
        assertArrayEquals(new byte[]{0x20}, mc.getM_MS_CvmCapCvmReq());
        assertArrayEquals(new byte[]{0x30}, mc.getM_KernelConfig());

        // PiccConfigUpdate applies the PiccParam flags instead of a bundle. Online PIN off and
        // signature on turn each scheme's pair to false/true and the two Mastrt CVM bytes to 0x20
        // and 0x10.
        picc.setM_Support_Online_PIN(false);
        picc.setM_Support_Signature(true);
        picc.PiccConfigUpdate();
        for (boolean[] f : cvmFlags()) {
            assertArrayEquals(new boolean[]{false, true}, f);
        }
        mc = store.getMastrtParameter();
        assertArrayEquals(new byte[]{0x20}, mc.getM_CvmCapCvmReq());
        assertArrayEquals(new byte[]{0x10}, mc.getM_MS_CvmCapCvmReq());
    }

    /** Online PIN and signature of the Amex, Discover, Quics, Qvsdc and Mir parameters. */
    private boolean[][] cvmFlags() {
        SchemeParameter[] schemes = {store.getAmexParameter(), store.getDiscoverParameter(),
                store.getQuicsParameter(), store.getQvsdcParameter(), store.getMirParameter()};
        // Each row is {online PIN, signature}, in the order of the schemes array.
        boolean[][] flags = new boolean[schemes.length][];
        for (int i = 0; i < schemes.length; i++) {
            flags[i] = new boolean[]{schemes[i].isM_Support_Online_PIN(), schemes[i].isM_Support_Signature()};
        }
        return flags;
    }

    @Test
    public void forcedOnlineTurnsTheContactlessFloorLimitCheckOffAndOn() {
        // Both UpdateIsForkOnline and PiccConfigUpdate are checked turning the floor limit check
        // off and on again, so neither result can come from the other call.
        picc.setM_Force_Online(true);
        picc.UpdateIsForkOnline();
        assertFloorLimitCheck(false);
        picc.setM_Force_Online(false);
        picc.PiccConfigUpdate();
        assertFloorLimitCheck(true);
        picc.setM_Force_Online(true);
        picc.PiccConfigUpdate();
        assertFloorLimitCheck(false);
        picc.setM_Force_Online(false);
        picc.UpdateIsForkOnline();
        assertFloorLimitCheck(true);
    }

    private void assertFloorLimitCheck(boolean on) {
        // Forced online in the kernel configuration is always the opposite of the floor limit
        // check.
        assertEquals(!on, store.getConfigKernel().isM_ForcedOnline());
        // Amex, Discover, Quics and Qvsdc keep these flags in their default risk parameters, while
        // Mir keeps them on the scheme parameter itself.
        for (QvsdcRiskParam r : new QvsdcRiskParam[]{store.getAmexParameter().getM_RiskParam_Default(),
                store.getDiscoverParameter().getM_RiskParam_Default(), store.getQuicsParameter().getM_RiskParam_Default(),
                store.getQvsdcParameter().getM_RiskParam_Default()}) {
            assertEquals(on, r.isM_ActiveCFLCheck());
            assertEquals(on, r.isM_ContactlessFloorLimitExist());
        }
        assertEquals(on, store.getMirParameter().isM_ActiveCFLCheck());
        assertEquals(on, store.getMirParameter().isM_ContactlessFloorLimitExist());
    }
}

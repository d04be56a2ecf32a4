/*
 * Converts terminal, AID and CA public key settings from the platform EMV core into the
 * contactless kernel's parameter objects, and stores them through an ILoadParam. Callers reach it
 * through a singleton that is created lazily. PiccEmvParamHandle, or synchronParams, reads the
 * terminal record, derives the online PIN and signature flags from its capabilities and then
 * reapplies the force-online risk settings. PiccAidList and PiccAddAid turn AID records into
 * AidKernel objects, and PiccAidList passes them to PiccAidHandle, which copies their contactless
 * limits into the matching brand's parameters. Flags held here take effect only when
 * PiccConfigUpdate, UpdateIsForkOnline or PiccAidHandle copies them into the brand objects and
 * saves them.
 */
package com.bw.jni;

import android.os.Bundle;

import com.tormerix.log.LogUtil;
import com.bw.jni.entity.AidKernel;
import com.bw.jni.entity.AidListKernel;
import com.bw.jni.entity.AmexParameter;
import com.bw.jni.entity.CapkKernel;
import com.bw.jni.entity.CapkListKernel;
import com.bw.jni.entity.ConfigKernel;
import com.bw.jni.entity.DiscoverParameter;
import com.bw.jni.entity.MastrtParameter;
import com.bw.jni.entity.MirParameter;
import com.bw.jni.entity.QuicsParameter;
import com.bw.jni.entity.QvsdcParameter;
import com.bw.jni.entity.QvsdcRiskParam;
import com.bw.jni.entity.TerminalInfoKernel;
import com.bw.jni.util.BCDHelper;
import com.bw.jni.util.tlv.HexUtil;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;

import java.util.List;

/**
 * Each public method follows the same pattern: fetch a parameter object from mLoadParam, change
 * it, and write it back with the matching Save call. A change to a fetched object has no effect
 * until that Save call runs.
 */
public class PiccParam {

    /**
     * These are five-byte AID prefixes written as ten hex characters. PiccAidHandle compares them
     * with the first five bytes of each AID to pick the brand parameters to update; an AID whose
     * prefix matches none of them is ignored.
     */
    private static final String MASTER_AID_0 = "A000000004";
    private static final String VISA_AID_0 = "A000000003";
    private static final String VISA_AID_1 = "A000000099";
    private static final String VISA_AID_2 = "A000009999";
    private static final String VISA_AID_3 = "A000000399";
    private static final String EXPRESS_AID_0 = "A000000025";
    private static final String MIR_AID_0 = "A000000658";
    private static final String QUICS_AID_0 = "A000000333";
    private static final String DISCOVER_AID_0 = "A000000324";
    private static final String DISCOVER_AID_1 = "B000000324";
    private static final String DISCOVER_AID_2 = "A000000152";
    private static final String DISCOVER_AID_3 = "B000000123";
    private static final String DISCOVER_AID_4 = "B000000152";
    private static final String MASTER_AID_1 = "B012345678";

    /**
     * These are Bundle keys read by the UpdateCvmCvp_* methods. A key that is absent from the
     * Bundle reads as false, so omitting a key turns that cardholder verification method off.
     */
    public static final String FLAG_ONLINE_PIN = "m_Support_Online_PIN";
    public static final String FLAG_SIGNATURE = "m_Support_Signature";
    public static final String FLAG_CDCVM = "m_Support_CDCVM";

    /**
     * These three flags are static, so every instance sees the same values. PiccEmvParamHandle
     * overwrites the online PIN and signature flags from the terminal capabilities, while the
     * CDCVM flag changes only through its setter. PiccConfigUpdate and PiccAidHandle read them
     * when building each brand's CVM settings.
     */
    private static boolean m_Support_Online_PIN = true;
    private static boolean m_Support_Signature = true;
    private static boolean m_Support_CDCVM = true;

    /**
     * This is created on the first getInstance call and returned to every later call.
     */
    private static PiccParam instance = null;

    /**
     * This is the store that every parameter object in this class is read from and saved back to.
     */
    private ILoadParam mLoadParam = new LoadParam();

    /**
     * These instance flags hold default settings. They reach the kernel only when PiccConfigUpdate
     * copies them into the brand parameter objects. m_Force_Online is also read by
     * UpdateIsForkOnline and PiccAidHandle.
     */
    private boolean m_Support_Contactless = true;
    private boolean m_Offline_Only = false;
    private boolean m_Online_Only = false;
    /**
     * When this is true, PiccConfigUpdate and UpdateIsForkOnline switch off the contactless
     * floor-limit check and floor-limit presence for every brand except Mastercard. When it is
     * false, they switch both on.
     */
    private boolean m_Force_Online = true;
    private boolean m_Support_Magstripe_Mode = true;
    private boolean m_Support_Emv_Mode = true;
    private boolean m_Support_DRL = false;
    private boolean m_Support_IssuerScriptUpdate = false;
    private boolean m_Support_ExceptionFile = false;
    private boolean m_Support_AMEX_Online_ODA = false;
    private boolean m_Support_VISA_Online_ODA = false;
    private boolean m_Support_QUICS_Online_ODA = false;
    private boolean m_Support_QUICS_PBOC = false;
    private boolean m_Support_QUICS_SM = false;

    private PiccParam() {
    }

    /**
     * The first call creates the instance, and every call after that returns the same object.
     */
    public static PiccParam getInstance() {
        if (instance == null) {
            instance = new PiccParam();
        }
        return instance;
    }

    /**
     * Copies the platform terminal record into ConfigKernel and TerminalInfoKernel and saves both.
     * It then re-derives the online PIN and signature flags and reapplies the force-online
     * settings. Because of that last step, brand risk parameters that were edited elsewhere are
     * overwritten on each call.
     */
    public void PiccEmvParamHandle(PosEmvParam mParam) {

        ConfigKernel mConfigKernel = mLoadParam.getConfigKernel();
        // The single terminal-type byte goes through hex text and then through StrToBCD, so the
        // kernel receives the same value in its own byte form. The two capability arrays below are
        // converted the same way.
        mConfigKernel.setM_TerminalType(BCDHelper.StrToBCD(HexUtil.toHexString(new byte[]{mParam.TerminalType})));
        mConfigKernel.setM_TerminalCapabilities(BCDHelper.StrToBCD(HexUtil.toHexString(mParam.Capability)));
        mConfigKernel.setM_AddtionalTerminalCapabilities(BCDHelper.StrToBCD(HexUtil.toHexString(mParam.ExCapability)));

        TerminalInfoKernel mInfoKernel = mLoadParam.getTerminalInfo();
        mInfoKernel.setM_TerminalID(mParam.TermId);
        // The country code is stored as the ASCII bytes of its hex text. For example, the bytes
        // 0x08 0x40 become the text "0840" and are stored as four ASCII bytes. The category code
        // and transaction currency code are stored the same way.
        mInfoKernel.setM_TerminalCountryCode(HexUtil.toHexString(mParam.CountryCode).getBytes());
        // The entry mode is always the two ASCII characters "07", whatever the platform record
        // contains.
        mInfoKernel.setM_TerminalEntryMode("07".getBytes());
        mInfoKernel.setM_Merchant_ID(mParam.MerchId);
        mInfoKernel.setM_Merchant_Category_Code(HexUtil.toHexString(mParam.MerchCateCode).getBytes());
        // The merchant name is taken up to its first zero byte. If the array has no zero byte, the
        // loop finishes without setting the location, and the value already held by mInfoKernel is
        // saved unchanged.
        for (int i = 0; i < mParam.MerchName.length; i++) {
            if (mParam.MerchName[i] == 0) {
                mInfoKernel.setM_Merchant_Location(new String(mParam.MerchName, 0, i).getBytes());
                break;
            }
        }
        mInfoKernel.setM_Trans_Currency_Code(HexUtil.toHexString(mParam.TransCurrCode).getBytes());
        mInfoKernel.setM_Trans_Currency_Exp(HexUtil.toHexString(new byte[]{mParam.TransCurrExp}).getBytes());
        // This value is written as decimal text through string concatenation, not as hex like its
        // neighbours. For example, the number 840 becomes the characters "840".
        mInfoKernel.setM_Trans_Ref_Currency_Code((mParam.ReferCurrCon + "").getBytes());
        mInfoKernel.setM_Trans_Ref_Currency_Exp(HexUtil.toHexString(new byte[]{mParam.ReferCurrExp}).getBytes());

        // Both objects are saved before the capability byte is read back below. The flags are
        // derived from the value that was stored, not from mParam directly.
        mLoadParam.SaveConfigKernel(mConfigKernel);
        mLoadParam.SaveTerminalInfo(mInfoKernel);

        // Index 1 is the second capability byte, so the array must hold at least two bytes. Bit
        // 0x40 of that byte sets the online PIN flag and bit 0x20 sets the signature flag. For
        // example, 0x60 turns both on, and 0x20 turns on only signature.
        byte[] tranCapabilities = mConfigKernel.getM_TerminalCapabilities();

        if ((tranCapabilities[1] & 0x40) != 0) {
            m_Support_Online_PIN = true;
        } else {
            m_Support_Online_PIN = false;
        }

        if ((tranCapabilities[1] & 0x20) != 0) {
            m_Support_Signature = true;
        } else {
            m_Support_Signature = false;
        }


        // This pushes the current m_Force_Online value into the config and risk parameters, so
        // each terminal resync restores those settings.
        UpdateIsForkOnline();
    }

    /**
     * Builds an AidKernel for each non-null platform AID record and passes the whole list to
     * PiccAidHandle. The AID list itself is not saved here; only the per-brand limits that
     * PiccAidHandle derives from it are stored.
     */
    public void PiccAidList(List<PosEmvAppList> mList) {
        AidListKernel mAidListKernel = new AidListKernel();

        for (PosEmvAppList mAid : mList) {
            if (mAid != null) {
                AidKernel mAidKernel = new AidKernel();
                // Only the first AidLen bytes of the AID array are used.
                mAidKernel.setM_pAID(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.AID, mAid.AidLen)));
                mAidKernel.setM_pAppVer(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.Version)));
                mAidKernel.setM_PartMach(mAid.SelFlag == 1);
                // The first DOL byte is read as the length of the DOL bytes that follow it. Unlike
                // PiccAddAid, this method has no fallback when that length is zero.
                mAidKernel.setM_Default_DDOL(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.dDOL, 1, mAid.dDOL[0])));
                mAidKernel.setM_Default_TDOL(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.tDOL, 1, mAid.tDOL[0])));
                mAidKernel.setM_TAC_Default(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.TACDefault)));
                mAidKernel.setM_TAC_Denial(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.TACDenial)));
                mAidKernel.setM_TAC_Online(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.TACOnline)));
                mAidKernel.setM_TresholdValue(mAid.Threshold);
                mAidKernel.setM_TargetPercentage(mAid.TargetPer);
                mAidKernel.setM_MaxTargetPercentage(mAid.MaxTargetPer);
                mAidKernel.setM_TerminalFloorLimit(mAid.FloorLimit);
                mAidKernel.setM_EC_Trans_Limit(mAid.TermLeastTransLimit);
                mAidKernel.setM_ContactlessMaxTransAmount(mAid.ContactlessTransMoneyLimit);
                mAidKernel.setM_ContactlessFloorLimit(mAid.ContactlessOfflineTransMoneyLimit);
                mAidKernel.setM_ContactlessCVMAmount(mAid.TermDoCvmMoneyLimit);

                mAidListKernel.add(mAidKernel);
            }
        }

        PiccAidHandle(mAidListKernel);

    }

    /**
     * Converts each platform CA public key into a CapkKernel, using the stated modulus and
     * exponent lengths, and saves the list that was built.
     */
    public void PiccCapkList(List<PosEmvCapk> mList) {
        CapkListKernel mCapkListKernel = new CapkListKernel();
        for (PosEmvCapk mCapk : mList) {
            mCapkListKernel.add(new CapkKernel(HexUtil.toHexString(mCapk.RID),
                    HexUtil.toHexString(new byte[]{mCapk.KeyID}),
                    HexUtil.toHexString(mCapk.Modul, mCapk.ModulLen),
                    HexUtil.toHexString(mCapk.Exponent, mCapk.ExponentLen),
                    HexUtil.toHexString(mCapk.CheckSum)
            ));
        }

        // An empty input list returns before saving, so the keys stored earlier remain in place.
        if (mCapkListKernel.all().size() == 0) {
            return;
        }

        // The list built here is passed on its own and is not merged with the keys already held by
        // mLoadParam.
        mLoadParam.SaveCapkLoadParam(mCapkListKernel);
    }

    /**
     * Sets the Amex online PIN, signature and mobile CVM flags from the Bundle and saves them. The
     * static flags of this class are left unchanged.
     */
    public void UpdateCvmCvp_Amex(Bundle bundle) {
        AmexParameter mAmexParameter = mLoadParam.getAmexParameter();

        mAmexParameter.setM_Support_Online_PIN(bundle.getBoolean(FLAG_ONLINE_PIN));
        mAmexParameter.setM_Support_Signature(bundle.getBoolean(FLAG_SIGNATURE));
        mAmexParameter.setM_Support_Mobile_Cvm(bundle.getBoolean(FLAG_CDCVM));

        mLoadParam.SaveAmexParam(mAmexParameter);
    }

    /**
     * This works the same way as the Amex update, but writes the Discover CDCVM flag.
     */
    public void UpdateCvmCvp_Discoer(Bundle bundle) {
        DiscoverParameter mDiscoverParameter = mLoadParam.getDiscoverParameter();

        mDiscoverParameter.setM_Support_Online_PIN(bundle.getBoolean(FLAG_ONLINE_PIN));
        mDiscoverParameter.setM_Support_Signature(bundle.getBoolean(FLAG_SIGNATURE));
        mDiscoverParameter.setM_Support_CDCVM(bundle.getBoolean(FLAG_CDCVM));

        mLoadParam.SaveDiscoverParam(mDiscoverParameter);
    }

    public void UpdateCvmCvp_Quics(Bundle bundle) {
        QuicsParameter mQuicsParameter = mLoadParam.getQuicsParameter();

        mQuicsParameter.setM_Support_Online_PIN(bundle.getBoolean(FLAG_ONLINE_PIN));
        mQuicsParameter.setM_Support_Signature(bundle.getBoolean(FLAG_SIGNATURE));
        mQuicsParameter.setM_Support_CDCVM(bundle.getBoolean(FLAG_CDCVM));

        mLoadParam.SaveQuicsParam(mQuicsParameter);
    }

    /**
     * Reads the same three Bundle keys into the Visa parameters and saves them.
     */
    public void UpdateCvmCvp_Qvsdc(Bundle bundle) {
        QvsdcParameter mQvsdcParameter = mLoadParam.getQvsdcParameter();

        mQvsdcParameter.setM_Support_Online_PIN(bundle.getBoolean(FLAG_ONLINE_PIN));
        mQvsdcParameter.setM_Support_Signature(bundle.getBoolean(FLAG_SIGNATURE));
        mQvsdcParameter.setM_Support_CDCVM(bundle.getBoolean(FLAG_CDCVM));

        mLoadParam.SaveQvsdcParam(mQvsdcParameter);
    }

    /**
     * Builds the Mastercard CVM capability bytes from the Bundle. The locals declared here shadow
     * the static flags, so those static flags are not changed, and FLAG_CDCVM is not read.
     */
    public void UpdateCvmCvp_Mastrt(Bundle bundle) {
        MastrtParameter mMastrtParameter = mLoadParam.getMastrtParameter();

        boolean m_Support_Online_PIN = bundle.getBoolean(FLAG_ONLINE_PIN);
        boolean m_Support_Signature = bundle.getBoolean(FLAG_SIGNATURE);

        // For the EMV-mode byte, online PIN sets 0x40 and signature sets 0x20. With both enabled
        // the byte is 0x60.
        byte[] mCvmCap = new byte[1];
        mCvmCap[0] = 0;
        if (m_Support_Online_PIN) {
            mCvmCap[0] |= 0x40;
        }
        if (m_Support_Signature) {
            mCvmCap[0] |= 0x20;
        }
        mMastrtParameter.setM_CvmCapCvmReq(mCvmCap);


        // The mag-stripe-mode byte uses different bits: online PIN sets 0x20 and signature sets
        // 0x10. With both enabled the byte is 0x30.
        byte[] mMsCvmCap = new byte[1];
        mMsCvmCap[0] = 0;
        if (m_Support_Online_PIN) {
            mMsCvmCap[0] |= 0x20;
        }
        if (m_Support_Signature) {
            mMsCvmCap[0] |= 0x10;
        }
        mMastrtParameter.setM_MS_CvmCapCvmReq(mMsCvmCap);

        // m_Support_RRP is a local constant set to true, so the kernel configuration byte is
        // always stored as 0x20 | 0x10, which is 0x30.
        boolean m_Support_RRP = true;
        byte[] KernelConfig = new byte[1];
        KernelConfig[0] = 0;
        KernelConfig[0] |= 0x20;
        if (m_Support_RRP) {
            KernelConfig[0] |= 0x10;
            mMastrtParameter.setM_KernelConfig(KernelConfig);
        }


        mLoadParam.SaveMastrtParam(mMastrtParameter);
    }

    /**
     * Sets the Mir online PIN, signature and CDCVM flags from the Bundle and saves them.
     */
    public void UpdateCvmCvp_Mir(Bundle bundle) {
        MirParameter mMirParameter = mLoadParam.getMirParameter();

        mMirParameter.setM_Support_Online_PIN(bundle.getBoolean(FLAG_ONLINE_PIN));
        mMirParameter.setM_Support_Signature(bundle.getBoolean(FLAG_SIGNATURE));
        mMirParameter.setM_Support_CDCVM(bundle.getBoolean(FLAG_CDCVM));

        mLoadParam.SaveMirParam(mMirParameter);
    }


    /**
     * Writes m_Force_Online into ConfigKernel, then sets the contactless floor-limit check and
     * floor-limit presence for Amex, Discover, QUICS, Visa and Mir to the opposite value. Forcing
     * online disables both, and not forcing enables both. Mastercard parameters are not touched.
     */
    public void UpdateIsForkOnline() {

        AmexParameter mAmexParameter = mLoadParam.getAmexParameter();
        DiscoverParameter mDiscoverParameter = mLoadParam.getDiscoverParameter();
        QuicsParameter mQuicsParameter = mLoadParam.getQuicsParameter();
        QvsdcParameter mQvsdcParameter = mLoadParam.getQvsdcParameter();
        MirParameter mMirParameter = mLoadParam.getMirParameter();
        ConfigKernel mConfigKernel = mLoadParam.getConfigKernel();

        mConfigKernel.setM_ForcedOnline(m_Force_Online);
        mLoadParam.SaveConfigKernel(mConfigKernel);

        if (m_Force_Online) {
            LogUtil.si(getClass(), "m_Force_Online true!!!!");
            // For the card brands other than Mir, the flags live in the default risk parameter
            // object. The Visa purchase risk object, which PiccAidHandle fills, is not changed
            // here.
            QvsdcRiskParam mAmexRiskParam = mAmexParameter.getM_RiskParam_Default();

            mAmexRiskParam.setM_ActiveCFLCheck(false);
            mAmexRiskParam.setM_ContactlessFloorLimitExist(false);

            QvsdcRiskParam mDiscoverRiskParam = mDiscoverParameter.getM_RiskParam_Default();

            mDiscoverRiskParam.setM_ActiveCFLCheck(false);
            mDiscoverRiskParam.setM_ContactlessFloorLimitExist(false);

            QvsdcRiskParam mQuicsRiskParam = mQuicsParameter.getM_RiskParam_Default();

            mQuicsRiskParam.setM_ActiveCFLCheck(false);
            mQuicsRiskParam.setM_ContactlessFloorLimitExist(false);

            QvsdcRiskParam mQvsdcRiskParam = mQvsdcParameter.getM_RiskParam_Default();

            mQvsdcRiskParam.setM_ActiveCFLCheck(false);
            mQvsdcRiskParam.setM_ContactlessFloorLimitExist(false);

            mMirParameter.setM_ActiveCFLCheck(false);
            mMirParameter.setM_ContactlessFloorLimitExist(false);

        } else {
            LogUtil.si(getClass(), "m_Force_Online false!!!!");
            QvsdcRiskParam mAmexRiskParam = mAmexParameter.getM_RiskParam_Default();

            mAmexRiskParam.setM_ActiveCFLCheck(true);
            mAmexRiskParam.setM_ContactlessFloorLimitExist(true);

            QvsdcRiskParam mDiscoverRiskParam = mDiscoverParameter.getM_RiskParam_Default();

            mDiscoverRiskParam.setM_ActiveCFLCheck(true);
            mDiscoverRiskParam.setM_ContactlessFloorLimitExist(true);


            QvsdcRiskParam mQuicsRiskParam = mQuicsParameter.getM_RiskParam_Default();

            mQuicsRiskParam.setM_ActiveCFLCheck(true);
            mQuicsRiskParam.setM_ContactlessFloorLimitExist(true);


            QvsdcRiskParam mQvsdcRiskParam = mQvsdcParameter.getM_RiskParam_Default();

            mQvsdcRiskParam.setM_ActiveCFLCheck(true);
            mQvsdcRiskParam.setM_ContactlessFloorLimitExist(true);


            mMirParameter.setM_ActiveCFLCheck(true);
            mMirParameter.setM_ContactlessFloorLimitExist(true);
        }

        // The brand objects are saved only after both branches have edited them. Returning before
        // this point would leave the stored parameters unchanged.
        mLoadParam.SaveMirParam(mMirParameter);

        mLoadParam.SaveAmexParam(mAmexParameter);
        mLoadParam.SaveDiscoverParam(mDiscoverParameter);
        mLoadParam.SaveQuicsParam(mQuicsParameter);
        mLoadParam.SaveQvsdcParam(mQvsdcParameter);
    }

    /**
     * Copies every instance and static flag into the parameter objects for each brand, sets fixed
     * values for options that this class does not expose, and saves them all. m_Force_Online is
     * handled the same way as in UpdateIsForkOnline. The ConfigKernel is saved partway through,
     * and the brand objects are saved at the end.
     */
    public void PiccConfigUpdate() {


        AmexParameter mAmexParameter = mLoadParam.getAmexParameter();
        DiscoverParameter mDiscoverParameter = mLoadParam.getDiscoverParameter();
        QuicsParameter mQuicsParameter = mLoadParam.getQuicsParameter();
        QvsdcParameter mQvsdcParameter = mLoadParam.getQvsdcParameter();
        MastrtParameter mMastrtParameter = mLoadParam.getMastrtParameter();
        MirParameter mMirParameter = mLoadParam.getMirParameter();

        mAmexParameter.setM_Offline_Only(m_Offline_Only);
        mAmexParameter.setM_Online_Only(m_Online_Only);
        mAmexParameter.setM_Support_Contactless(m_Support_Contactless);
        mAmexParameter.setM_Support_DRL(m_Support_DRL);
        mAmexParameter.setM_Support_Emv_Mode(m_Support_Emv_Mode);
        mAmexParameter.setM_Support_Magstripe_Mode(m_Support_Magstripe_Mode);
        mAmexParameter.setM_Support_ExceptionFile(m_Support_ExceptionFile);
        mAmexParameter.setM_Support_Mobile_Cvm(m_Support_CDCVM);
        mAmexParameter.setM_Support_Online_PIN(m_Support_Online_PIN);
        mAmexParameter.setM_Support_Signature(m_Support_Signature);
        // Express support is always turned on, while delayed authorisation, alternative interface
        // and status check are always turned off, whatever the fields of this class hold.
        mAmexParameter.setM_Support_Express(true);
        mAmexParameter.setM_Support_Delayed_Authorisations(false);
        mAmexParameter.setM_Support_Alternative_Interface(false);
        mAmexParameter.setM_Support_Status_Check(false);


        mDiscoverParameter.setM_Offline_Only(m_Offline_Only);
        // The Discover contact setting receives m_Support_Contactless.
        mDiscoverParameter.setM_Support_Contact(m_Support_Contactless);
        mDiscoverParameter.setM_Support_Emv_Mode(m_Support_Emv_Mode);
        mDiscoverParameter.setM_Support_ExceptionFile(m_Support_ExceptionFile);
        mDiscoverParameter.setM_Support_IssuerScriptUpdate(m_Support_IssuerScriptUpdate);
        mDiscoverParameter.setM_Support_Magstripe_Mode(m_Support_Magstripe_Mode);
        mDiscoverParameter.setM_Support_Online_PIN(m_Support_Online_PIN);
        mDiscoverParameter.setM_Support_Signature(m_Support_Signature);
        mDiscoverParameter.setM_Support_CDCVM(m_Support_CDCVM);
        mDiscoverParameter.setM_Support_Status_Check(false);
        mDiscoverParameter.setM_Support_Alternative_Interface(false);
        mDiscoverParameter.setM_Supported_DCVV(true);


        mQuicsParameter.setM_Offline_Only(m_Offline_Only);
        mQuicsParameter.setM_Support_PBOC(m_Support_QUICS_PBOC);
        mQuicsParameter.setM_Support_Contactless(m_Support_Contactless);
        mQuicsParameter.setM_Support_ExceptionFile(m_Support_ExceptionFile);
        mQuicsParameter.setM_Support_Online_ODA(m_Support_QUICS_Online_ODA);
        mQuicsParameter.setM_Support_SM(m_Support_QUICS_SM);
        mQuicsParameter.setM_Support_CDCVM(m_Support_CDCVM);
        mQuicsParameter.setM_Support_Signature(m_Support_Signature);
        mQuicsParameter.setM_Support_Online_PIN(m_Support_Online_PIN);
        mQuicsParameter.setM_Support_QPBOC(true);
        mQuicsParameter.setM_Support_Status_Check(false);


        mQvsdcParameter.setM_Offline_Only(m_Offline_Only);
        mQvsdcParameter.setM_Online_Only(m_Online_Only);
        // The Visa contact setting also receives m_Support_Contactless. After this block, the
        // QVSDC option is on and the cash, cashback, refund, MSD, SDA and FDDA options are off.
        mQvsdcParameter.setM_Support_Contact(m_Support_Contactless);
        mQvsdcParameter.setM_Support_DRL(m_Support_DRL);
        mQvsdcParameter.setM_Support_ExceptionFile(m_Support_ExceptionFile);
        mQvsdcParameter.setM_Support_IssuerScriptUpdate(m_Support_IssuerScriptUpdate);
        mQvsdcParameter.setM_Support_Online_ODA(m_Support_VISA_Online_ODA);
        mQvsdcParameter.setM_Support_CDCVM(m_Support_CDCVM);
        mQvsdcParameter.setM_Support_Online_PIN(m_Support_Online_PIN);
        mQvsdcParameter.setM_Support_Signature(m_Support_Signature);
        mQvsdcParameter.setM_Support_QVSDC(true);
        mQvsdcParameter.setM_Support_CASH(false);
        mQvsdcParameter.setM_Support_CASHBACK(false);
        mQvsdcParameter.setM_Support_REFUND(false);
        mQvsdcParameter.setM_Support_MSD(false);
        mQvsdcParameter.setM_Support_SDA(false);
        mQvsdcParameter.setM_Support_FDDA(false);

        // The card data input and security capability bytes are fixed values, and PiccAidHandle
        // sets the same values again for each Mastercard AID.
        mMastrtParameter.setM_CardDataInputCap(BCDHelper.StrToBCD("20"));
        mMastrtParameter.setM_SecurityCap(BCDHelper.StrToBCD("08"));

        // This uses the same bit layout as UpdateCvmCvp_Mastrt, but it reads the static flags
        // instead of a Bundle.
        byte[] mCvmCap = new byte[1];
        mCvmCap[0] = 0;
        if (m_Support_Online_PIN) {
            mCvmCap[0] |= 0x40;
        }
        if (m_Support_Signature) {
            mCvmCap[0] |= 0x20;
        }
        mMastrtParameter.setM_CvmCapCvmReq(mCvmCap);


        // When no CVM is required, the EMV-mode byte is fixed at "08" and the mag-stripe byte
        // below is fixed at "00". Neither depends on the PIN or signature flags.
        mMastrtParameter.setM_CvmCapNoCvmReq(BCDHelper.StrToBCD("08"));


        byte[] mMsCvmCap = new byte[1];
        mMsCvmCap[0] = 0;
        if (m_Support_Online_PIN) {
            mMsCvmCap[0] |= 0x20;
        }
        if (m_Support_Signature) {
            mMsCvmCap[0] |= 0x10;
        }
        mMastrtParameter.setM_MS_CvmCapCvmReq(mMsCvmCap);


        mMastrtParameter.setM_MS_CvmCapNoCvmReq(BCDHelper.StrToBCD("00"));

        ConfigKernel mConfigKernel = mLoadParam.getConfigKernel();

        mConfigKernel.setM_ForcedOnline(m_Force_Online);
        mLoadParam.SaveConfigKernel(mConfigKernel);

        if (m_Force_Online) {
            LogUtil.si(getClass(), "m_Force_Online true!!!!");
            QvsdcRiskParam mAmexRiskParam = mAmexParameter.getM_RiskParam_Default();

            mAmexRiskParam.setM_ActiveCFLCheck(false);
            mAmexRiskParam.setM_ContactlessFloorLimitExist(false);

            QvsdcRiskParam mDiscoverRiskParam = mDiscoverParameter.getM_RiskParam_Default();

            mDiscoverRiskParam.setM_ActiveCFLCheck(false);
            mDiscoverRiskParam.setM_ContactlessFloorLimitExist(false);

            QvsdcRiskParam mQuicsRiskParam = mQuicsParameter.getM_RiskParam_Default();

            mQuicsRiskParam.setM_ActiveCFLCheck(false);
            mQuicsRiskParam.setM_ContactlessFloorLimitExist(false);

            QvsdcRiskParam mQvsdcRiskParam = mQvsdcParameter.getM_RiskParam_Default();

            mQvsdcRiskParam.setM_ActiveCFLCheck(false);
            mQvsdcRiskParam.setM_ContactlessFloorLimitExist(false);

            mMirParameter.setM_ActiveCFLCheck(false);
            mMirParameter.setM_ContactlessFloorLimitExist(false);

        } else {
            LogUtil.si(getClass(), "m_Force_Online false!!!!");
            QvsdcRiskParam mAmexRiskParam = mAmexParameter.getM_RiskParam_Default();

            mAmexRiskParam.setM_ActiveCFLCheck(true);
            mAmexRiskParam.setM_ContactlessFloorLimitExist(true);

            QvsdcRiskParam mDiscoverRiskParam = mDiscoverParameter.getM_RiskParam_Default();

            mDiscoverRiskParam.setM_ActiveCFLCheck(true);
            mDiscoverRiskParam.setM_ContactlessFloorLimitExist(true);

            QvsdcRiskParam mQuicsRiskParam = mQuicsParameter.getM_RiskParam_Default();

            mQuicsRiskParam.setM_ActiveCFLCheck(true);
            mQuicsRiskParam.setM_ContactlessFloorLimitExist(true);

            QvsdcRiskParam mQvsdcRiskParam = mQvsdcParameter.getM_RiskParam_Default();

            mQvsdcRiskParam.setM_ActiveCFLCheck(true);
            mQvsdcRiskParam.setM_ContactlessFloorLimitExist(true);

            mMirParameter.setM_ActiveCFLCheck(true);
            mMirParameter.setM_ContactlessFloorLimitExist(true);
        }

        // The Mir data exchange setting is cleared. The transaction recovery limit is set to zero,
        // and the unable-online and delayed-authorisation options are turned off.
        mMirParameter.setM_DataExchange(null);
        mMirParameter.setM_Offline_Only(m_Offline_Only);
        mMirParameter.setM_Support_CDCVM(m_Support_CDCVM);
        mMirParameter.setM_Support_Contactless(m_Support_Contactless);
        mMirParameter.setM_Support_ExceptionFile(m_Support_ExceptionFile);
        mMirParameter.setM_Support_Online_PIN(m_Support_Online_PIN);
        mMirParameter.setM_Support_Signature(m_Support_Signature);
        mMirParameter.setM_TransactionRecoveryLimit(0);
        mMirParameter.setM_Unable_Online(false);
        mMirParameter.setM_Delayed_Authorization(false);

        mLoadParam.SaveMirParam(mMirParameter);

        mLoadParam.SaveMastrtParam(mMastrtParameter);

        mLoadParam.SaveAmexParam(mAmexParameter);
        mLoadParam.SaveDiscoverParam(mDiscoverParameter);
        mLoadParam.SaveQuicsParam(mQuicsParameter);
        mLoadParam.SaveQvsdcParam(mQvsdcParameter);

    }

    /**
     * Adds or replaces one AID in the stored AID list. updata returns -1 when no existing entry
     * was replaced, and only in that case is the new entry appended, so an AID is not duplicated.
     * Unlike PiccAidList, this method saves the list but does not recompute the brand limits.
     */
    public void PiccAddAid(PosEmvAppList mAid) {

        AidListKernel mListKernel = mLoadParam.getAidLoadParam();
        AidKernel mAidKernel = new AidKernel();
        mAidKernel.setM_pAID(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.AID, mAid.AidLen)));
        // Exactly two version bytes are read here, and exactly five bytes of each TAC are read
        // below, whatever the source arrays hold.
        mAidKernel.setM_pAppVer(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.Version, 0, 2)));
        mAidKernel.setM_PartMach(mAid.SelFlag == 1);

        // A length byte of zero or less, including any byte of 0x80 or above because Java bytes
        // are signed, selects the fixed default DDOL. The TDOL below falls back to its own fixed
        // default in the same way.
        if (mAid.dDOL[0] <= 0) {
            mAidKernel.setM_Default_DDOL(BCDHelper.StrToBCD("9F3704"));
        } else {
            mAidKernel.setM_Default_DDOL(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.dDOL, 1, mAid.dDOL[0])));
        }

        if (mAid.tDOL[0] <= 0) {
            mAidKernel.setM_Default_TDOL(BCDHelper.StrToBCD("9F02065F2A029A039C0195059F3704"));
        } else {
            mAidKernel.setM_Default_TDOL(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.tDOL, 1, mAid.tDOL[0])));
        }

        mAidKernel.setM_TAC_Default(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.TACDefault, 0, 5)));
        mAidKernel.setM_TAC_Denial(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.TACDenial, 0, 5)));
        mAidKernel.setM_TAC_Online(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.TACOnline, 0, 5)));
        mAidKernel.setM_TresholdValue(mAid.Threshold);
        mAidKernel.setM_TargetPercentage(mAid.TargetPer);
        mAidKernel.setM_MaxTargetPercentage(mAid.MaxTargetPer);
        mAidKernel.setM_TerminalFloorLimit(mAid.FloorLimit);
        mAidKernel.setM_EC_Trans_Limit(mAid.TermLeastTransLimit);
        mAidKernel.setM_ContactlessMaxTransAmount(mAid.ContactlessTransMoneyLimit);
        mAidKernel.setM_ContactlessFloorLimit(mAid.ContactlessOfflineTransMoneyLimit);
        mAidKernel.setM_ContactlessCVMAmount(mAid.TermDoCvmMoneyLimit);


        if (mListKernel.updata(mAidKernel) == -1) {
            mListKernel.add(mAidKernel);
        }

        mLoadParam.SaveAidLoadParam(mListKernel);

    }

    /**
     * Adds or replaces one CA public key in the stored list, using the same updata-then-add rule
     * as PiccAddAid, and then saves the list.
     */
    public void PiccAddCapk(PosEmvCapk mCapk) {
        CapkListKernel mCapkListKernel = mLoadParam.getCapkLoadParam();
        CapkKernel mCapkKernel = new CapkKernel(HexUtil.toHexString(mCapk.RID),
                HexUtil.toHexString(new byte[]{mCapk.KeyID}),
                HexUtil.toHexString(mCapk.Modul, mCapk.ModulLen),
                HexUtil.toHexString(mCapk.Exponent, mCapk.ExponentLen),
                HexUtil.toHexString(mCapk.CheckSum)
        );


        if (mCapkListKernel.updata(mCapkKernel) == -1) {
            mCapkListKernel.add(mCapkKernel);
        }
        mLoadParam.SaveCapkLoadParam(mCapkListKernel);

    }

    /**
     * For each AID, matches its first five bytes, as hex text, against the brand prefixes and
     * copies its contactless limits into that brand's parameters. Each match saves that brand's
     * parameters immediately, so later AIDs of the same brand build on the values already stored.
     */
    private void PiccAidHandle(AidListKernel mAidListKernel) {

        AmexParameter mAmexParameter = mLoadParam.getAmexParameter();
        DiscoverParameter mDiscoverParameter = mLoadParam.getDiscoverParameter();
        MastrtParameter mMastrtParameter = mLoadParam.getMastrtParameter();
        QuicsParameter mQuicsParameter = mLoadParam.getQuicsParameter();
        QvsdcParameter mQvsdcParameter = mLoadParam.getQvsdcParameter();
        MirParameter mMirParameter = mLoadParam.getMirParameter();

        for (AidKernel mAidKernel : mAidListKernel.all()) {
            // The match needs the hex text of the first five bytes to equal a constant exactly. If
            // an AID matches no prefix, the switch has no default branch and the AID changes
            // nothing.
            switch (HexUtil.toHexString(mAidKernel.getM_pAID(), 0, 5)) {

                case MASTER_AID_0:
                case MASTER_AID_1:
                    LogUtil.si(getClass(), "MASTER_AID\n" +
                            "mAidKernel.getM_ContactlessCVMAmount():" + mAidKernel.getM_ContactlessCVMAmount() + "\n" +
                            "mAidKernel.getM_ContactlessFloorLimit():" + mAidKernel.getM_ContactlessFloorLimit() + "\n" +
                            "mAidKernel.getM_ContactlessMaxTransAmount():" + mAidKernel.getM_ContactlessMaxTransAmount() + "\n");

                    // Mastercard limits are overwritten rather than compared, so the last
                    // Mastercard AID in the list decides them. Both transaction-limit fields take
                    // the same contactless maximum amount.
                    mMastrtParameter.setM_ContactlessFloorLimit(mAidKernel.getM_ContactlessFloorLimit());
                    mMastrtParameter.setM_ContactlessCVMLimit(mAidKernel.getM_ContactlessCVMAmount());
                    mMastrtParameter.setM_ContactlessTransLimitNoODCvm(mAidKernel.getM_ContactlessMaxTransAmount());
                    mMastrtParameter.setM_ContactlessTransLimitOdCvm(mAidKernel.getM_ContactlessMaxTransAmount());

                    mMastrtParameter.setM_CardDataInputCap(BCDHelper.StrToBCD("20"));
                    mMastrtParameter.setM_SecurityCap(BCDHelper.StrToBCD("08"));

                    byte[] mCvmCap = new byte[1];
                    mCvmCap[0] = 0;
                    if (m_Support_Online_PIN) {
                        mCvmCap[0] |= 0x40;
                    }
                    if (m_Support_Signature) {
                        mCvmCap[0] |= 0x20;
                    }
                    mMastrtParameter.setM_CvmCapCvmReq(mCvmCap);


                    mMastrtParameter.setM_CvmCapNoCvmReq(BCDHelper.StrToBCD("08"));


                    byte[] mMsCvmCap = new byte[1];
                    mMsCvmCap[0] = 0;
                    if (m_Support_Online_PIN) {
                        mMsCvmCap[0] |= 0x20;
                    }

                    if (m_Support_Signature) {
                        mMsCvmCap[0] |= 0x10;
                    }
                    mMastrtParameter.setM_MS_CvmCapCvmReq(mMsCvmCap);


                    mMastrtParameter.setM_MS_CvmCapNoCvmReq(BCDHelper.StrToBCD("00"));


                    mLoadParam.SaveMastrtParam(mMastrtParameter);
                    break;


                case VISA_AID_0:
                case VISA_AID_1:
                case VISA_AID_2:
                case VISA_AID_3:
                    LogUtil.si(getClass(), "VISA_AID \n" +
                            "mAidKernel.getM_ContactlessCVMAmount():" + mAidKernel.getM_ContactlessCVMAmount() + "\n" +
                            "mAidKernel.getM_ContactlessFloorLimit():" + mAidKernel.getM_ContactlessFloorLimit() + "\n" +
                            "mAidKernel.getM_ContactlessMaxTransAmount():" + mAidKernel.getM_ContactlessMaxTransAmount() + "\n");
                    // Visa limits go into the purchase risk object. Each limit is only raised,
                    // never lowered. For example, a stored CVM limit of 5000 stays 5000 for an AID
                    // with 3000, and becomes 8000 for an AID with 8000.
                    QvsdcRiskParam mQvsdcRiskParam = mQvsdcParameter.getM_RiskParam_Purchase();

                    if (mQvsdcRiskParam.getM_ContactlessCVMLimit() < mAidKernel.getM_ContactlessCVMAmount()) {
                        mQvsdcRiskParam.setM_ContactlessCVMLimit(mAidKernel.getM_ContactlessCVMAmount());
                    }
                    if (mQvsdcRiskParam.getM_ContactlessFloorLimit() < mAidKernel.getM_ContactlessFloorLimit()) {
                        mQvsdcRiskParam.setM_ContactlessFloorLimit(mAidKernel.getM_ContactlessFloorLimit());
                    }
                    if (mQvsdcRiskParam.getM_ContactlessTransLimit() < mAidKernel.getM_ContactlessMaxTransAmount()) {
                        mQvsdcRiskParam.setM_ContactlessTransLimit(mAidKernel.getM_ContactlessMaxTransAmount());
                    }
                    // The terminal floor limit is copied without any comparison, so the last AID
                    // in the list for a brand wins. This applies to every brand below as well.
                    mQvsdcRiskParam.setM_FloorLimit(mAidKernel.getM_TerminalFloorLimit());

                    mQvsdcParameter.setM_RiskParam_Purchase(mQvsdcRiskParam);
                    mLoadParam.SaveQvsdcParam(mQvsdcParameter);
                    break;

                case DISCOVER_AID_0:
                case DISCOVER_AID_1:
                case DISCOVER_AID_2:
                case DISCOVER_AID_3:
                case DISCOVER_AID_4:
                    // Discover, Amex and QUICS follow the same raise-only rule as Visa, but they
                    // update each brand's default risk object.
                    QvsdcRiskParam mDiscoverRiskParam = mDiscoverParameter.getM_RiskParam_Default();

                    if (mDiscoverRiskParam.getM_ContactlessCVMLimit() < mAidKernel.getM_ContactlessCVMAmount()) {
                        mDiscoverRiskParam.setM_ContactlessCVMLimit(mAidKernel.getM_ContactlessCVMAmount());
                    }
                    if (mDiscoverRiskParam.getM_ContactlessFloorLimit() < mAidKernel.getM_ContactlessFloorLimit()) {
                        mDiscoverRiskParam.setM_ContactlessFloorLimit(mAidKernel.getM_ContactlessFloorLimit());
                    }
                    if (mDiscoverRiskParam.getM_ContactlessTransLimit() < mAidKernel.getM_ContactlessMaxTransAmount()) {
                        mDiscoverRiskParam.setM_ContactlessTransLimit(mAidKernel.getM_ContactlessMaxTransAmount());
                    }
                    mDiscoverRiskParam.setM_FloorLimit(mAidKernel.getM_TerminalFloorLimit());
                    mDiscoverParameter.setM_RiskParam_Default(mDiscoverRiskParam);
                    mLoadParam.SaveDiscoverParam(mDiscoverParameter);
                    break;
                case EXPRESS_AID_0:
                    QvsdcRiskParam mAmexRiskParam = mAmexParameter.getM_RiskParam_Default();

                    if (mAmexRiskParam.getM_ContactlessCVMLimit() < mAidKernel.getM_ContactlessCVMAmount()) {
                        mAmexRiskParam.setM_ContactlessCVMLimit(mAidKernel.getM_ContactlessCVMAmount());
                    }
                    if (mAmexRiskParam.getM_ContactlessFloorLimit() < mAidKernel.getM_ContactlessFloorLimit()) {

                        mAmexRiskParam.setM_ContactlessFloorLimit(mAidKernel.getM_ContactlessFloorLimit());
                    }
                    if (mAmexRiskParam.getM_ContactlessTransLimit() < mAidKernel.getM_ContactlessMaxTransAmount()) {

                        mAmexRiskParam.setM_ContactlessTransLimit(mAidKernel.getM_ContactlessMaxTransAmount());
                    }
                    mAmexRiskParam.setM_FloorLimit(mAidKernel.getM_TerminalFloorLimit());
                    mAmexParameter.setM_RiskParam_Default(mAmexRiskParam);
                    mLoadParam.SaveAmexParam(mAmexParameter);
                    break;
                case QUICS_AID_0:
                    QvsdcRiskParam mQuicsRiskParam = mQuicsParameter.getM_RiskParam_Default();

                    if (mQuicsRiskParam.getM_ContactlessCVMLimit() < mAidKernel.getM_ContactlessCVMAmount()) {
                        mQuicsRiskParam.setM_ContactlessCVMLimit(mAidKernel.getM_ContactlessCVMAmount());
                    }
                    if (mQuicsRiskParam.getM_ContactlessFloorLimit() < mAidKernel.getM_ContactlessFloorLimit()) {
                        mQuicsRiskParam.setM_ContactlessFloorLimit(mAidKernel.getM_ContactlessFloorLimit());
                    }
                    if (mQuicsRiskParam.getM_ContactlessTransLimit() < mAidKernel.getM_ContactlessMaxTransAmount()) {
                        mQuicsRiskParam.setM_ContactlessTransLimit(mAidKernel.getM_ContactlessMaxTransAmount());
                    }
                    mQuicsRiskParam.setM_FloorLimit(mAidKernel.getM_TerminalFloorLimit());
                    mQuicsParameter.setM_RiskParam_Default(mQuicsRiskParam);
                    mLoadParam.SaveQuicsParam(mQuicsParameter);
                    break;
                case MIR_AID_0:
                    // Mir keeps its limits directly on MirParameter and applies the same
                    // raise-only rule. The contactless maximum amount goes into the no-CVM
                    // transaction limit.
                    if (mMirParameter.getM_ContactlessCVMLimit() < mAidKernel.getM_ContactlessCVMAmount()) {
                        mMirParameter.setM_ContactlessCVMLimit(mAidKernel.getM_ContactlessCVMAmount());
                    }
                    if (mMirParameter.getM_ContactlessFloorLimit() < mAidKernel.getM_ContactlessFloorLimit()) {
                        mMirParameter.setM_ContactlessFloorLimit(mAidKernel.getM_ContactlessFloorLimit());
                    }
                    if (mMirParameter.getM_ContactlessTransLimit_NoCvm() < mAidKernel.getM_ContactlessMaxTransAmount()) {
                        mMirParameter.setM_ContactlessTransLimit_NoCvm(mAidKernel.getM_ContactlessMaxTransAmount());
                        mMirParameter.setM_ContactlessTransLimit_NoCvm(mAidKernel.getM_ContactlessMaxTransAmount());
                    }
                    mMirParameter.setM_FloorLimit(mAidKernel.getM_TerminalFloorLimit());

                    // The floor-limit check stays off while m_Force_Online is set, as
                    // UpdateIsForkOnline and PiccConfigUpdate leave it.
                    mMirParameter.setM_ActiveCFLCheck(!m_Force_Online);
                    // The CVM check is turned on for every Mir AID, whatever the force-online
                    // setting.
                    mMirParameter.setM_ActiveCVMCheck(true);
                    mLoadParam.SaveMirParam(mMirParameter);
                    break;
            }
        }
    }

    /**
     * Like the other accessors in this class, this only reads or writes the field. The change
     * reaches the kernel at the next PiccConfigUpdate call.
     */
    public boolean isM_Support_Contactless() {
        return m_Support_Contactless;
    }

    public void setM_Support_Contactless(boolean m_Support_Contactless) {
        this.m_Support_Contactless = m_Support_Contactless;
    }

    public boolean isM_Offline_Only() {
        return m_Offline_Only;
    }

    public void setM_Offline_Only(boolean m_Offline_Only) {
        this.m_Offline_Only = m_Offline_Only;
    }

    public boolean isM_Online_Only() {
        return m_Online_Only;
    }

    public void setM_Online_Only(boolean m_Online_Only) {
        this.m_Online_Only = m_Online_Only;
    }

    public boolean isM_Support_Magstripe_Mode() {
        return m_Support_Magstripe_Mode;
    }

    public void setM_Support_Magstripe_Mode(boolean m_Support_Magstripe_Mode) {
        this.m_Support_Magstripe_Mode = m_Support_Magstripe_Mode;
    }

    public boolean isM_Support_Emv_Mode() {
        return m_Support_Emv_Mode;
    }

    public void setM_Support_Emv_Mode(boolean m_Support_Emv_Mode) {
        this.m_Support_Emv_Mode = m_Support_Emv_Mode;
    }

    public boolean isM_Support_Online_PIN() {
        return m_Support_Online_PIN;
    }

    /**
     * These accessors reach a static field through an instance. PiccEmvParamHandle overwrites it
     * from the terminal capabilities, which undoes any value set here. The signature setter below
     * behaves the same way.
     */
    public void setM_Support_Online_PIN(boolean m_Support_Online_PIN) {
        this.m_Support_Online_PIN = m_Support_Online_PIN;
    }

    public boolean isM_Support_Signature() {
        return m_Support_Signature;
    }

    public void setM_Support_Signature(boolean m_Support_Signature) {
        this.m_Support_Signature = m_Support_Signature;
    }

    /**
     * The CDCVM flag is not derived anywhere in this class, so this setter is the only way to
     * change it.
     */
    public boolean isM_Support_CDCVM() {
        return m_Support_CDCVM;
    }

    public void setM_Support_CDCVM(boolean m_Support_CDCVM) {
        this.m_Support_CDCVM = m_Support_CDCVM;
    }

    public boolean isM_Support_DRL() {
        return m_Support_DRL;
    }

    public void setM_Support_DRL(boolean m_Support_DRL) {
        this.m_Support_DRL = m_Support_DRL;
    }

    public boolean isM_Support_IssuerScriptUpdate() {
        return m_Support_IssuerScriptUpdate;
    }

    public void setM_Support_IssuerScriptUpdate(boolean m_Support_IssuerScriptUpdate) {
        this.m_Support_IssuerScriptUpdate = m_Support_IssuerScriptUpdate;
    }

    public boolean isM_Support_ExceptionFile() {
        return m_Support_ExceptionFile;
    }

    public void setM_Support_ExceptionFile(boolean m_Support_ExceptionFile) {
        this.m_Support_ExceptionFile = m_Support_ExceptionFile;
    }

    public boolean isM_Support_AMEX_Online_ODA() {
        return m_Support_AMEX_Online_ODA;
    }

    public void setM_Support_AMEX_Online_ODA(boolean m_Support_AMEX_Online_ODA) {
        this.m_Support_AMEX_Online_ODA = m_Support_AMEX_Online_ODA;
    }

    public boolean isM_Support_VISA_Online_ODA() {
        return m_Support_VISA_Online_ODA;
    }

    public void setM_Support_VISA_Online_ODA(boolean m_Support_VISA_Online_ODA) {
        this.m_Support_VISA_Online_ODA = m_Support_VISA_Online_ODA;
    }

    public boolean isM_Support_QUICS_PBOC() {
        return m_Support_QUICS_PBOC;
    }

    public void setM_Support_QUICS_PBOC(boolean m_Support_QUICS_PBOC) {
        this.m_Support_QUICS_PBOC = m_Support_QUICS_PBOC;
    }

    public boolean isM_Support_QUICS_SM() {
        return m_Support_QUICS_SM;
    }

    public void setM_Support_QUICS_SM(boolean m_Support_QUICS_SM) {
        this.m_Support_QUICS_SM = m_Support_QUICS_SM;
    }

    public boolean isM_Force_Online() {
        return m_Force_Online;
    }

    /**
     * Storing the value changes nothing else. The new setting reaches the stored parameters only
     * at the next call to UpdateIsForkOnline, PiccConfigUpdate or PiccEmvParamHandle, or through
     * the Mir CFL flag in PiccAidHandle.
     */
    public void setM_Force_Online(boolean m_Force_Online) {
        LogUtil.si(getClass(), "force_online =" + m_Force_Online);

        this.m_Force_Online = m_Force_Online;
    }

    /**
     * Fetches the current terminal parameters from the platform EMV core and runs the full
     * PiccEmvParamHandle flow on them, including the force-online update.
     */
    public void synchronParams() {
        PiccEmvParamHandle(PosEmvCoreManager.getDefault().EmvGetTermPara());
    }

}

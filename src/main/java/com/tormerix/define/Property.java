/*
 * Holds process-wide flags telling which optional POS SDK classes, methods and native libraries
 * exist on the device, plus the secure-processor count and the ro.nopci system property.
 * getInstance lazily builds the single instance, and its constructor reads ro.nopci. init then
 * probes each capability by reflection or by library loading, falling back to false (or an spNum
 * of 1) when a probe throws. Other code reads the results through the getters and public fields.
 * The setters can override results, but a later init call overwrites every probed flag again.
 */
package com.tormerix.define;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.AppUtil;
import com.pos.sdk.security.PedRsaPinKey;
import com.pos.sdk.servicemanager.PosServiceManager;

public class Property {
    /**
     * The single shared instance, set by getInstance, or by init if it is still null.
     */
    private static Property instance = null;
    /**
     * isLibExist and isPrintLibExist are never probed by init and change only through their
     * setters, so init's final log shows false unless a setter ran first.
     */
    private boolean isLibExist = false;            //util库是否存在
    private boolean isPrintLibExist = false;       //swiftPos是否存在
    private boolean isCardReaderExist = false;     //PosCardReaderManager是否存在
    private boolean isPersistApiExist = false;     //PosSecurityManager.PedSetKeyEntry是否存在
    private boolean ifGetSpNumApiExist = false;    //sdk是否支持接口getNumOfSpCount
    private boolean ifSupportOverseaCards = true;  //是否支持海外卡
    /**
     * Defaults to true, and init leaves it unchanged and only logs it.
     */
    public boolean ifEmvParamSetBySdk = true;      //emv参数是否由sdk设置
    public boolean ifSupportEncPinVerify = false;  //是否支持脱机密文pin验证
    /**
     * Count returned by getNumberOfSp; it stays 1 when that method is missing or its call throws.
     */
    public int spNum = 1;
    public boolean nopci = false;
    private static final String NO_PCI = "ro.nopci";


    private Property() {
        // Only the exact string "true" sets nopci. A missing property falls back to "false", and
        // values such as "TRUE" or "1" also give false.
        nopci = AppUtil.getProp(NO_PCI, "false").equals("true");
    }

    /**
     * Runs every probe in a fixed order and writes the results to this object, so call it on the
     * object returned by getInstance. The context argument is not read. Each probe has its own try
     * block, so a failure in one does not stop the later ones.
     */
    public void init(@NonNull Context context) {
        if (instance == null) {
            instance = new Property();
        }

        try {
            // Class.forName plus getMethod checks both the class and the exact (String, byte[])
            // signature without calling it. Only ClassNotFoundException, NoSuchMethodException and
            // SecurityException are caught here, so any other throwable leaves init.
            final Class<?> persist = Class.forName("com.pos.sdk.security.PosSecurityManager");
            persist.getMethod("PedSetKeyEntry", String.class, byte[].class);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在persist安全类接口");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "persist security class interface exist");
            isPersistApiExist = true;
        } catch (final ClassNotFoundException e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在PosSecurityManager类");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no PosSecurityManager class");
            isPersistApiExist = false;
        } catch (final NoSuchMethodException e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在PedSetKeyEntry方法");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no PedSetKeyEntry method");
            isPersistApiExist = false;
        } catch (final SecurityException e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "Trigger a SecurityException");
            isPersistApiExist = false;
        }

        try {
            Class.forName("com.pos.sdk.cardreader.PosCardReaderManager");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在PosCardReaderManager类");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "PosCardReaderManager exist");
            // The flag is set before the version check. Because the catch below takes any
            // Exception, a check that throws resets the flag to false even though the class was
            // found.
            isCardReaderExist = true;
            // LOLLIPOP_MR1 is API 22, so API 21 and lower use validateSdkVersion and API 22 or
            // higher use validateSdkVersionL, each with its own minimum version string.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                LogUtil.si(getClass(), LogUtil.LOG_INIT, "Build.VERSION.SDK_INT < 22");
                AppTools.validateSdkVersion("2.0.38_20171204");
            } else {
                LogUtil.si(getClass(), LogUtil.LOG_INIT, "Build.VERSION.SDK_INT >= 22");
                AppTools.validateSdkVersionL("2.1.36_20171110");
            }
        } catch (final Exception e) {
            isCardReaderExist = false;
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在PosCardReaderManager类");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no PosCardReaderManager class");
        }

        try {
            final Class<?> serviceManager = Class.forName("com.pos.sdk.servicemanager.PosServiceManager");
            serviceManager.getMethod("getNumOfSpCount");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "getNumOfSpCount interface exist");
            ifGetSpNumApiExist = true;
        } catch (final ClassNotFoundException e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no PosServiceManager class");
            ifGetSpNumApiExist = false;
        } catch (final NoSuchMethodException e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no getNumOfSpCount method");
            ifGetSpNumApiExist = false;
        } catch (final SecurityException e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "Trigger a SecurityException");
            ifGetSpNumApiExist = false;
        }

        try {
            final Class<?> accessory = Class.forName("com.pos.sdk.accessory.PosAccessoryManager");
            accessory.getMethod("setProperty", String.class, String.class);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在setProperty安全类接口");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a setProperty security class interface");
            // Both branches write the same value to sys.pos.main_sdk_version, so the probe result
            // only changes what is logged.
            AppUtil.setProp("sys.pos.main_sdk_version", "2.0.23.20190219");
        } catch (final Exception e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在setProperty安全接口");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no setProperty security interface");
            AppUtil.setProp("sys.pos.main_sdk_version", "2.0.23.20190219");
        }

        try {
            // Throwable is caught because a missing native library raises UnsatisfiedLinkError, an
            // Error rather than an Exception. A successful load also leaves the library loaded in
            // the process.
            System.loadLibrary("BW_POS_Kernel_v1.0");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在BW_POS_Kernel_v1.0");
            ifSupportOverseaCards = true;
        } catch (Throwable tr) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在BW_POS_Kernel_v1.0");
            ifSupportOverseaCards = false;
        }

        try {
            // The reflection check runs first, so the direct getNumberOfSp call is reached only
            // when the method exists. Any Exception from either step sets spNum back to 1.
            final Class<?> serviceM = Class.forName("com.pos.sdk.servicemanager.PosServiceManager");
            serviceM.getMethod("getNumberOfSp");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在getNumberOfSp安全类接口");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a getNumberOfSp class interface");
            spNum = PosServiceManager.getDefault().getNumberOfSp();
        } catch (Exception e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在getNumberOfSp安全接口");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no getNumberOfSp interface");
            spNum = 1;
        }

        try {
            final Class<?> emvM = Class.forName("com.pos.sdk.emvcore.PosEmvCoreManager");
            // Looks for EmvGetIccRsaPinKey taking a PedRsaPinKey; finding it is what marks offline
            // enciphered PIN verification as supported.
            emvM.getMethod("EmvGetIccRsaPinKey", PedRsaPinKey.class);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在EmvGetIccRsaPinKey脱机密文PIN接口");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a EmvGetIccRsaPinKey class interface");
            ifSupportEncPinVerify = true;
        } catch (Exception e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在EmvGetIccRsaPinKey脱机密文PIN接口");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no EmvGetIccRsaPinKey interface");
            ifSupportEncPinVerify = false;
        }

        // Dumps every flag once probing ends, including the two set only by setters and
        // ifEmvParamSetBySdk, which init never changes.
        LogUtil.se(getClass(), "isLibExist:" + isLibExist);
        LogUtil.se(getClass(), "isPrintLibExist:" + isPrintLibExist);
        LogUtil.se(getClass(), "isCardReaderExist:" + isCardReaderExist);
        LogUtil.se(getClass(), "isPersistApiExist:" + isPersistApiExist);
        LogUtil.se(getClass(), "ifGetSpNumApiExist:" + ifGetSpNumApiExist);
        LogUtil.se(getClass(), "ifSupportOverseaCards:" + ifSupportOverseaCards);
        LogUtil.se(getClass(), "ifEmvParamSetBySdk:" + ifEmvParamSetBySdk);
        LogUtil.se(getClass(), "ifSupportEncPinVerify:" + ifSupportEncPinVerify);
        LogUtil.se(getClass(), "spNum:" + spNum);
        LogUtil.se(getClass(), "nopci:" + nopci);
    }

    /**
     * Creates the instance lazily on the first call, which is when ro.nopci is read; later calls
     * return the same object.
     */
    public static Property getInstance() {
        if (instance == null) {
            instance = new Property();
        }
        return instance;
    }

    public void setIsLibExist(boolean isUtilExist) {
        this.isLibExist = isUtilExist;
    }

    public boolean getIsLibExist() {
        return isLibExist;
    }

    public boolean isPrintLibExist() {
        return isPrintLibExist;
    }

    public void setPrintLibExist(boolean isPrintLibExist) {
        this.isPrintLibExist = isPrintLibExist;
    }

    public boolean isCardReaderExist() {
        return isCardReaderExist;
    }

    /**
     * Setter values last only until the next init. init overwrites the card reader, persist API,
     * sp-count API and overseas card flags, but not the two library flags.
     */
    public void setCardReaderExist(boolean cardReaderExist) {
        isCardReaderExist = cardReaderExist;
    }

    public boolean isPersistApiExist() {
        return isPersistApiExist;
    }

    public void setPersistApiExist(final boolean persistApiExist) {
        this.isPersistApiExist = persistApiExist;
    }


    public boolean isGetSpNumApiExist() {
        return ifGetSpNumApiExist;
    }

    public void setGetSpNumApiExist(boolean getSpNumApiExist) {
        ifGetSpNumApiExist = getSpNumApiExist;
    }

    public boolean isIfSupportOverseaCards() {
        return ifSupportOverseaCards;
    }

    public void setIfSupportOverseaCards(boolean ifSupportOverseaCards) {
        this.ifSupportOverseaCards = ifSupportOverseaCards;
    }
}

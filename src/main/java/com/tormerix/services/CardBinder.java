/*
 * Wraps the POS SDK's card manager and accessory manager so callers, including JavaScript through
 * @JavascriptInterface, can open a reader module, search for a card and then exchange commands
 * with it. Most open methods first call removeCard, which drops the shared detection listener and
 * closes every module, then open a module with a Bundle of options and call detectCard. The
 * asynchronous forms register the one shared listener and store the caller's OnDetectListener in a
 * field, so only the most recent caller receives a result. The NotCloseOtherCard forms skip
 * closing, and the select methods move an already opened reader with switchCard. The RF register
 * values read in the constructor are written back after most searches.
 */
package com.tormerix.services;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.define.ApduResult;
import com.tormerix.interfaces.OnApduCmdListener;
import com.tormerix.interfaces.OnDetectListener;
import com.tormerix.interfaces.OnViccTransmitListener;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosTlv;

import java.util.List;

/**
 * Extends BaseService, whose androidContext field the constructor fills. Every card operation goes
 * through the cardManager and accessoryManager fields, which are taken from getDefault() when the
 * object is built.
 */
public class CardBinder extends BaseService {

    /**
     * Label of the last card kind opened or selected, such as "psam1", "M1" or "cpu". It is read
     * only in the log lines written before transmissions, so it steers no command. It starts
     * empty, and removeCard does not reset it.
     */
    private String nowCardString = "";
    /**
     * Handle for every detection, APDU, M1, VICC and memory-card call in this class.
     */
    private PosCardManager cardManager = PosCardManager.getDefault();
    /**
     * Used only to read and write the RF antenna registers.
     */
    private PosAccessoryManager accessoryManager = PosAccessoryManager.getDefault();
    /**
     * Each asynchronous open method overwrites this before detectCard runs, and the shared
     * listener reads it when the SDK reports. A second search started before the first reports
     * therefore takes over the receiver. It stays null until the first asynchronous open.
     */
    private OnDetectListener callbacklistener = null;           // 寻卡结果通知的回调函数

    /**
     * Holds the last answer of isCardInster(). No other method reads it.
     */
    private boolean isCardInster = false;       // 卡是否在卡槽里边了


    /**
     * Values that the shared listener and the synchronous opens write back to the type A and type
     * B registers after a search. They stay 0xf8 unless the constructor finds a value for
     * RF_REGISTER_ADDR in the reader's current settings. Parsed values are masked with 0xFF, so
     * they lie in 0..255.
     */
    private int DefaultRfRegisterA = 0xf8;
    private int DefaultRfRegisterB = 0xf8;

    /**
     * The one SDK event listener behind every asynchronous search. On detection and on error it
     * restores the default RF registers, unregisters itself so that it fires once per search, and
     * forwards to callbacklistener. onInfo only logs.
     */
    private PosCardManager.EventListener listener = new PosCardManager.EventListener() {
        @Override
        public void onCardDetected(PosCardManager manager, int cardType) {
            // Restores the constructor's defaults before the caller's handler runs, so the handler
            // sees the reader back at the default field strength even if setRFRegister was called
            // with other values.
            setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
            LogUtil.si(getClass(), "onCardDetected =  " + cardType);
            // Each asynchronous open registers the listener anew, so it is removed after the first
            // result. Later events from the card manager no longer reach the old caller.
            cardManager.unregisterListener(listener);
            LogUtil.si(getClass(), "返回寻卡结果");
            LogUtil.si(getClass(), "Return find card results");
            // cardType is passed to the caller as the SDK gave it.
            callbacklistener.onSuccess(cardType);
        }

        @Override
        public void onError(PosCardManager manager, int what, int extra) {
            setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
            LogUtil.si(getClass(), "onError =  " + what + " " + extra);
            cardManager.unregisterListener(listener);
            // Only ERROR_TIMEOUT gets its own message. Any other code is reported as a generic
            // search error. The SDK code is kept as the first argument, and extra is only logged.
            if (what == PosCardManager.ERROR_TIMEOUT) {
                callbacklistener.onError(what, "Find card timeout");
            } else {
                callbacklistener.onError(what, "Find card error");
            }
        }

        @Override
        public void onInfo(PosCardManager manager, int what, int extra) {
            LogUtil.si(getClass(), "onInfo =  " + what + " " + extra);
        }
    };

    /**
     * Replaces the register defaults with the reader's live values, then turns on contactless
     * detection optimization if the SDK exposes it. Each step has its own catch, so construction
     * does not fail on a reader error or an older SDK. After a failure the defaults or the values
     * already parsed stay in place.
     */
    public CardBinder(@NonNull Context context) {
        androidContext = context;
        try {
            PosByteArray genRsp = new PosByteArray();
            // The response is nested TLV. Each outer object wraps inner objects tagged with a
            // register type, and each inner value is a run of (address, value) byte pairs.
            int ret = accessoryManager.getRFRegister(null, genRsp);
            LogUtil.si(this.getClass(), "ret = " + ret);

            if (genRsp != null) {
                LogUtil.si(this.getClass(), "genRsp = " + BCDHelper.hex2DebugHexString(genRsp.buffer, genRsp.len));
            }

            // Parsing runs only when the call returns 0 and a buffer came back. Otherwise the 0xf8
            // defaults are kept.
            if (ret == 0 && genRsp.buffer != null) {
                PosTlv posTlv = new PosTlv(genRsp.buffer);
                // The outer loop walks the top-level objects and parses each one's value again as
                // TLV. The inner loop acts only on the type A and type B tags and steps past any
                // other tag.
                while (posTlv.isValidObject()) {
                    PosTlv addrTlv = new PosTlv(posTlv.getData());
                    while (addrTlv.isValidObject()) {
                        int type = addrTlv.getTag();
                        if (type == PosAccessoryManager.RF_REGISTER_TYPE_A || type == PosAccessoryManager.RF_REGISTER_TYPE_B) {
                            byte[] data = addrTlv.getData();
                            switch (type) {
                                case PosAccessoryManager.RF_REGISTER_TYPE_A:
                                    // Pairs are scanned two bytes at a time. For example, data =
                                    // {RF_REGISTER_ADDR, 0xC0, X, 0x10}, with X a different
                                    // address, sets DefaultRfRegisterA to 0xC0 and ignores the
                                    // second pair. When several pairs carry the address, the last
                                    // one wins. A lone trailing byte equal to the address throws
                                    // on data[i + 1]; the catch below absorbs this and keeps what
                                    // was parsed so far.
                                    for (int i = 0; i < data.length; i += 2) {
                                        if ((data[i] & 0xFF) == PosAccessoryManager.RF_REGISTER_ADDR) {
                                            DefaultRfRegisterA = data[i + 1] & 0xFF;
                                            LogUtil.si(this.getClass(), "DefaultRfRegisterA " + DefaultRfRegisterA);
                                        }
                                    }
                                    break;
                                case PosAccessoryManager.RF_REGISTER_TYPE_B:
                                    // The same pair scan as for type A, writing
                                    // DefaultRfRegisterB.
                                    for (int i = 0; i < data.length; i += 2) {
                                        if ((data[i] & 0xFF) == PosAccessoryManager.RF_REGISTER_ADDR) {
                                            DefaultRfRegisterB = data[i + 1] & 0xFF;
                                            LogUtil.si(this.getClass(), "DefaultRfRegisterB " + DefaultRfRegisterB);
                                        }
                                    }
                                    break;
                            }
                        }
                        // Each cursor is advanced, and isValidObject ends its loop once no object
                        // is left.
                        addrTlv.nextObject();
                    }
                    posTlv.nextObject();
                }

            }
        } catch (Exception e) {
            // Any exception while reading or parsing lands here. Whatever was assigned before the
            // throw is kept, and the rest stay at 0xf8.
            LogUtil.si(this.getClass(), "RF寄存器获取异常，使用默认值");
            LogUtil.si(this.getClass(), "The RF register takes exception and USES the default value");

        }

        try {
            // The method is looked up by reflection before it is called. On an SDK without it,
            // forName or getMethod throws a checked exception that the catch handles, so the
            // setting is just skipped.
            Class parametersClass = Class.forName("com.pos.sdk.card.PosCardManager$Parameters");
            parametersClass.getMethod("PiccCardSetDetectOptimization", boolean.class);
            LogUtil.si(this.getClass(), "存在PiccCardSetDetectOptimization安全类接口");
            // Parameters use a get, change, set pattern: the change takes effect only once
            // setParameters writes the object back.
            PosCardManager.Parameters parameters = cardManager.getParameters();
            parameters.PiccCardSetDetectOptimization(true);
            cardManager.setParameters(parameters);
        } catch (Exception e) {
            LogUtil.si(this.getClass(), "不存在PiccCardSetDetectOptimization接口");
        }
    }

    //------------------------------------------------------------------------------------------

    /**
     * 打开psam卡，并寻卡
     *
     * @param timeout
     * @param listener
     */
    @JavascriptInterface
    public void openPsamAndDetect(int timeout, @NonNull OnDetectListener listener) {
        // Asynchronous search on PSAM slot 1. The order matters. removeCard unregisters and closes
        // first, then the listener is registered and callbacklistener set before detectCard. An
        // event raised as soon as detection starts therefore already finds its receiver.
        LogUtil.si(this.getClass(), "openPsamAndDetect");
        removeCard();

        cardManager.registerListener(this.listener);
        callbacklistener = listener;

        Bundle param = new Bundle();

        // The slot goes into the Bundle given to open. Detection options go into a separate Bundle
        // given to detectCard.
        param.putInt("icccard-slot", 1);     // psam卡1号卡槽
        int ret = cardManager.open(3, param);
        LogUtil.si(this.getClass(), "open卡片监听 " + ret);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        Bundle bundle = new Bundle();
        // Every PSAM search in this class passes these same two detection options:
        // reset-after-detect 0 and picccard-mode 0.
        bundle.putInt("icccard-reset-after-detect", 0);
        bundle.putInt("picccard-mode", 0);

        // timeout is passed through unchanged. This method returns straight away, and a found card
        // or timeout comes back later through the shared listener.
        ret = cardManager.detectCard(bundle, timeout);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening" + ret);
        // Set whatever detectCard returned, so the label can name a slot where no card was found.
        nowCardString = "psam1";
        // A non-zero start code unregisters the shared listener and goes to the caller's listener
        // as an error.
        if (ret != 0) {
            cardManager.unregisterListener(this.listener);
            listener.onError(ret, "Find card error");
        }
    }

    /**
     * 打开psam卡，并寻卡
     *
     * @return 0 成功
     */
    @JavascriptInterface
    public int openPsamAndDetect() {
        // Synchronous form. No listener is registered, detectCard runs with timeout 0, and its
        // code is returned as it is: the module of the card found (1 for a contact card), 0 when
        // there is none, below 0 on a reader's error.
        LogUtil.si(this.getClass(), "openPsamAndDetect");
        // Closing first cancels any pending asynchronous search and drops its listener, so that
        // earlier caller never receives a callback.
        removeCard();

        Bundle param = new Bundle();

        param.putInt("icccard-slot", 1);     // psam卡1号卡槽
        int ret = cardManager.open(3, param);
        LogUtil.si(this.getClass(), "open卡片监听 " + ret);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        Bundle bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0);
        bundle.putInt("picccard-mode", 0);

        ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "psam1";
        // No listener fires on this path, so the default registers are restored here instead of in
        // the shared listener.
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * 打开psam2卡，并寻卡
     *
     * @param timeout  超时时间
     * @param listener 回调函数
     */
    @JavascriptInterface
    public void openPsam2AndDetect(int timeout, @NonNull OnDetectListener listener) {
        // Same sequence as the slot 1 form, with icccard-slot 2 at open time and the label psam2.
        LogUtil.si(this.getClass(), "openPsam2AndDetect");
        removeCard();
        cardManager.registerListener(this.listener);
        callbacklistener = listener;

        Bundle param = new Bundle();

        param.putInt("icccard-slot", 2);     // psam卡2号卡槽
        int ret = cardManager.open(3, param);
        LogUtil.si(this.getClass(), "open卡片监听 " + ret);
        LogUtil.si(this.getClass(), "Open card listening  " + ret);

        Bundle bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0);
        bundle.putInt("picccard-mode", 0);

        ret = cardManager.detectCard(bundle, timeout);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "psam2";
        if (ret != 0) {
            cardManager.unregisterListener(this.listener);
            listener.onError(ret, "Find card error");
        }
    }

    /**
     * 打开psam2卡，并寻卡
     *
     * @return 0 成功
     */
    @JavascriptInterface
    public int openPsam2AndDetect() {
        // Slot 2 counterpart of the synchronous PSAM open. It restores the RF registers and
        // returns detectCard's code unchanged.
        LogUtil.si(this.getClass(), "openPsam2AndDetect");
        removeCard();

        Bundle param = new Bundle();

        param.putInt("icccard-slot", 2);     // psam卡2号卡槽
        int ret = cardManager.open(3, param);
        LogUtil.si(this.getClass(), "open卡片监听 " + ret);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        Bundle bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0);
        bundle.putInt("picccard-mode", 0);

        ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "psam2";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * 打开38400波特率的PSAM卡并且寻卡
     *
     * @param timeout
     * @param listener
     */
    @JavascriptInterface
    public void openPsamAndDetectBy38400(int timeout, @NonNull OnDetectListener listener) {
        // Differs from openPsamAndDetect only in the icccard-baudrate entry, value 19, in the open
        // Bundle. Detection options are the same, and the label is psam138400.
        LogUtil.si(this.getClass(), "openPsamAndDetectBy38400");
        removeCard();
        cardManager.registerListener(this.listener);
        callbacklistener = listener;

        Bundle param = new Bundle();

        param.putInt("icccard-slot", 1);     // psam卡1号卡槽
        param.putInt("icccard-baudrate", 19);
        int ret = cardManager.open(3, param);
        LogUtil.si(this.getClass(), "open卡片监听 " + ret);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        Bundle bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0);
        bundle.putInt("picccard-mode", 0);

        ret = cardManager.detectCard(bundle, timeout);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "psam138400";
        if (ret != 0) {
            cardManager.unregisterListener(this.listener);
            listener.onError(ret, "Find card error");
        }
    }

    /**
     * 打开38400波特率的PSAM卡并且寻卡
     */
    @JavascriptInterface
    public int openPsamAndDetectBy38400() {
        // Synchronous slot 1 open with the icccard-baudrate entry. Like the other synchronous
        // opens, it returns detectCard's code after restoring the RF registers.
        LogUtil.si(this.getClass(), "openPsamAndDetectBy38400");
        removeCard();

        Bundle param = new Bundle();

        param.putInt("icccard-slot", 1);     // psam卡1号卡槽
        param.putInt("icccard-baudrate", 19);
        int ret = cardManager.open(3, param);
        LogUtil.si(this.getClass(), "open卡片监听 " + ret);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        Bundle bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0);
        bundle.putInt("picccard-mode", 0);

        ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "psam138400";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * 打开38400波特率的PSAM卡并且寻卡
     *
     * @param timeout
     * @param listener
     */
    @JavascriptInterface
    public void openPsam2AndDetectBy38400(int timeout, @NonNull OnDetectListener listener) {
        // Slot 2 with the icccard-baudrate entry, otherwise the same sequence as
        // openPsam2AndDetect. The label is psam238400.
        LogUtil.si(this.getClass(), "openPsam2AndDetectBy38400");
        removeCard();
        cardManager.registerListener(this.listener);
        callbacklistener = listener;

        Bundle param = new Bundle();

        param.putInt("icccard-slot", 2);     // psam卡2号卡槽
        param.putInt("icccard-baudrate", 19);
        int ret = cardManager.open(3, param);
        LogUtil.si(this.getClass(), "open卡片监听 " + ret);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        Bundle bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0);
        bundle.putInt("picccard-mode", 0);

        ret = cardManager.detectCard(bundle, timeout);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "psam238400";
        if (ret != 0) {
            cardManager.unregisterListener(this.listener);
            listener.onError(ret, "Find card error");
        }
    }

    /**
     * 打开38400波特率的PSAM卡并且寻卡
     */
    @JavascriptInterface
    public int openPsam2AndDetectBy38400() {
        // Synchronous slot 2 form with the baud rate entry. No listener is involved; the code from
        // detectCard is returned.
        LogUtil.si(this.getClass(), "openPsam2AndDetectBy38400");
        removeCard();

        Bundle param = new Bundle();
        param.putInt("icccard-slot", 2);     // psam卡2号卡槽
        param.putInt("icccard-baudrate", 19);
        int ret = cardManager.open(3, param);
        LogUtil.si(this.getClass(), "open卡片监听 " + ret);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        Bundle bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0);
        bundle.putInt("picccard-mode", 0);

        ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "psam238400";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * 打开M1或UL卡，并且寻卡
     *
     * @param timeout  超时时间
     * @param listener 回调函数
     */
    @JavascriptInterface
    public void openM1AndDetect(int timeout, @NonNull OnDetectListener listener) {
        // Opens module 11 and then reuses the same Bundle for detection. picccard-mode 109 is put
        // into it only after open has run, as a detection option. Unlike the PSAM searches, no
        // reset-after-detect option is given.
        LogUtil.si(this.getClass(), "openM1AndDetect");
        removeCard();
        cardManager.registerListener(this.listener);
        callbacklistener = listener;

        Bundle param = new Bundle();
        int ret = cardManager.open(11, param);
        LogUtil.si(this.getClass(), "open卡片监听 " + ret);
        LogUtil.si(this.getClass(), "Open card listening " + ret);
        param.putInt("picccard-mode", 109);

        ret = cardManager.detectCard(param, timeout);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "M1";
        if (ret != 0) {
            cardManager.unregisterListener(this.listener);
            listener.onError(ret, "Find card error");
        }
    }

    /**
     * 打开M1或UL卡，并且寻卡
     */
    @JavascriptInterface
    public int openM1AndDetect() {
        LogUtil.si(this.getClass(), "openM1AndDetect");
        removeCard();

        Bundle param = new Bundle();
        // Here open is given null options instead of an empty Bundle. Detection uses the same
        // picccard-mode 109 and timeout 0.
        int ret = cardManager.open(11, null);
        LogUtil.si(this.getClass(), "open卡片监听 " + ret);
        LogUtil.si(this.getClass(), "Open card listening " + ret);
        param.putInt("picccard-mode", 109);

        ret = cardManager.detectCard(param, 0);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "M1";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * 打开M1或UL卡，并且寻Desfire卡
     *
     * @param timeout  超时时间
     * @param listener 回调函数
     */
    @JavascriptInterface
    public void openM1DesfireAndDetect(int timeout, @NonNull OnDetectListener listener) {
        // Opens module 3 with no slot, then writes 0x08 at address 0x00 of the permitted-type
        // register before detecting with the string mode "m". The default restore in the shared
        // listener rewrites only the type A and type B registers, so this permitted-type value
        // stays after the search.
        LogUtil.si(this.getClass(), "openM1AndDetect");
        removeCard();
        cardManager.registerListener(this.listener);
        callbacklistener = listener;

        Bundle param = new Bundle();
        int ret = cardManager.open(3, param);
        // setRFRegister's return value is not checked, so detection goes ahead even if the write
        // fails.
        accessoryManager.setRFRegister(PosAccessoryManager.RF_REGISTER_PERMIT_TYPE_FOR_DETECT, 0x00, 0x08);
        LogUtil.si(this.getClass(), "open卡片监听 " + ret);
        LogUtil.si(this.getClass(), "Open card listening " + ret);
        param.putString("picccard-mode", "m");

        ret = cardManager.detectCard(param, timeout);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "M1";
        if (ret != 0) {
            cardManager.unregisterListener(this.listener);
            listener.onError(ret, "Find card error");
        }
    }

    /**
     * 打开M1或UL卡，并且寻Desfire卡
     */
    @JavascriptInterface
    public int openM1DesfireAndDetect() {
        // Synchronous counterpart: null options at open, the same permitted-type write, mode "m"
        // and an immediate detection. The label is M1, as for the plain M1 search.
        LogUtil.si(this.getClass(), "openM1AndDetect");
        removeCard();
        Bundle param = new Bundle();

        int ret = cardManager.open(3, null);
        accessoryManager.setRFRegister(PosAccessoryManager.RF_REGISTER_PERMIT_TYPE_FOR_DETECT, 0x00, 0x08);
        LogUtil.si(this.getClass(), "open卡片监听 " + ret);
        LogUtil.si(this.getClass(), "Open card listening " + ret);
        param.putString("picccard-mode", "m");

        ret = cardManager.detectCard(param, 0);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "M1";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * 打开BasicA、BasicB、M卡，并寻卡
     *
     * @param timeout  超时时间
     * @param listener 回调函数
     */
    @JavascriptInterface
    public void openCPUAndDetect(int timeout, @NonNull OnDetectListener listener) {
        // Opens module 3 on icccard-slot 0 and searches contactless types a, b and m in one call,
        // without reset after detection. The label cpu is shared with openAllAndDetect and
        // selectCpu.
        LogUtil.si(this.getClass(), "openCPUAndDetect");
        removeCard();
        cardManager.registerListener(this.listener);
        callbacklistener = listener;

        Bundle param = new Bundle();
        param.putInt("icccard-slot", 0);
        int ret = cardManager.open(3, param);
        LogUtil.si(this.getClass(), "open卡片监听 " + ret);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        Bundle bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0);
        bundle.putString("picccard-mode", "a,b,m");
        ret = cardManager.detectCard(bundle, timeout);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "cpu";
        if (ret != 0) {
            cardManager.unregisterListener(this.listener);
            listener.onError(ret, "Find card error");
        }
    }

    /**
     * 打开所有卡类型，并寻卡
     *
     * @param timeout  超时时间
     * @param listener 回调函数
     */
    @JavascriptInterface
    public void openAllAndDetect(int timeout, @NonNull OnDetectListener listener) {
        // Opens module 7 with no options and searches a, b and m. Unlike openCPUAndDetect, it sets
        // neither a slot nor a reset option.
        LogUtil.si(this.getClass(), "openCPUAndDetect");
        removeCard();
        cardManager.registerListener(this.listener);
        callbacklistener = listener;

        Bundle param = new Bundle();
        int ret = cardManager.open(7, param);
        LogUtil.si(this.getClass(), "open卡片监听 " + ret);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        Bundle bundle = new Bundle();
        bundle.putString("picccard-mode", "a,b,m");
        ret = cardManager.detectCard(bundle, timeout);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "cpu";
        if (ret != 0) {
            cardManager.unregisterListener(this.listener);
            listener.onError(ret, "Find card error");
        }
    }

    /**
     * 打开BasicA、BasicB、M卡，并寻卡
     *
     * @return 0 成功
     */
    @JavascriptInterface
    public int openCPUAndDetect() {
        // Same options as the asynchronous CPU search with timeout 0. Unlike the other synchronous
        // opens, it leaves nowCardString unchanged, so APDU log lines keep the previous label.
        LogUtil.si(this.getClass(), "openCPUAndDetect2");
        removeCard();

        Bundle param = new Bundle();
        param.putInt("icccard-slot", 0);
        int ret = cardManager.open(3, param);
        LogUtil.si(this.getClass(), "open卡片监听 " + ret);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        Bundle bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0);
        bundle.putString("picccard-mode", "a,b,m");
        ret = cardManager.detectCard(bundle, 0);
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * 打开非接触点读机，并寻身份证
     *
     * @param timeout  超时时间
     * @param listener 回调函数
     */
    @JavascriptInterface
    public void openIDCardAndDetect(int timeout, @NonNull OnDetectListener listener) {
        // Searches for an ID card on the calling thread. It opens module 2, adjusts the type B and
        // permitted-type registers, sends a fixed setup command, then repeats a presence command
        // until a read command succeeds or the time runs out. The shared listener is never
        // registered here. The caller's listener is called directly, exactly once, on every path.
        LogUtil.si(this.getClass(), "openIDCardAndDetect");
        removeCard();

        Bundle param = new Bundle();
        int ret = cardManager.open(2, param);
        if (0 != ret) {
            // -1 is reported for an open failure. The SDK code appears only in the message text.
            listener.onError(-1, "The read card module opens failure！" + ret);
        } else {
            // Nothing in this method restores DefaultRfRegisterA/B afterwards. Type B stays at 0
            // on RF_REGISTER_ADDR until the next setRFRegister call, for example from a later
            // search.
            accessoryManager.setRFRegister(PosAccessoryManager.RF_REGISTER_TYPE_B, 0x26, 0x80);
            accessoryManager.setRFRegister(PosAccessoryManager.RF_REGISTER_TYPE_B, PosAccessoryManager.RF_REGISTER_ADDR, 0x0);
            accessoryManager.setRFRegister(PosAccessoryManager.RF_REGISTER_PERMIT_TYPE_FOR_DETECT, 0x00, 0x100);
            PosByteArray rsp = new PosByteArray();

            // The same fixed command strings appear in both openIDCardAndDetect forms,
            // DetectIdCard and getIdCardUid. Changing one means matching it in the others.
            byte[] data = BCDHelper.stringToBcd("610400019E10620400019E106301026601096704000002006801356901206A0101", "610400019E10620400019E106301026601096704000002006801356901206A0101".length());
            LogUtil.si(this.getClass(), "第一条指令为 " + BCDHelper.hex2DebugHexString(data, data.length));
            LogUtil.si(this.getClass(), "The first instruction is " + BCDHelper.hex2DebugHexString(data, data.length));
            ret = cardManager.PiccCardTransmitCmd(data, rsp);

            LogUtil.si(this.getClass(), "第一条指令值" + ret);
            LogUtil.si(this.getClass(), "The first instruction value " + ret);
            LogUtil.si(this.getClass(), "第一条指令返回长度 " + rsp.len);
            LogUtil.si(this.getClass(), "The first instruction returns the length " + rsp.len);
            LogUtil.si(this.getClass(), "第一条指令返回 " + BCDHelper.bcdToString(rsp.buffer, 0, rsp.len));
            LogUtil.si(this.getClass(), "The first directive returns " + BCDHelper.bcdToString(rsp.buffer, 0, rsp.len));
            // Error codes: -1 means the module failed to open or the first or third command failed,
            // and -4 means the timeout passed.
            if (0 == ret) {//执行第一条指令后继续执行后面的指令
                // beginTime is taken once, before the first presence check, so timeout bounds the
                // whole wait, not each attempt.
                long beginTime = System.currentTimeMillis();
                while (true) {
                    // There is no sleep between attempts: the presence command is resent as fast
                    // as the reader answers.
                    ret = cardManager.PiccCardTransmitCmd(BCDHelper.stringToBcd("6403050000", "6403050000".length()), rsp);
                    LogUtil.si(this.getClass(), "第二条指令值" + ret);
                    LogUtil.si(this.getClass(), "The second instruction value " + ret);
                    LogUtil.si(this.getClass(), "The second instruction returns " + BCDHelper.bcdToString(rsp.buffer, 0, rsp.len));
                    if (0 == ret) {
                        // Once presence succeeds, the read command is sent only once. Either
                        // outcome ends the loop, and the read is not retried.
                        ret = cardManager.PiccCardTransmitCmd(BCDHelper.stringToBcd("64091D0000000000080108", "64091D0000000000080108".length()), rsp);
                        LogUtil.si(this.getClass(), "第三条指令值" + ret);
                        LogUtil.si(this.getClass(), "The third instruction value " + ret);
                        LogUtil.si(this.getClass(), "第三条指令返回 " + BCDHelper.bcdToString(rsp.buffer, 0, rsp.len));
                        LogUtil.si(this.getClass(), "The third instruction returns " + BCDHelper.bcdToString(rsp.buffer, 0, rsp.len));
                        // If the third command fails after the second succeeded, the search
                        // failed as when the first command fails.
                        if (0 == ret) {
                            // 2 is the success value reported for an ID card, the same value
                            // DetectIdCard returns.
                            listener.onSuccess(2);
                        } else {
                            listener.onError(-1, "Identity card search failed!" + ret);
                        }
                        return;
                    } else if (AppTools.isTimeout(beginTime, timeout)) {
                        LogUtil.si(this.getClass(), "searchCard brgin timeout:");
                        listener.onError(-4, "Identity card finder time out!");
                        return;
                    }

                }
            } else {
                listener.onError(-1, "Identity card search failed!" + ret);
            }
        }
    }

    /**
     * 打开非接触点读机，并寻身份证
     * @return
     *    0  成功
     */
    @JavascriptInterface
    public int openIDCardAndDetect() {
        LogUtil.si(this.getClass(),"openIDCardAndDetect");
        // This synchronous form stops after the setup command. It returns -1 if open fails and
        // otherwise that command's code, leaving the presence and read steps to DetectIdCard.
        removeCard();

        Bundle param = new Bundle();
        int ret = cardManager.open(2, param);
        if (0 != ret) {
            return -1;
        }else {
            accessoryManager.setRFRegister(PosAccessoryManager.RF_REGISTER_TYPE_B, 0x26, 0x80);
            accessoryManager.setRFRegister(PosAccessoryManager.RF_REGISTER_TYPE_B, PosAccessoryManager.RF_REGISTER_ADDR, 0x0);
            accessoryManager.setRFRegister(PosAccessoryManager.RF_REGISTER_PERMIT_TYPE_FOR_DETECT, 0x00, 0x100);
            PosByteArray rsp = new PosByteArray();

            byte[] data = BCDHelper.stringToBcd("610400019E10620400019E106301026601096704000002006801356901206A0101", "610400019E10620400019E106301026601096704000002006801356901206A0101".length());
            LogUtil.si(this.getClass(), "第一条指令为 " + BCDHelper.hex2DebugHexString(data, data.length));
            LogUtil.si(this.getClass(),"The first instruction is  " + BCDHelper.hex2DebugHexString(data, data.length));
            ret = cardManager.PiccCardTransmitCmd(data, rsp);

            LogUtil.si(this.getClass(), "第一条指令值" + ret);
            LogUtil.si(this.getClass(),"The first instruction value is " + ret);
            LogUtil.si(this.getClass(),"第一条指令返回长度 " + rsp.len);
            LogUtil.si(this.getClass(),"The first instruction returns the length " + rsp.len);
            LogUtil.si(this.getClass(),"第一条指令返回 " + BCDHelper.bcdToString(rsp.buffer, 0, rsp.len));
            LogUtil.si(this.getClass(), "The first instruction to return " + BCDHelper.bcdToString(rsp.buffer, 0, rsp.len));

            return ret;
        }
    }

    /**
     * 检测身份证是否在场
     *
     * @return 2：身份证在场
     * -1:失败
     */
    @JavascriptInterface
    public int DetectIdCard() {
        LogUtil.si(this.getClass(), "DetectIdCard");

        // Sends the presence command and then the read command once each, with no retry and no
        // open. Both must return 0 to give 2. A failure in either step gives -1, and the SDK code
        // is only logged.
        PosByteArray rsp = new PosByteArray();
        int ret = cardManager.PiccCardTransmitCmd(BCDHelper.stringToBcd("6403050000", "6403050000".length()), rsp);
        LogUtil.si(this.getClass(), "第二条指令值" + ret);
        LogUtil.si(this.getClass(), "The second instruction value " + ret);
        LogUtil.si(this.getClass(), "The second instruction returns " + BCDHelper.bcdToString(rsp.buffer, 0, rsp.len));
        if (0 == ret) {
            ret = cardManager.PiccCardTransmitCmd(BCDHelper.stringToBcd("64091D0000000000080108", "64091D0000000000080108".length()), rsp);
            LogUtil.si(this.getClass(), "第三条指令值" + ret);
            LogUtil.si(this.getClass(), "The third instruction value " + ret);
            LogUtil.si(this.getClass(), "第三条指令返回 " + BCDHelper.bcdToString(rsp.buffer, 0, rsp.len));
            LogUtil.si(this.getClass(), "The third instruction returns " + BCDHelper.bcdToString(rsp.buffer, 0, rsp.len));
            if (0 == ret) {
                return 2;
            }
        }

        return -1;
    }

    /**
     * On success this returns rsp.buffer as it is; rsp.len is not applied. It returns null on any
     * non-zero code.
     */
    public byte[] getIdCardUid() {
        // Sends one fixed command over the contactless channel without opening or detecting. It
        // relies on an earlier search having left the reader open.
        PosByteArray rsp = new PosByteArray();
        int ret = cardManager.PiccCardTransmitCmd(BCDHelper.stringToBcd("64050036000008", "64050036000008".length()), rsp);

        if(ret == 0) {
            return rsp.buffer;
        }
        return null;
    }
    /**
     * 打开磁条卡模块，并以M1模式寻卡
     *
     * @param timeout 超时时间
     */
    @JavascriptInterface
    public void openM1_MagAndDetect(int timeout, @NonNull OnDetectListener listener) {
        // Opens module 6 with magcard-fetch-data-type 1, then searches with picccard-mode 109.
        // Results come through the shared listener, and the label is M1mag.
        LogUtil.si(this.getClass(), "openM1_MagAndDetect");
        removeCard();
        cardManager.registerListener(this.listener);
        callbacklistener = listener;

        Bundle param = new Bundle();
        param.putInt("magcard-fetch-data-type", 1);
        int ret = cardManager.open(6, param);
        LogUtil.si(this.getClass(), "open卡片监听 " + ret);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        Bundle bundle = new Bundle();
        bundle.putInt("picccard-mode", 109);
        ret = cardManager.detectCard(bundle, timeout);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "M1mag";
        if (ret != 0) {
            cardManager.unregisterListener(this.listener);
            listener.onError(ret, "Find card error");
        }
    }

    /**
     * 打开磁条卡模块，并以M1模式寻卡
     */
    @JavascriptInterface
    public int openM1_MagAndDetect() {
        // Synchronous counterpart, with the same options, timeout 0 and an RF register restore
        // before returning detectCard's code.
        LogUtil.si(this.getClass(), "openM1_MagAndDetect");
        removeCard();

        Bundle param = new Bundle();
        param.putInt("magcard-fetch-data-type", 1);
        int ret = cardManager.open(6, param);
        LogUtil.si(this.getClass(), "open卡片监听 " + ret);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        Bundle bundle = new Bundle();
        bundle.putInt("picccard-mode", 109);
        ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "M1mag";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * Skips removeCard and open, so detection runs on whatever module and slot an earlier open or
     * select left active. Nothing here picks slot 1; the psam1 label is set whatever slot that
     * was.
     */
    @JavascriptInterface
    public void openPsamAndDetectNotCloseOtherCard(int timeout, @NonNull OnDetectListener listener) {
        LogUtil.si(this.getClass(), "openPsamAndDetectNotCloseOtherCard");


        cardManager.registerListener(this.listener);
        callbacklistener = listener;

        Bundle bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0);
        bundle.putInt("picccard-mode", 0);

        int ret = cardManager.detectCard(bundle, timeout);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "psam1";
        if (ret != 0) {
            cardManager.unregisterListener(this.listener);
            listener.onError(ret, "Find card error");
        }
    }

    @JavascriptInterface
    public int openPsamAndDetectNotCloseOtherCard() {
        // Synchronous form with the same detection options as openPsamAndDetect but no close or
        // open beforehand. It returns detectCard's code.
        LogUtil.si(this.getClass(), "openPsamAndDetectNotCloseOtherCard");

        Bundle bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0);
        bundle.putInt("picccard-mode", 0);

        int ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "psam1";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    @JavascriptInterface
    public void openPsam2AndDetectNotCloseOtherCard(int timeout, @NonNull OnDetectListener listener) {
        // The detection Bundle is the same as in openPsamAndDetectNotCloseOtherCard. Only the
        // label differs, so the slot really used comes from the earlier open or select.
        LogUtil.si(this.getClass(), "openPsam2AndDetectNotCloseOtherCard");
        cardManager.registerListener(this.listener);
        callbacklistener = listener;

        Bundle bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0);
        bundle.putInt("picccard-mode", 0);

        int ret = cardManager.detectCard(bundle, timeout);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "psam2";
        if (ret != 0) {
            cardManager.unregisterListener(this.listener);
            listener.onError(ret, "Find card error");
        }
    }

    @JavascriptInterface
    public int openPsam2AndDetectNotCloseOtherCard() {
        // Same options and flow as the slot 1 synchronous form. Only the label psam2 differs.
        LogUtil.si(this.getClass(), "openPsam2AndDetectNotCloseOtherCard");
        Bundle bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0);
        bundle.putInt("picccard-mode", 0);

        int ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "psam2";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    @JavascriptInterface
    public void openPsamAndDetectBy38400NotCloseOtherCard(int timeout, @NonNull OnDetectListener listener) {
        // No baud rate entry is set here, because detection takes no such option. The rate stays
        // whatever an earlier open or selectPsamBy38400 chose.
        LogUtil.si(this.getClass(), "openPsamAndDetectBy38400NotCloseOtherCard");
        cardManager.registerListener(this.listener);
        callbacklistener = listener;

        Bundle bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0);
        bundle.putInt("picccard-mode", 0);

        int ret = cardManager.detectCard(bundle, timeout);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "psam138400";
        if (ret != 0) {
            cardManager.unregisterListener(this.listener);
            listener.onError(ret, "Find card error");
        }
    }

    @JavascriptInterface
    public int openPsamAndDetectBy38400NotCloseOtherCard() {
        // Synchronous form. Apart from the label, it is the same as
        // openPsamAndDetectNotCloseOtherCard.
        LogUtil.si(this.getClass(), "openPsamAndDetectBy38400NotCloseOtherCard");
        Bundle bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0);
        bundle.putInt("picccard-mode", 0);

        int ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "psam138400";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    @JavascriptInterface
    public void openPsam2AndDetectBy38400NotCloseOtherCard(int timeout, @NonNull OnDetectListener listener) {
        // Same detection options as the other PSAM NotCloseOtherCard methods. The label psam238400
        // is the only difference.
        LogUtil.si(this.getClass(), "openPsam2AndDetectBy38400NotCloseOtherCard");
        cardManager.registerListener(this.listener);
        callbacklistener = listener;

        Bundle bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0);
        bundle.putInt("picccard-mode", 0);

        int ret = cardManager.detectCard(bundle, timeout);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "psam238400";
        if (ret != 0) {
            cardManager.unregisterListener(this.listener);
            listener.onError(ret, "Find card error");
        }
    }

    @JavascriptInterface
    public int openPsam2AndDetectBy38400NotCloseOtherCard() {
        // Synchronous form, with the same options and the psam238400 label.
        LogUtil.si(this.getClass(), "openPsam2AndDetectBy38400NotCloseOtherCard");
        Bundle bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0);
        bundle.putInt("picccard-mode", 0);

        int ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "psam238400";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    @JavascriptInterface
    public void openM1AndDetectNotCloseOtherCard(int timeout, @NonNull OnDetectListener listener) {
        // Unlike the other NotCloseOtherCard forms, this one calls open(3) without closing
        // anything first, then detects with picccard-mode 109.
        LogUtil.si(this.getClass(), "openM1AndDetectNotCloseOtherCard");
        cardManager.registerListener(this.listener);
        callbacklistener = listener;

        Bundle param = new Bundle();
        // The open result is not checked, so detection runs whether or not open succeeded.
        cardManager.open(3, param);

        Bundle bundle = new Bundle();
        bundle.putInt("picccard-mode", 109);

        int ret = cardManager.detectCard(bundle, timeout);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "M1";
        if (ret != 0) {
            cardManager.unregisterListener(this.listener);
            listener.onError(ret, "Find card error");
        }
    }

    @JavascriptInterface
    public int openM1AndDetectNotCloseOtherCard() {
        // The synchronous form does not open. It also passes reset-after-detect 0, which its
        // asynchronous twin leaves out.
        LogUtil.si(this.getClass(), "openM1AndDetectNotCloseOtherCard");
        Bundle bundle = new Bundle();
        bundle.putInt("picccard-mode", 109);
        bundle.putInt("icccard-reset-after-detect",0);
        int ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "M1";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    @JavascriptInterface
    public void openIccAndDetectNotCloseOtherCard(int timeout, @NonNull OnDetectListener listener) {
        // Gives only reset-after-detect and no picccard-mode entry. The label is cpu.
        LogUtil.si(this.getClass(), "openIccAndDetectNotCloseOtherCard");
        cardManager.registerListener(this.listener);
        callbacklistener = listener;
        Bundle bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0);
        int ret = cardManager.detectCard( bundle, timeout);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "cpu";
        if (ret != 0) {
            cardManager.unregisterListener(this.listener);
            listener.onError(ret, "Find card error");
        }
    }

    @JavascriptInterface
    public int openIccAndDetectNotCloseOtherCard() {
        // Synchronous form with only the reset option and timeout 0.
        LogUtil.si(this.getClass(), "openIccAndDetectNotCloseOtherCard");
        Bundle bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0);
        int ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "cpu";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    @JavascriptInterface
    public void openPiccAndDetectNotCloseOtherCard(int timeout, @NonNull OnDetectListener listener) {
        // Gives only picccard-mode 0 and no reset option. The label is cpu, the same as the
        // contact search above.
        LogUtil.si(this.getClass(), "openPiccAndDetectNotCloseOtherCard");
        cardManager.registerListener(this.listener);
        callbacklistener = listener;

        Bundle bundle = new Bundle();
        bundle.putInt("picccard-mode", 0);
        int ret = cardManager.detectCard(bundle, timeout);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "cpu";
        if (ret != 0) {
            cardManager.unregisterListener(this.listener);
            listener.onError(ret, "Find card error");
        }
    }

    @JavascriptInterface
    public int openPiccAndDetectNotCloseOtherCard() {
        // Synchronous form with only picccard-mode 0.
        LogUtil.si(this.getClass(), "openPiccAndDetectNotCloseOtherCard");
        Bundle bundle = new Bundle();
        bundle.putInt("picccard-mode", 0);
        int ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "cpu";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    @JavascriptInterface
    public void openM1_MagAndDetectNotCloseOtherCard(int timeout, @NonNull OnDetectListener listener) {
        // Detects with picccard-mode 109 on the module already open, with no open call. The label
        // is M1mag.
        LogUtil.si(this.getClass(), "openM1_MagAndDetectNotCloseOtherCard");
        cardManager.registerListener(this.listener);
        callbacklistener = listener;

        Bundle bundle = new Bundle();
        bundle.putInt("picccard-mode", 109);
        int ret = cardManager.detectCard( bundle, timeout);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "M1mag";
        if (ret != 0) {
            cardManager.unregisterListener(this.listener);
            listener.onError(ret, "Find card error");
        }
    }

    @JavascriptInterface
    public int openM1_MagAndDetectNotCloseOtherCard() {
        // Synchronous form, with mode 109 and no open.
        LogUtil.si(this.getClass(), "openM1_MagAndDetectNotCloseOtherCard");
        Bundle bundle = new Bundle();
        bundle.putInt("picccard-mode", 109);
        int ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "M1mag";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * 切换磁条寻卡
     *
     * @return
     */
    @JavascriptInterface
    public boolean selectMag() {
        // switchCard moves an already opened reader to module 4 without closing the others. Only a
        // return of 0 changes the label and gives true, so a failed switch keeps the old label.
        LogUtil.si(this.getClass(), "selectMag");
        boolean ret = false;

        Bundle param = new Bundle();
        int switchRet = cardManager.switchCard(4, param);
        if (switchRet != 0) {
            return ret;
        } else {
            nowCardString = "mag";
            ret = true;
        }
        return ret;
    }

    /**
     * 切换PICC寻卡
     *
     * @return
     */
    @JavascriptInterface
    public boolean selectPicc() {
        // Switches to module 3. On success the label becomes cpupicc, a label no open method uses.
        LogUtil.si(this.getClass(), "selectPicc");
        boolean ret = false;

        Bundle param = new Bundle();
        int switchRet = cardManager.switchCard(3, param);
        if (switchRet != 0) {
            return ret;
        } else {
            nowCardString = "cpupicc";
            ret = true;
        }
        return ret;
    }

    /**
     * 切换CPU寻卡
     *
     * @return
     */
    @JavascriptInterface
    public boolean selectCpu() {
        // Switches to module 0. The label cpu is set only on success.
        LogUtil.si(this.getClass(), "selectCpu");
        boolean ret = false;
        Bundle param = new Bundle();
        int switchRet = cardManager.switchCard(0, param);
        if (switchRet == 0) {
            nowCardString = "cpu";
            ret = true;
        }
        return ret;
    }

    /**
     * 切换psam寻卡
     */
    @JavascriptInterface
    public boolean selectPsam() {
        // Here the flag starts true and is cleared on failure. The result is the same as in the
        // other select methods: true only when switchCard returns 0.
        LogUtil.si(this.getClass(), "selectPsam");
        boolean ret = true;
        Bundle param = new Bundle();
        int switchRet = cardManager.switchCard(1, param);
        if (switchRet != 0) {
            ret = false;
        } else {
            nowCardString = "psam1";
        }
        return ret;
    }

    /**
     * 切换38400波特率psam寻卡
     */
    @JavascriptInterface
    public boolean selectPsamBy38400() {
        // Adds icccard-baudrate 19 to the switch to module 1, the same entry the 38400 open
        // methods pass to open.
        LogUtil.si(this.getClass(), "selectPsamBy38400");
        boolean ret = true;
        Bundle param = new Bundle();
        param.putInt("icccard-baudrate", 19);
        int switchRet = cardManager.switchCard(1, param);
        if (switchRet != 0) {
            ret = false;
        } else {
            nowCardString = "psam138400";
        }
        return ret;
    }

    /**
     * 切换psam2寻卡
     */
    @JavascriptInterface
    public boolean selectPsam2() {
        // Switches to module 2 with no options.
        LogUtil.si(this.getClass(), "selectPsam2");
        boolean ret = false;
        Bundle param = new Bundle();
        int switchRet = cardManager.switchCard(2, param);
        if (switchRet != 0) {
            return ret;
        } else {
            ret = true;
            nowCardString = "psam2";
        }
        return ret;
    }

    /**
     * 切换38400波特率psam2寻卡
     */
    @JavascriptInterface
    public boolean selectPsam2By38400() {

        // Switches to module 2 with the icccard-baudrate entry. The label psam238400 is set only
        // on success.
        LogUtil.si(this.getClass(), "selectPsam2By38400");
        boolean ret = false;

        Bundle param = new Bundle();
        param.putInt("icccard-baudrate", 19);
        int switchRet = cardManager.switchCard(2, param);
        if (switchRet != 0) {
            return ret;
        } else {
            nowCardString = "psam238400";
            ret = true;
        }
        return ret;
    }

    /**
     * 向卡片发送apdu命令(异步)
     *
     * @param apdu              发送的apdu命令
     * @param apduCmdListener   结果回调函数
     */
    @JavascriptInterface
    public void transmitApduToCard(@NonNull byte[] apdu, @NonNull OnApduCmdListener apduCmdListener) {
        // Runs on the calling thread even though it takes a callback: the listener is called
        // before this method returns. On success the whole reply object is passed, but only
        // sw.buffer of the status, so sw.len is not passed on. On any non-zero code, onError gets
        // no reason.
        PosByteArray rep = new PosByteArray();
        PosByteArray sw = new PosByteArray();

        LogUtil.si(this.getClass(), ">>>>  apdu with " + nowCardString);
        // apdu.length is passed as the length, so the whole array is sent.
        int ret = cardManager.transmitApduToCard(apdu, apdu.length, rep, sw);
        LogUtil.si(this.getClass(), "transmitApduToCard = " + ret);
        if (ret == 0) {
            apduCmdListener.onSuccess(rep, sw.buffer);
        } else {
            apduCmdListener.onError();
        }
    }

    /**
     * 向卡片发送apdu命令(同步)
     *
     * @param apdu 发送的apdu命令
     * @return 卡片回复
     * null调用失败
     */
    @JavascriptInterface
    public ApduResult transmitApduToCard(@NonNull byte[] apdu) {
        // Wraps reply and status in ApduResult when the code is 0, and returns null otherwise.
        // Callers such as EmvGetData must check for null.
        PosByteArray rep = new PosByteArray();
        PosByteArray sw = new PosByteArray();

        LogUtil.si(this.getClass(), ">>>>  apdu with " + nowCardString);
        int ret = cardManager.transmitApduToCard(apdu, apdu.length, rep, sw);
        LogUtil.si(this.getClass(), "transmitApduToCard = " + ret);
        if (ret == 0) {
            return new ApduResult(rep, sw);
        }
        return null;
    }

    public byte[] EmvGetData(int tag) {
        // Builds a four-byte command with class 0x80 and instruction 0xCA, then the tag's high and
        // low bytes, with no length byte. For example, tag 0x9F36 gives 80 CA 9F 36. The casts
        // keep only the low 16 bits of tag.
        byte []cmdbuf = new byte [4];
        cmdbuf[0]=(byte)0x80;
        cmdbuf[1]=(byte)0xCA;
        cmdbuf[2]=(byte)(tag>>8);
        cmdbuf[3]=(byte)tag;
        LogUtil.se(getClass(), "[EmvGetData]:cmdbuf " + BCDHelper.hex2DebugHexString(cmdbuf, cmdbuf.length));
        ApduResult apduResult = transmitApduToCard(cmdbuf);
        byte []data = null;
        if (apduResult != null) {
            LogUtil.se(getClass(), "[EmvGetData]:apduResult " + BCDHelper.hex2DebugHexString(apduResult.getRep().buffer, apduResult.getRep().len));
            byte[] repBuf = apduResult.getRep().buffer;
            if (repBuf != null) {
                // Clamps to the real array size in case len reports more than the buffer holds.
                int repLen = Math.min(apduResult.getRep().len, repBuf.length);
                // The first two reply bytes are skipped, byte 2 is read as the value length, and
                // the value starts at offset 3. For example, reply 9F 36 02 00 15 gives repLen 5,
                // dataLen 2 and data {00, 15}. A reply shorter than 3 bytes, or a length byte
                // larger than the bytes left, gives null.
                if (repLen >= 3) {
                    int dataLen = repBuf[2] & 0xFF;
                    if (dataLen <= repLen - 3) {
                        data = new byte [dataLen];
                        System.arraycopy(repBuf,3,data,0,dataLen);
                    }
                }
            }
        }
        return data;
    }

    /**
     * 获取所有卡的信息列表
     *
     * @param listCard 存放所有卡的信息的Java List对象。
     * @return 0 成功
     */
    @JavascriptInterface
    public int getCardInfoList(List<PosCardInfo> listCard) {
        // The caller's list is handed to the SDK to fill, and the SDK's code is returned
        // unchanged.
        return cardManager.getCardInfoList(listCard);
    }

    /**
     * 获取指定卡的信息
     *
     * @param cardType 卡类型
     * @param info     卡信息
     * @return 0 成功
     */
    @JavascriptInterface
    public int getCardInfo(int cardType, PosCardInfo info) {
        // Direct pass-through. info is filled by the SDK for the given cardType.
        return cardManager.getCardInfo(cardType, info);
    }

    /**
     *  获取当前激活的id卡信息
     *
     * @param info      返回的无线Id卡信息
     * @return 0 成功
     */
    @JavascriptInterface
    public int getIdCardInfo(PosByteArray info) {
        // No open or detection is done here. It reads the ID card information of whatever card is
        // currently active.
        return cardManager.SidCardGetSidInfo(info);
    }

    /**
     * 向卡片发送apdu命令(异步)
     *
     * @param apdu              发送的apdu命令
     * @param apduCmdListener   结果回调函数
     */
    @JavascriptInterface
    public void transmitApduToIdCard(@NonNull byte[] apdu, @NonNull OnApduCmdListener apduCmdListener) {
        // Uses the ID card command channel instead of transmitApduToCard. That channel returns no
        // separate status word, so onSuccess gets null for it. The listener is called before this
        // method returns.
        PosByteArray rep = new PosByteArray();

        LogUtil.si(this.getClass(), ">>>>  apdu with " + nowCardString);
        int ret = cardManager.SidCardTransmitCmd(apdu, rep);
        LogUtil.si(this.getClass(), "transmitApduToIdCard = " + ret);
        if (ret == 0) {
            apduCmdListener.onSuccess(rep, null);
        } else {
            apduCmdListener.onError();
        }
    }

    /**
     * 向卡片发送apdu命令(同步)
     *
     * @param apdu 发送的apdu命令
     * @return 卡片回复
     * null调用失败
     */
    @JavascriptInterface
    public PosByteArray transmitApduToIdCard(@NonNull byte[] apdu) {
        // Returns the reply object when the code is 0 and null otherwise.
        PosByteArray rep = new PosByteArray();
        LogUtil.si(this.getClass(), ">>>>  apdu with " + nowCardString);
        int ret = cardManager.SidCardTransmitCmd(apdu, rep);
        LogUtil.si(this.getClass(), "transmitApduToIdCard = " + ret);
        if (ret != 0) {
            rep = null;
        }
        return rep;
    }


    /**
     * M1或UL卡验证密钥
     *
     * @param keyType   密钥类型(A/B)
     * @param blkNo     块号
     * @param keyBuf    密钥缓冲区
     * @param serialNum 卡号
     * @return 0 成功
     */
    @JavascriptInterface
    public int M1CardKeyAuth(int keyType, int blkNo, @NonNull byte[] keyBuf, @NonNull byte[] serialNum) {
        // Forwards the arguments unchanged. This class checks neither key nor serial number
        // lengths.
        return cardManager.M1CardKeyAuth(keyType, blkNo, keyBuf, serialNum);
    }

    /**
     * 读取M1或UL卡
     *
     * @param blkNo 块号
     * @param out   读取的数据
     * @return 0 成功
     */
    @JavascriptInterface
    public int M1CardReadBlock(int blkNo, PosByteArray out) {
        // The block contents arrive in out, and the SDK's code is returned as it is.
        return cardManager.M1CardReadBlock(blkNo, out);
    }

    /**
     * 写M1或UL卡
     *
     * @param blkNo  块号
     * @param buffer 数据缓冲区
     * @return 0 成功
     */
    @JavascriptInterface
    public int M1CardWriteBlock(int blkNo, @NonNull byte[] buffer) {
        // Forwards the block number and data unchanged. The buffer length is not checked here.
        return cardManager.M1CardWriteBlock(blkNo, buffer);
    }

    /**
     * M1或UL卡数值操作
     *
     * @param type        操作类型(加值/扣值)
     * @param blkNo       区块号
     * @param money       操作的金额
     * @param updateBlkno 更新的区块号
     * @return 0 成功
     */
    @JavascriptInterface
    public int M1CardOperateBlock(int type, int blkNo, int money, int updateBlkno) {
        // Direct pass-through of operation type, block, amount and target block.
        return cardManager.M1CardOperateBlock(type, blkNo, money, updateBlkno);
    }

    /**
     * 寻高频卡
     * ISO15693 VICC 协议
     *
     * @param timeout 超时时间
     * @param listener 回调函数
     */
    @JavascriptInterface
    public void openVicc(int timeout, @NonNull OnDetectListener listener) {
        // Looks for an ISO 15693 card (mode "v") like the other asynchronous open methods.
        LogUtil.si(this.getClass(), "openVicc");
        removeCard();
        cardManager.registerListener(this.listener);
        callbacklistener = listener;

        Bundle param = new Bundle();
        // Opens module 2, the same module number openIDCardAndDetect uses. The same Bundle is then
        // reused for detection with mode "v".
        int ret = cardManager.open(2, param);
        LogUtil.si(this.getClass(), "open VICC " + ret);
        param.putString("picccard-mode", "v");
        ret = cardManager.detectCard(param, timeout);
        // The label Iso15693 is set even when detectCard fails.
        nowCardString = "Iso15693";
        if (ret != 0) {
            cardManager.unregisterListener(this.listener);
            listener.onError(ret, "Find card error");
        }

    }

    /**
     * VICC卡传输
     * VICC - vicinity IC card，接近式IC卡
     * ISO15693卡
     *
     * @param mode 读取模式
     * @param reqest 请求数据
     * @param ViccListener
     */
    @JavascriptInterface
    public void DetectISO15963CardAndTransmit(int mode, @NonNull byte[] reqest, @NonNull OnViccTransmitListener ViccListener) {
        // Despite its name, it does no detection. It sends one request with the given mode over
        // the VICC channel and calls the listener before returning. The SDK code is not passed to
        // onError.
        PosByteArray rspBuf = new PosByteArray();
        int ret = cardManager.ViccCardTransmitCmd(mode, reqest, rspBuf);
        LogUtil.si(this.getClass(), "DetectISO15963CardAndTransmit = " + ret);
        if (ret == 0) {
            ViccListener.onSuccess(rspBuf);
        } else {
            ViccListener.onError();
        }
    }


    /**
     * 寻存储卡
     *
     * @param timeout 超时时间
     * @param listener 回调函数
     */
    @JavascriptInterface
    public void openMemoryAndDetect(int timeout, @NonNull OnDetectListener listener) {
        // Opens module 8 and detects with an empty options Bundle. Results come through the shared
        // listener, and the label is Memory.
        LogUtil.si(this.getClass(), "openMemoryAndDetect");
        removeCard();
        cardManager.registerListener(this.listener);
        callbacklistener = listener;

        Bundle param = new Bundle();

        int ret = cardManager.open(8, param);
        LogUtil.si(this.getClass(), "open卡片监听 " + ret);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        Bundle bundle = new Bundle();
        ret = cardManager.detectCard(bundle, timeout);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "Memory";
        if (ret != 0) {
            cardManager.unregisterListener(this.listener);
            listener.onError(ret, "Find card error");
        }
    }

    /**
     * 向卡片发送apdu命令(异步)
     *
     * @param apdu              发送的apdu命令
     * @param apduCmdListener 结果回调函数
     */
    @JavascriptInterface
    public void transmitApduToMemoryCard(@NonNull byte[] apdu, @NonNull OnApduCmdListener apduCmdListener) {
        // Sends over the memory-card channel. There is no status word, so onSuccess gets null for
        // it, and the listener is called before returning.
        PosByteArray rep = new PosByteArray();
        LogUtil.si(this.getClass(), ">>>>  apdu with " + nowCardString);
        int ret = cardManager.MemoryCardTransmitCmd(apdu, rep);
        LogUtil.si(this.getClass(), "transmitApduToMemoryCard = " + ret);
        if (ret == 0) {
            apduCmdListener.onSuccess(rep, null);
        } else {
            apduCmdListener.onError();
        }
    }

    /**
     * 向卡片发送apdu命令(同步)
     *
     * @param apdu 发送的apdu命令
     * @return 卡片回复
     */
    @JavascriptInterface
    public PosByteArray transmitApduToMemoryCard(@NonNull byte[] apdu) {
        // Returns the reply object when the code is 0 and null otherwise.
        PosByteArray rep = new PosByteArray();
        LogUtil.si(this.getClass(), ">>>>  apdu with " + nowCardString);
        int ret = cardManager.MemoryCardTransmitCmd(apdu, rep);
        LogUtil.si(this.getClass(), "transmitApduToMemoryCard = " + ret);
        if (ret != 0) {
            rep = null;
        }

        return rep;
    }

    /**
     *  存储卡密钥验证
     * @param code 验证密钥
     * @return
     */
    @JavascriptInterface
    public boolean VerifyMemory4442(@NonNull byte[] code) throws Exception {

        // Builds a TLV request in a 1024-byte scratch buffer. Tag 0x10 carries card type 7, tag
        // 0x11 the command type and tag 0x17 the code. TLVAppend returns the new end offset, which
        // feeds the next append and finally sizes the copy sent to the SDK.
        LogUtil.si(this.getClass(), "VerifyMemory4442 :" + BCDHelper.hex2DebugHexString(code, code.length));

        PosByteArray rep = new PosByteArray();
        int cmdlen = 0;
        byte[] cmdbuf = new byte[1024];
        int ret = 0;

        byte[] cardType = new byte[1];
        cardType[0] = 7;//存储卡
        cmdlen = AppUtil.TLVAppend((short) 0x10, cardType, 0, cmdbuf, cmdlen, cardType.length);

        byte[] cmdType = new byte[1];
        cmdType[0] = 0x04;//  验证密钥的命令类型
        cmdlen = AppUtil.TLVAppend((short) 0x11, cmdType, 0, cmdbuf, cmdlen, cmdType.length);

        cmdlen = AppUtil.TLVAppend((short) 0x17, code, 0, cmdbuf, cmdlen, code.length);

        LogUtil.si(this.getClass(), ">>>>  cmd " + BCDHelper.hex2DebugHexString(cmdbuf, cmdlen));
        byte[] src = new byte[cmdlen];
        System.arraycopy(cmdbuf, 0, src, 0, cmdlen);
        // Only the return code decides the result. The reply in rep is discarded.
        ret = cardManager.MemoryCardTransmitCmd(src, rep);
        LogUtil.si(this.getClass(), "MemoryCardTransmitCmd = " + ret);
        if (ret != 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     *  存储卡更新密钥
     * @param code 更新密钥
     * @return true 为更新密钥成功。
     */
    @JavascriptInterface
    public boolean updateMemory4442(@NonNull byte[] code) {

        // Same request layout as VerifyMemory4442, with command type 0x05 under tag 0x11. Only the
        // return code is used.
        LogUtil.si(this.getClass(), "updateMemory4442 :" + BCDHelper.hex2DebugHexString(code, code.length));

        PosByteArray rep = new PosByteArray();
        int cmdlen = 0;
        byte[] cmdbuf = new byte[1024];
        int ret = 0;

        byte[] cardType = new byte[1];
        cardType[0] = 7;
        cmdlen = AppUtil.TLVAppend((short) 0x10, cardType, 0, cmdbuf, cmdlen, cardType.length);

        byte[] cmdType = new byte[1];
        cmdType[0] = 0x05;//  更新密钥的命令类型
        cmdlen = AppUtil.TLVAppend((short) 0x11, cmdType, 0, cmdbuf, cmdlen, cmdType.length);

        cmdlen = AppUtil.TLVAppend((short) 0x17, code, 0, cmdbuf, cmdlen, code.length);

        LogUtil.si(this.getClass(), ">>>>  cmd " + BCDHelper.hex2DebugHexString(cmdbuf, cmdlen));
        byte[] src = new byte[cmdlen];//命令
        System.arraycopy(cmdbuf, 0, src, 0, cmdlen);
        ret = cardManager.MemoryCardTransmitCmd(src, rep);
        LogUtil.si(this.getClass(), "MemoryCardTransmitCmd = " + ret);
        if (ret != 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 存储卡读取数据
     * @param readoffset 读数据offset
     * @param len  读数据长度
     * @param area  读数据区域
     * @return  数据
     */
    @JavascriptInterface
    public byte[] readMemory4442(int readoffset, int len, int area) {
        // Adds the area under 0x12, the offset under 0x15 and the length under 0x16 to the card
        // type and command 0x02. Each is cast to a single byte. Lengths of 256 or more are refused
        // before any I/O. Offset and area are not range-checked, so an offset of 300 is sent as
        // 300 & 0xFF = 44.
        LogUtil.si(this.getClass(), "readMemory4442  readoffset:"+readoffset+ " len:"+ len+" area:"+area);

        if(len >= 256) {
            LogUtil.si(this.getClass(), "ReadMemory4442 error，Read the data length can't more than 256 bytes");
            return null;
        }

        PosByteArray rep = new PosByteArray();
        int cmdlen = 0;
        byte[] cmdbuf = new byte[1024];
        int ret = 0;

        byte[] cardType = new byte[1];
        cardType[0] = 7;//存储卡
        cmdlen = AppUtil.TLVAppend((short) 0x10, cardType, 0, cmdbuf, cmdlen, cardType.length);

        byte[] cmdType = new byte[1];
        cmdType[0] = 0x02;//  读数据的命令类型
        cmdlen = AppUtil.TLVAppend((short) 0x11, cmdType, 0, cmdbuf, cmdlen, cmdType.length);

        byte[] areatype = new byte[1];
        areatype[0] = (byte) area; //读数据区域

        cmdlen = AppUtil.TLVAppend((short) 0x12, areatype, 0, cmdbuf, cmdlen, areatype.length);

        byte[] address = new byte[1];
        address[0] = (byte)readoffset;//地址

        cmdlen = AppUtil.TLVAppend((short) 0x15, address, 0, cmdbuf, cmdlen, address.length);

        byte[] operlen = new byte[1];
        operlen[0] = (byte)len;// 操作数据长度

        cmdlen = AppUtil.TLVAppend((short) 0x16, operlen , 0, cmdbuf, cmdlen, operlen.length);

        LogUtil.si(this.getClass(), ">>>>  cmd " + BCDHelper.hex2DebugHexString(cmdbuf, cmdlen));
        byte[] request = new byte[cmdlen];
        System.arraycopy(cmdbuf, 0, request, 0, cmdlen);
        ret = cardManager.MemoryCardTransmitCmd(request, rep);
        LogUtil.si(this.getClass(), "MemoryCardTransmitCmd = " + ret);

        if (ret != 0) {
            return null;
        } else {
            // Returns rep.buffer as it is, not trimmed to rep.len.
            return rep.buffer;
        }

    }

    /**
     *  存储卡写入数据
     * @param writeoffset 写数据offset
     * @param writedata 写入数据
     * @param area  写数据区域
     * @return true为写入数据成功，其它为写入数据失败
     */
    @JavascriptInterface
    public boolean writeMemory4442(int writeoffset, @NonNull byte[]writedata, int area) {
        // Same layout as readMemory4442, with command 0x03 and the data bytes under 0x17 in place
        // of a length. The length check refuses 256 bytes or more, so 255 is the largest write
        // sent.
        LogUtil.si(this.getClass(), "writeMemory4442  writeoffset:"+writeoffset+ " area:"+ area+" writedata:"+ BCDHelper.hex2DebugHexString(writedata, writedata.length));

        if(writedata.length >= 256) {
            LogUtil.si(this.getClass(), "readMemory4442出错，写数据长度不能超过256字节");
            LogUtil.si(this.getClass(), "readMemory4442 error，Write data length can't more than 256 bytes");
            return false;
        }

        PosByteArray rep = new PosByteArray();
        int cmdlen = 0;
        byte[] cmdbuf = new byte[1024];
        int ret = 0;

        byte[] cardType = new byte[1];
        cardType[0] = 7;//存储卡
        cmdlen = AppUtil.TLVAppend((short) 0x10, cardType, 0, cmdbuf, cmdlen, cardType.length);

        byte[] cmdType = new byte[1];
        cmdType[0] = 0x03;//  写数据的命令类型
        cmdlen = AppUtil.TLVAppend((short) 0x11, cmdType, 0, cmdbuf, cmdlen, cmdType.length);

        byte[] areatype = new byte[1];
        areatype[0] = (byte) area; //存储区域

        cmdlen = AppUtil.TLVAppend((short) 0x12, areatype, 0, cmdbuf, cmdlen, areatype.length);

        byte[] address = new byte[1];
        address[0] = (byte)writeoffset;//写数据偏移量

        cmdlen = AppUtil.TLVAppend((short) 0x15, address, 0, cmdbuf, cmdlen, address.length);

        cmdlen = AppUtil.TLVAppend((short) 0x17, writedata, 0, cmdbuf, cmdlen, writedata.length);

        LogUtil.si(this.getClass(), ">>>>  cmd " + BCDHelper.hex2DebugHexString(cmdbuf, cmdlen));
        byte[] request = new byte[cmdlen];
        System.arraycopy(cmdbuf, 0, request, 0, cmdlen);
        ret = cardManager.MemoryCardTransmitCmd(request, rep);
        LogUtil.si(this.getClass(), "MemoryCardTransmitCmd = " + ret);
        if (ret != 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 查询存储卡的pac密钥次数
     * @return Pac密钥次数
     */
    @JavascriptInterface
    public int pacMemory4442() {
        // Sends only the card type and command 0x06. On success the first reply byte is widened as
        // a signed Java byte, so a reply byte of 0x03 returns 3. -1 is returned on a non-zero
        // code.
        LogUtil.si(this.getClass(), "pacMemory4442:");

        PosByteArray rep = new PosByteArray();
        int cmdlen = 0;
        byte[] cmdbuf = new byte[1024];
        int ret = 0;

        byte[] cardType = new byte[1];
        cardType[0] = 7;//存储卡
        cmdlen = AppUtil.TLVAppend((short) 0x10, cardType, 0, cmdbuf, cmdlen, cardType.length);

        byte[] cmdType = new byte[1];
        cmdType[0] = 0x06;//  查询存储卡次数的命令类型
        cmdlen = AppUtil.TLVAppend((short) 0x11, cmdType, 0, cmdbuf, cmdlen, cmdType.length);

        LogUtil.si(this.getClass(), ">>>>  cmd " + BCDHelper.hex2DebugHexString(cmdbuf, cmdlen));
        byte[] request = new byte[cmdlen];
        System.arraycopy(cmdbuf, 0, request, 0, cmdlen);
        ret = cardManager.MemoryCardTransmitCmd(request, rep);
        LogUtil.si(this.getClass(), "MemoryCardTransmitCmd = " + ret);
        if (ret != 0) {
            return -1;
        } else {
            return rep.buffer[0];
        }
    }

    /**
     * 向身份证模块发送设置命令
     * @return 卡片回复，失败返回null
     */
    @JavascriptInterface
    private PosByteArray setApduTime() {
        // Sends a five-byte command on the ID card channel. Only four bytes are assigned, so
        // request[4] keeps Java's default of 0. Returns the reply, or null on a non-zero code.
        LogUtil.si(this.getClass(), "setApduTime:");
        PosByteArray rep = new PosByteArray();
        byte[] request = new byte[5];
        request[0] = 0x67;
        request[1] = 0x03;
        request[2] = 0x1F;
        request[3] = (byte) 0xfe;

        LogUtil.si(this.getClass(), ">>>>  cmd " + BCDHelper.hex2DebugHexString(request, request.length));
        int ret = cardManager.SidCardTransmitCmd(request, rep);
        LogUtil.si(this.getClass(), "SidCardTransmitCmd = " + ret);
        if (ret != 0) {
            rep = null;
        }
        return rep;
    }

    @JavascriptInterface
    public int resetCard() {
        // Direct pass-through of the SDK's reset and its code.
        return cardManager.resetCard();
    }

    /**
     * 取消所有卡寻卡,关闭所有的卡类型模块
     *
     * @return 0：成功
     */
    @JavascriptInterface
    public int removeCard() {
        // The open methods call this first. Unregistering before close means no callback from the
        // cancelled search reaches its caller. callbacklistener and nowCardString are left as they
        // were.
        cardManager.unregisterListener(listener);
        return cardManager.close();
    }

    /**
     * 检测接触式IC卡是否插入
     */
    @JavascriptInterface
    public boolean isCardInster() {
        // Closes everything, opens contact slot 0 and runs one immediate detection. Any code of 1
        // or more counts as a card present; 0 and negative error codes both count as absent.
        // Because it calls removeCard, it also cancels a pending asynchronous search. Unlike the
        // synchronous opens, it does not restore the RF registers.
        LogUtil.si(this.getClass(), "isCardInster");

        removeCard();

        Bundle param = new Bundle();
        param.putInt("icccard-slot", 0);

        int ret = cardManager.open(3, param);
        LogUtil.si(this.getClass(), "open卡片监听 " + ret);
        LogUtil.si(this.getClass(), "Open card listening " + ret);

        Bundle bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0);
        bundle.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
        LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
        nowCardString = "cpu";

        if (ret >= 1) {
            isCardInster = true;
        } else {
            isCardInster = false;
        }
        return isCardInster;
    }




    /**
     * 设置RF天线场强寄存器
     *
     * @param rfregA
     * @param rfregB
     */
    @JavascriptInterface
    public void setRFRegister(int rfregA, int rfregB) {
        // Writes both registers at RF_REGISTER_ADDR and ignores the return codes. The shared
        // listener and the synchronous opens call this with the constructor's defaults. A client
        // may pass other values, which stay until the next restore.
        accessoryManager.setRFRegister(PosAccessoryManager.RF_REGISTER_TYPE_A, PosAccessoryManager.RF_REGISTER_ADDR, rfregA);
        accessoryManager.setRFRegister(PosAccessoryManager.RF_REGISTER_TYPE_B, PosAccessoryManager.RF_REGISTER_ADDR, rfregB);
    }

    @JavascriptInterface
    public void setParams(PosCardManager.Parameters params) {
        // Pair with getParams for the get, change, set sequence, as the constructor does for
        // detection optimization.
        cardManager.setParameters(params);
    }

    @JavascriptInterface
    public PosCardManager.Parameters getParams() {
        // Returns the SDK's Parameters object. Changes to it take effect only after setParams
        // passes it back.
        return cardManager.getParameters();
    }
}

/*
 * A process-wide singleton that forwards accessory requests (LEDs, beeper, clock, versions, RF
 * registers, factory flags, cash box, scanner LED, raw commands) to the remote service registered
 * as "com.pos.service.accessory". Almost every public method is a thin pass-through that looks up
 * the service again on each call and turns a RemoteException into -1, null or nothing. A few
 * helpers build or parse TLV payloads around those calls. Events flow the other way: the service
 * calls an AccessoryListener stub on a binder thread, which posts messages to an EventHandler,
 * which fans them out to the registered EventListeners on the handler's looper thread.
 */
package com.pos.sdk.accessory;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.pos.sdk.PosConstants;
import com.pos.sdk.PosLog;
import com.pos.sdk.servicemanager.PosServiceManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosTlv;
import com.pos.sdk.utils.PosUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Provides methods to control some accessories.
 */
public class PosAccessoryManager {

    /**
     * Gates only the debug logging in registerListener, unregisterListener and the event dispatch;
     * it does not change behaviour.
     */
    private static final boolean DEBUG = PosConstants.DEBUG;
    private static final String TAG = "PosAccessoryManager";

    // Led type
    public static final int LED_RED                                         = (0x01 << 7);
    /**
     * Together with LED_RED, each LED constant is a distinct single bit (0x80, 0x40, 0x20, 0x10),
     * so OR-ing two of them, for example red and green, gives 0xA0 with no overlap.
     */
    public static final int LED_YELLOW                                      = (0x01 << 6);
    public static final int LED_GREEN                                       = (0x01 << 5);
    public static final int LED_BLUE                                        = (0x01 << 4);

    // Version type
    public static final int VERSION_TYPE_SP                                 = 1;
    public static final int VERSION_TYPE_MP                                 = 2;
    public static final int VERSION_TYPE_AP                                 = 3;
    public static final int VERSION_TYPE_HW                                 = 4;
    public static final int VERSION_TYPE_SDK                                = 5;
    public static final int VERSION_TYPE_PSN                                = 6;
    public static final int VERSION_TYPE_DSN                                = 7;
    public static final int VERSION_TYPE_DSN2                               = 8;
    public static final int VERSION_TYPE_KERNEL                             = 9;
    public static final int VERSION_TYPE_FLASHID                            = 10;
    public static final int VERSION_TYPE_CUSTOMER_NAME                      = 11;
    public static final int VERSION_TYPE_CUSTOMER_SUBNAME                   = 12;
    /**
     * The version type constants are passed unchanged to getVersion(int); this one sits far above
     * the built-in range 1 to 12.
     */
    public static final int VERSION_TYPE_EXTERNAL_BASE                      = 0xFF00;

    // RF Register Address
    public static final int RF_REGISTER_TYPE_A                              = 0x3D;
    public static final int RF_REGISTER_TYPE_B                              = 0x3E;
    /**
     * Together with RF_REGISTER_TYPE_A_OCCV, the values 0x31 through 0x3C bound the range that
     * setRFTempRegister sends as a single byte. That range also contains 0x36 to 0x39 declared
     * below; 0x36 is caught by an earlier branch and sent as an int.
     */
    public static final int RF_REGISTER_TYPE_A_OCCV                         = 0x31;
    public static final int RF_REGISTER_TYPE_M1_OCCV                        = 0x32;
    public static final int RF_REGISTER_TYPE_A_MICV                         = 0x33;
    public static final int RF_REGISTER_TYPE_B_MICV                         = 0x34;
    public static final int RF_REGISTER_TYPE_F_MICV                         = 0x35;
    public static final int RF_REGISTER_TYPE_A_ANTENNA_GAIN                 = 0x3A;
    public static final int RF_REGISTER_TYPE_B_ANTENNA_GAIN                 = 0x3B;
    public static final int RF_REGISTER_TYPE_F_ANTENNA_GAIN                 = 0x3C;


    public static final int RF_REGISTER_ADDR                                = 0x27;
    public static final int RF_REGISTER_CACHE_BUF_SIZE                      = 0x36;
    public static final int RF_REGISTER_TYPE_F_SENSITIVITY                  = 0x39;
    public static final int RF_REGISTER_PERMIT_TYPE_FOR_DETECT              = 0x3F;
    public static final int RF_REGISTER_TYPE_F                              = 0x40;
    public static final int RF_REGISTER_TYPE_ISO15693                       = 0x41;
    public static final int RF_REGISTER_POLLING                             = 0x56;
    public static final int RF_REGISTER_ACTIVE                              = 0x57;
    public static final int RF_REGISTER_WUPA                                = 0x54;
    public static final int RF_REGISTER_WUPB                                = 0x55;
    public static final int RF_REGISTER_TRANSAC_A                           = 0x58;
    public static final int RF_REGISTER_TRANSAC_B                           = 0x59;
    public static final int RF_REGISTER_DIGITAL_TEST                        = 0x50;
    public static final int RF_REGISTER_CARRIER_ON                          = 0x51;
    public static final int RF_REGISTER_CARRIER_OFF                         = 0x52;
    public static final int RF_REGISTER_CARRIER_RESET                       = 0x53;
    public static final int RF_REGISTER_TYPE_A_SENSITIVITY                  = 0x37;
    public static final int RF_REGISTER_TYPE_B_SENSITIVITY                  = 0x38;
    public static final int RF_REGISTER_TYPE_A_MODULATION_SOURCE            = 0x4A;
    public static final int RF_REGISTER_TYPE_B_MODULATION_SOURCE            = 0x4B;
    public static final int RF_REGISTER_TYPE_F_MODULATION_SOURCE            = 0x4C;
    public static final int RF_REGISTER_TYPE_A_MODULATION_TABLE             = 0x4D;
    public static final int RF_REGISTER_TYPE_B_MODULATION_TABLE             = 0x4E;
    public static final int RF_REGISTER_TYPE_F_MODULATION_TABLE             = 0x4F;

    // 系统信息
    public static final int SYSTEM_INFO_TAG_BATTERY_VOLTAGE                 = 0xA1;

    /**
     * These message codes are private to this class: AccessoryListener stamps them on messages and
     * EventHandler switches on them.
     */
    private static final int ACCESSORY_MSG_ONINFO                           = 1;
    private static final int ACCESSORY_MSG_ONERROR                          = 2;
    private static final int ACCESSORY_MSG_ONTRANSMIT_RAW_CMD_RET           = 3;

    /**
     * Set once in the constructor; when it is null, AccessoryListener drops every incoming event.
     */
    private EventHandler mEventHandler;
    private AccessoryListener mAccessoryListener;
    /**
     * Guarded by synchronizing on the list itself, both when it is changed and when it is
     * snapshotted for dispatch.
     */
    private ArrayList<EventListener> mListeners = new ArrayList<EventListener>();
    /**
     * Created eagerly at class initialisation, so the constructor's looper choice belongs to
     * whichever thread first loads this class.
     */
    private static PosAccessoryManager mInstance = new PosAccessoryManager();

    /**
     * Callbacks run on the EventHandler's looper thread, not on the binder thread the service
     * calls in on.
     */
    public interface EventListener {
        void onInfo(PosAccessoryManager accessoryManager, int what, int extra);

        void onError(PosAccessoryManager accessoryManager, int what, int extra);

        void onTransmitRawCmdRet(PosAccessoryManager accessoryManager, byte[] rspData);
    }

    /**
     * Private, so getDefault() returns the only instance.
     */
    private PosAccessoryManager() {
        Looper looper;
        // The calling thread's looper is preferred, so events are delivered on the thread that
        // first loaded the class if it has a looper; otherwise they go to the main thread.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            // With no looper at all, events from the service are silently discarded.
            mEventHandler = null;
        }
        // One stub instance is kept for the life of the singleton, so the same binder object is
        // registered and unregistered with the service.
        mAccessoryListener = new AccessoryListener();
    }

    public static PosAccessoryManager getDefault() {
        return mInstance;
    }

    /**
     * Looked up on every call rather than cached, so each request goes to whatever service is
     * currently registered under that name.
     */
    private IPosAccessoryService getService() {
        return IPosAccessoryService.Stub.asInterface(ServiceManager.getService("com.pos.service.accessory"));
    }

    /**
     * The void setters (setDateTime, setLed, setLedFlash, setBeep, setRFRegister) only print a
     * RemoteException, so the caller cannot tell that a call failed.
     */
    public void setDateTime(byte[] timeStr){
        try {
            getService().setDateTime(timeStr);
        } catch (RemoteException e){
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the remote call throws, so callers must null-check the result.
     */
    public byte[] getDateTime(){
        try {
            return getService().getDateTime();
        } catch (RemoteException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @return SP version.
     */
    public String getSpVersion() {
        try {
            // Of the version getters shown, only this one runs PosUtils.checkVersion before the
            // remote query.
            PosUtils.checkVersion(TAG);
            return getService().getSpVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @return AP version.
     */
    public String getApVersion() {
        try {
            return getService().getApVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @return SDK version.
     */
    public String getSdkVersion() {
        try {
            return getService().getSdkVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @return version string, or null on failure.
     */
    public String getVersion(int type) {
        try {
            return getService().getVersion(type);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setLed(int color, boolean onOff){
        try {
            getService().setLed(color, onOff);
        } catch (RemoteException e){
            e.printStackTrace();
        }
    }

    public void setLedFlash(int flags, int ontimeInterval, int offtimeInterval){
        try {
            getService().setLedFlash(flags, ontimeInterval, offtimeInterval);
        } catch (RemoteException e){
            e.printStackTrace();
        }
    }
    public void setBeep(boolean onOff, int times, int millisonDuration){
        try {
            getService().setBeep(onOff, times, millisonDuration);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setRFRegister(int slotType, int addr , int data){
        try{
            getService().setRFRegister(slotType, addr, data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like the other int-returning pass-throughs, this returns -1 when the remote call throws; any
     * other value and the contents of the PosByteArray out-parameter come from the service.
     */
    public int getRFRegister(byte[] reqData, PosByteArray rspData){
        try {
            return getService().getRFRegister(reqData, rspData);
        } catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    public int getAttackedLogs(byte[] reqData, PosByteArray posByteArray){
        try {
            return getService().getAttackedLogs(reqData , posByteArray);
        } catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    public int switchI2CInteractive(byte[] reqData , PosByteArray posByteArray){
        try {
            return getService().switchI2CInteractive(reqData , posByteArray);
        } catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The sync flag is forwarded unchanged; this method does not itself wait for or route any
     * callback.
     */
    public int transmitRawCmd(boolean sync, byte[] reqData, PosByteArray rspData){
        try {
            return getService().transmitRawCmd(sync, reqData, rspData);
        } catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * @return
     * -1 : Failed.
     */
    public int getRFRegisterValue(int slotType, int addr){
        try {
            return getService().getRFRegisterValue(slotType, addr);
        } catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Set factory flag.
     */
    public int setFactoryFlag(int flag) {
        try {
            return getService().setFactoryFlag(flag);
        } catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Get factory flag
     */
    public int getFactoryFlag(int flag) {
        try {
            return getService().getFactoryFlag(flag);
        } catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Clear factory flag.
     */
    public int clearFactoryFlag(int flag) {
        try {
            return getService().clearFactoryFlag(flag);
        } catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    public int setRFRegisterRaw(byte[] data){
        try{
            return getService().setRFRegisterRaw(data);
        }
        catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    public int setRFTempRegisterRaw(byte[] data){
        try{
            return getService().setRFTempRegisterRaw(data);
        }
        catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    public int getRFTempRegisterValueRaw(byte[] data , PosByteArray posByteArray){
        try {
            return getService().getRFTempRegisterValueRaw(data, posByteArray);
        } catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }



    public int setParameters(byte[] data, PosByteArray posByteArray){
        try {
            return getService().setParameters(data, posByteArray);
        } catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    public int setProperty(String key, String value){
        try {
            return getService().setProperty(key, value);
        } catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Fetches the whole system-info block with an empty request and extracts one TLV entry by tag,
     * for example SYSTEM_INFO_TAG_BATTERY_VOLTAGE (0xA1).
     */
    public int getSystemInfo(int tag, PosByteArray bytes) {

        // A null out-parameter is rejected before any remote call is made.
        if (bytes == null) {
            PosLog.e(TAG, "getSystemInfo:: invalid parameters!");
            return -1;
        }

        PosByteArray posByteArray = new PosByteArray();
        // The raw overload is called with an empty request; the reply is parsed as a sequence of
        // TLV objects.
        int ret = getSystemInfo(new byte[]{}, posByteArray);

        // If the call failed or returned no buffer, bytes is left untouched while the non-zero ret
        // is still returned.
        if (ret == 0 && posByteArray.buffer != null) {
            PosTlv posTlv = new PosTlv(posByteArray.buffer);
            while (posTlv.isValidObject()) {
                if (posTlv.getTag() == tag) {
                    byte[] data = posTlv.getData();

                    // The copy keeps the caller's buffer independent of the parsed reply; only the
                    // first entry with a matching tag is taken.
                    bytes.buffer = Arrays.copyOf(data, data.length);
                    bytes.len = data.length;
                    break;
                }
                posTlv.nextObject();
            }
        }

        // Returns the raw call's status even when no entry matched, so a 0 result with
        // bytes.buffer still unset means the tag was absent.
        return ret;
    }

    /**
     * Passes the request straight to the service; the tag-based overload above builds on this
     * call.
     */
    public int getSystemInfo(byte[] reqData, PosByteArray posByteArray) {
        try {
            return getService().getSystemInfo(reqData, posByteArray);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int setScannerLed(boolean onOff){
        try {
            return getService().setScannerLed(onOff);
        } catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    public int openCashbox(){
        try {
            return getService().openCashbox();
        } catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 获取AP各子板的版本
     *
     * @return 子板版本号
     */
    public String getSpVersionEx(int spID) {
        try {
            return getService().getSpVersionEx(spID);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    public int setParametersEx(int spID, byte[] reqData, PosByteArray posByteArray){
        try {
            return getService().setParametersEx(spID, reqData, posByteArray);
        } catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Sends a TLV with tag 0x8F holding one byte (1 for on, 0 for off) to the given sub-board; no
     * response buffer is requested.
     */
    public int setScannerLed(int spId, boolean onOff){
        byte[] reqData = PosTlv.constructTlvObject(0x8F, new byte[]{(byte) (onOff ? 1 : 0)});

        return setParametersEx(spId, reqData, null);
    }

    public int openCashbox(int spId){

        // The cash box on a sub-board is driven as two 0x8F writes: first the bytes {0x0, 0x0},
        // then {0x0, 0x1}.
        byte[] reqData = PosTlv.constructTlvObject(0x8F, new byte[]{0x0, 0x0});

        int ret = setParametersEx(spId, reqData, null);
        // The second write is sent only if the first returned 0, so a failure returns the first
        // call's code.
        if (ret == 0) {
            // Waits 500 ms between the two writes; dropping the pause would send them back to
            // back.
            PosUtils.delayms(500);

            reqData = PosTlv.constructTlvObject(0x8F, new byte[]{0x0, 0x1});

            ret = setParametersEx(spId, reqData, null);
        }
            return ret;
    }

    public int transmitRawCmdEx(int spId, boolean sync, byte[] reqData, PosByteArray rspData){
        try {
            return getService().transmitRawCmdEx(spId, sync, reqData, rspData);
        } catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    // only can set one for every time.
    public int setRFTempRegister(int tag, int addr, int value) {
        // Starts at -1 so that any exception thrown while building the TLV or sending it leaves -1
        // as the result.
        int ret = -1;
        // construct the tlv.
        try {
            byte[] reqData;
            // For the type A and B tags the address and value are packed into one short as address
            // high byte and value low byte: addr 0x12 with value 0x34 gives 0x1234. A value above
            // 0xFF would spill into the address byte.
            if (tag == RF_REGISTER_TYPE_A || tag == RF_REGISTER_TYPE_B) {
                reqData = PosTlv.constructTlvObject(tag, (short) (addr << 8 | value));
            } else if (tag == RF_REGISTER_CACHE_BUF_SIZE) {
                reqData = PosTlv.constructTlvObject(tag, value);
            } else if (tag >= RF_REGISTER_TYPE_A_OCCV && tag <= RF_REGISTER_TYPE_F_ANTENNA_GAIN) {
                reqData = PosTlv.constructTlvObject(tag, (byte) value);
            } else {
                reqData = PosTlv.constructTlvObject(tag, value);
            }

            // send tlv to SP
            ret = setRFTempRegisterRaw(reqData);

            if (ret != 0) {
                PosLog.e(TAG, "setRFRegister:: failed!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads every temporary RF register in one call and picks out a single value. The result is -1
     * when the tag or address is not found or the length cannot be decoded; if the service call
     * itself fails, its non-zero status is returned.
     */
    public int getRFTempRegisterValue(int tag, int addr) {
        int ret = -1;
        PosByteArray posByteArray = new PosByteArray();
        try {
            // A null request asks for the full set; the reply is walked object by object until a
            // matching tag yields a value.
            ret = getService().getRFTempRegisterValueRaw(null, posByteArray);

            if (ret == 0) {
                PosTlv posTlv = new PosTlv(posByteArray.buffer);
                while (posTlv.isValidObject()) {
                    if (posTlv.getTag() == tag) {
                        byte[] data = posTlv.getData();
                        switch (tag) {
                            // Example: data {0x10, 0x05, 0x12, 0x34} with addr 0x12 returns 0x34.
                            // If no pair matches, the walk continues with the following TLV
                            // objects.
                            case RF_REGISTER_TYPE_A:
                            case RF_REGISTER_TYPE_B:
                                // data holds (address, value) byte pairs
                                for (int i = 0; i < data.length; i += 2) {
                                    if ((data[i] & 0xFF) == addr) {
                                        ret = data[i + 1] & 0xFF;
                                        return ret;
                                    }
                                }

                                break;

                            // Other tags are decoded by data length: 1 byte unsigned, 2 or 4 bytes
                            // big-endian. With 4 bytes, a stored 0xFFFFFFFF comes out as -1, the
                            // same value as "not found".
                            default:
                                switch (data.length) {
                                    case 1:
                                        ret = data[0] & 0xFF;
                                        return ret;
                                    case 2:
                                        ret = PosUtils.bytesToShortBe(data);
                                        return ret;
                                    case 4:
                                        ret = PosUtils.bytesToIntBe(data);
                                        return ret;
                                    default:
                                        PosLog.e(TAG, "getRFTempRegisterValue:: Parse value length error, len= " + data.length);
                                        break;
                                }

                                break;
                        }
                    }
                    posTlv.nextObject();
                }
                // Reached only when the service returned 0 but no matching value was decoded, so
                // the success status is not returned as a register value.
                ret = -1;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Null and duplicate listeners are ignored.
     */
    public void registerListener(EventListener listener) {
        synchronized (mListeners) {

            if (DEBUG) {
                PosLog.d(TAG, "registerListener listener= " + listener);
            }

            if (listener != null && !mListeners.contains(listener)) {
                // When the service does not support several callback users, the list is cleared,
                // so only the newest listener is kept.
                if (!PosServiceManager.getDefault().isSupportMultiUsersCallback()) {
                    mListeners.clear();
                }
                mListeners.add(listener);

                // The shared stub is registered with the service only when the list goes from
                // empty to one entry. In single-listener mode every new listener brings the size
                // back to 1, so the registration call is repeated each time.
                if (mListeners.size() == 1) {
                    try {
                        getService().registerListener(mAccessoryListener);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Logging happens outside the lock, unlike in registerListener.
     */
    public void unregisterListener(EventListener listener) {
        if (DEBUG) {
            PosLog.d(TAG, "unregisterListener listener= " + listener);
        }

        synchronized (mListeners) {

            mListeners.remove(listener);

            // Unregisters the stub whenever the list ends up empty, including when the listener
            // was never registered and the list was already empty.
            if (mListeners.size() == 0) {
                try {
                    getService().unregisterListener(mAccessoryListener);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Runs on the looper chosen in the constructor and turns each message back into an
     * EventListener callback.
     */
    private class EventHandler extends Handler {

        private PosAccessoryManager mAccessoryManager;

        public EventHandler(PosAccessoryManager accessoryManager, Looper looper) {
            super(looper);
            mAccessoryManager = accessoryManager;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case ACCESSORY_MSG_ONINFO:
                    synchronized (mListeners) {
                        // Iterating over a copy lets a listener register or unregister from inside
                        // its callback without disturbing the loop; the lock is reentrant for the
                        // same thread.
                        for (EventListener listener : new ArrayList<EventListener>(mListeners)) {
                            try {
                                if (DEBUG) {
                                    PosLog.d(TAG, "onInfo listener= " + listener + ", msg.arg1= " + msg.arg1 + ", msg.arg2=" + msg.arg2);
                                }
                                listener.onInfo(mAccessoryManager, msg.arg1, msg.arg2);
                            } catch (Exception ex) {
                                // One listener throwing is logged, and the remaining listeners are
                                // still called.
                                PosLog.e(TAG, "Listener for onInfo failed", ex);
                            }
                        }
                    }
                    break;

                case ACCESSORY_MSG_ONERROR:
                    synchronized (mListeners) {
                        for (EventListener listener : new ArrayList<EventListener>(mListeners)) {
                            try {
                                if (DEBUG) {
                                    PosLog.d(TAG, "onError listener= " + listener + ", msg.arg1= " + msg.arg1 + ", msg.arg2=" + msg.arg2);
                                }
                                listener.onError(mAccessoryManager, msg.arg1, msg.arg2);
                            } catch (Exception ex) {
                                PosLog.e(TAG, "Listener for onError failed", ex);
                            }
                        }
                    }
                    break;

                case ACCESSORY_MSG_ONTRANSMIT_RAW_CMD_RET:
                    synchronized (mListeners) {
                        for (EventListener listener : new ArrayList<EventListener>(mListeners)) {
                            try {
                                if (DEBUG) {
                                    PosLog.d(TAG, "onTransmitRawCmdRet listener= " + listener);
                                }
                                listener.onTransmitRawCmdRet(mAccessoryManager, (byte[]) msg.obj);
                            } catch (Exception ex) {
                                PosLog.e(TAG, "Listener for onTransmitRawCmdRet failed", ex);
                            }
                        }
                    }

                default:
                    break;
            }
        }
    }

    /**
     * The binder stub the service calls into, on a binder thread. Each callback only posts a
     * message, so listener code never runs on the binder thread.
     */
    private class AccessoryListener extends IPosAccessoryListener.Stub {

        @Override
        public void onInfo(int what, int extra) throws RemoteException {
            if (mEventHandler != null) {
                // what and extra travel as arg1 and arg2, which EventHandler hands to onInfo or
                // onError unchanged.
                mEventHandler.sendMessage(mEventHandler.obtainMessage(ACCESSORY_MSG_ONINFO, what, extra));
            }
        }

        @Override
        public void onError(int what, int extra) throws RemoteException {
            if (mEventHandler != null) {
                mEventHandler.sendMessage(mEventHandler.obtainMessage(ACCESSORY_MSG_ONERROR, what, extra));
            }
        }

        @Override
        public void onTransmitRawCmdRet(byte[] rspData) {
            if (mEventHandler != null) {
                // The response bytes travel as msg.obj, and the same array is passed to every
                // listener.
                mEventHandler.sendMessage(mEventHandler.obtainMessage(ACCESSORY_MSG_ONTRANSMIT_RAW_CMD_RET, rspData));
            }
        }
    }

}

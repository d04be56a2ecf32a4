package com.pos.sdk.card;

import android.app.ActivityThread;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pos.sdk.PosLog;
import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.cardreader.PosIccCardReader;
import com.pos.sdk.cardreader.PosMagCardReader;
import com.pos.sdk.cardreader.PosMemoryCardReader;
import com.pos.sdk.cardreader.PosMifareCardReader;
import com.pos.sdk.cardreader.PosPiccCardReader;
import com.pos.sdk.cardreader.PosPsamCardReader;
import com.pos.sdk.cardreader.PosSidCardReader;
import com.pos.sdk.cardreader.PosViccCardReader;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosParameters;
import com.pos.sdk.utils.PosUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One front over the card readers of {@link PosCardReaderManager}: card modules are opened
 * together, a card is looked for on all of them at once, and commands go to the reader of the
 * card found (or switched to).
 * <p>
 * Modules are bits: {@link #CARD_TYPE_ICC} contact IC (bundle "icccard-slot": 0 user card, 1 and
 * 2 PSAM; "icccard-baudrate"), {@link #CARD_TYPE_PICC} contactless, {@link #CARD_TYPE_MAG}
 * magstripe ("magcard-fetch-data-type"), {@link #CARD_TYPE_MEMORY} memory card. Detection
 * reports the module of the card found.
 */
public class PosCardManager {
    private static final String TAG = "PosCardManager";

    public static final int CARD_TYPE_ICC = 1;
    public static final int CARD_TYPE_PICC = 2;
    public static final int CARD_TYPE_MAG = 4;
    public static final int CARD_TYPE_MEMORY = 8;

    /** onError what: no card came before the timeout. */
    public static final int ERROR_TIMEOUT = 1;
    /** onError what: a reader failed while looking; extra holds its code. */
    public static final int ERROR_DETECT = 2;

    private static final PosCardManager mInstance = new PosCardManager();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<EventListener> mListeners = new ArrayList<EventListener>();
    private Parameters mParameters = new Parameters();
    /** The readers open, as CARDREADER_TYPE_* bits. */
    private int mOpened;
    /** The contact slot in use: 0 user card, 1 and 2 PSAM, -1 none. */
    private int mSlot = -1;
    /** The module of the card found or switched to, which commands go to. */
    private int mCurrent;
    /** Whether the contactless card found is a Mifare card (its reader then carries the APDUs). */
    private boolean mMifare;
    /** Bumped by each detection and by close; a watch or an event of an older number is dropped. */
    private int mWatch;

    public interface EventListener {
        void onCardDetected(PosCardManager cardManager, int cardType);

        void onError(PosCardManager cardManager, int what, int extra);

        void onInfo(PosCardManager cardManager, int what, int extra);
    }

    /**
     * Card manager parameters.
     */
    public static class Parameters extends PosParameters {
        public static final String KEY_PICC_DETECT_OPTIMIZATION = "picc-detect-optimization";

        /**
         * With the optimisation on, a detection with a timeout looks at the readers every 20 ms
         * instead of every 100 ms, so a card is found sooner.
         */
        public void PiccCardSetDetectOptimization(boolean on) {
            set(KEY_PICC_DETECT_OPTIMIZATION, on);
        }
    }

    private PosCardManager() {
    }

    public static PosCardManager getDefault() {
        return mInstance;
    }

    public synchronized Parameters getParameters() {
        Parameters params = new Parameters();
        params.unflatten(mParameters.flatten());
        return params;
    }

    public synchronized void setParameters(Parameters params) {
        mParameters = params;
    }

    public void registerListener(EventListener listener) {
        synchronized (mListeners) {
            if (listener != null && !mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void unregisterListener(EventListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Opens the readers of the modules given as bits; modules already open stay as they are.
     *
     * @return 0 when every reader opened, else the code of one that failed
     */
    public synchronized int open(int types, Bundle bundle) {
        Bundle b = bundle == null ? new Bundle() : bundle;
        int ret = 0;
        if ((types & CARD_TYPE_ICC) != 0) {
            ret = openContact(b.getInt("icccard-slot", 0), b);
        }
        int[] readers = {PosCardReaderManager.CARDREADER_TYPE_PICC, PosCardReaderManager.CARDREADER_TYPE_MIFARE,
                PosCardReaderManager.CARDREADER_TYPE_VICC, PosCardReaderManager.CARDREADER_TYPE_SID,
                PosCardReaderManager.CARDREADER_TYPE_MAG, PosCardReaderManager.CARDREADER_TYPE_MEMORY};
        int[] modules = {CARD_TYPE_PICC, CARD_TYPE_PICC, CARD_TYPE_PICC, CARD_TYPE_PICC, CARD_TYPE_MAG, CARD_TYPE_MEMORY};
        for (int i = 0; i < readers.length; i++) {
            if ((types & modules[i]) != 0) {
                int r = openReader(readers[i], 0, b);
                ret = ret == 0 ? r : ret;
            }
        }
        return ret;
    }

    /**
     * Cancels any detection and closes every reader open.
     *
     * @return 0, or the code of a reader that failed to close
     */
    public synchronized int close() {
        mWatch++;
        int ret = 0;
        for (int type = 1; type <= PosCardReaderManager.CARDREADER_TYPE_FELICA; type <<= 1) {
            if ((mOpened & type) != 0) {
                int r = closeReader(type);
                ret = ret == 0 ? r : ret;
            }
        }
        mOpened = 0;
        mSlot = -1;
        mCurrent = 0;
        return ret;
    }

    /**
     * Looks for a card at the open modules. "picccard-mode" names the contactless kinds: an int
     * character ('m' is 109) or a string like "a,b,m" (a: type A, b: type B, m: Mifare, v: ISO
     * 15693); absent or 0, any type A or B card.
     *
     * @param timeout 0 looks once; else the readers are watched in the background for up to
     *                timeout ms and the result comes as onCardDetected, or onError with
     *                {@link #ERROR_TIMEOUT} or {@link #ERROR_DETECT}
     * @return with timeout 0: the module of the card found, 0 none, below 0 a reader's error;
     * else 0 when the watch started, -1 when no module is open
     */
    public int detectCard(Bundle bundle, int timeout) {
        Object mode = bundle == null ? null : bundle.get("picccard-mode");
        final String modes = mode instanceof Integer && (Integer) mode != 0 ? String.valueOf((char) (int) (Integer) mode)
                : mode instanceof String ? (String) mode : "";
        final int watch;
        final int period;
        synchronized (this) {
            watch = ++mWatch;
            if (timeout == 0) {
                return look(modes);
            }
            if (mOpened == 0) {
                return -1;
            }
            period = mParameters.getBoolean(Parameters.KEY_PICC_DETECT_OPTIMIZATION) ? 20 : 100;
        }
        final long end = System.currentTimeMillis() + timeout;
        Thread watcher = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    int found;
                    synchronized (PosCardManager.this) {
                        if (watch != mWatch) {
                            return;
                        }
                        found = look(modes);
                    }
                    if (found != 0 || System.currentTimeMillis() > end) {
                        post(watch, found > 0 ? 0 : found < 0 ? ERROR_DETECT : ERROR_TIMEOUT, found);
                        return;
                    }
                    PosUtils.delayms(period);
                }
            }
        }, TAG);
        watcher.setDaemon(true);
        watcher.start();
        return 0;
    }

    /**
     * Makes a module the one commands go to, opening its reader when needed: 0 contact IC, 1
     * PSAM 1, 2 PSAM 2, 3 contactless, 4 magstripe.
     *
     * @return 0 on success
     */
    public synchronized int switchCard(int card, Bundle bundle) {
        Bundle b = bundle == null ? new Bundle() : bundle;
        int ret;
        if (card >= 0 && card <= 2) {
            ret = openContact(card, b);
            card = CARD_TYPE_ICC;
        } else if (card == 3) {
            ret = open(CARD_TYPE_PICC, b);
            card = CARD_TYPE_PICC;
        } else if (card == 4) {
            ret = open(CARD_TYPE_MAG, b);
            card = CARD_TYPE_MAG;
        } else {
            return -1;
        }
        if (ret == 0) {
            mCurrent = card;
        }
        return ret;
    }

    /**
     * Sends an APDU to the contact or contactless card found or switched to.
     */
    public synchronized int transmitApduToCard(byte[] apdu, int len, PosByteArray rep, PosByteArray sw) {
        byte[] req = Arrays.copyOf(apdu, len);
        if (mCurrent == CARD_TYPE_ICC) {
            return mSlot == 0
                    ? ((PosIccCardReader) opened(PosCardReaderManager.CARDREADER_TYPE_ICC)).transmitApdu(req, rep, sw)
                    : ((PosPsamCardReader) opened(PosCardReaderManager.CARDREADER_TYPE_PSAM)).transmitApdu(req, rep, sw);
        }
        if (mCurrent != CARD_TYPE_PICC) {
            return -1;
        }
        if (!mMifare) {
            return ((PosPiccCardReader) opened(PosCardReaderManager.CARDREADER_TYPE_PICC)).transmitApdu(req, rep, sw);
        }
        // The Mifare reader answers with the status word at the end of the response.
        PosByteArray rsp = new PosByteArray();
        int ret = ((PosMifareCardReader) opened(PosCardReaderManager.CARDREADER_TYPE_MIFARE)).transmitApdu(req, rsp);
        if (ret == 0 && rsp.len >= 2) {
            rep.buffer = Arrays.copyOf(rsp.buffer, rsp.len - 2);
            rep.len = rsp.len - 2;
            sw.buffer = Arrays.copyOfRange(rsp.buffer, rsp.len - 2, rsp.len);
            sw.len = 2;
        }
        return ret == 0 && rsp.len < 2 ? -1 : ret;
    }

    /**
     * Resets (powers up) the contact card in the slot in use.
     */
    public synchronized int resetCard() {
        Object reader = opened(mSlot == 0 ? PosCardReaderManager.CARDREADER_TYPE_ICC
                : PosCardReaderManager.CARDREADER_TYPE_PSAM);
        if (mSlot < 0 || reader == null) {
            return -1;
        }
        return mSlot == 0 ? ((PosIccCardReader) reader).reset() : ((PosPsamCardReader) reader).reset();
    }

    /**
     * Adds the state of each open module to listCard.
     */
    public synchronized int getCardInfoList(List<PosCardInfo> listCard) {
        for (int cardType = CARD_TYPE_ICC; cardType <= CARD_TYPE_MEMORY; cardType <<= 1) {
            PosCardInfo info = new PosCardInfo();
            if (getCardInfo(cardType, info) == 0) {
                listCard.add(info);
            }
        }
        return 0;
    }

    /**
     * @return 0 when the module is open and its reader answered, else -1
     */
    public synchronized int getCardInfo(int cardType, PosCardInfo info) {
        int reader;
        switch (cardType) {
            case CARD_TYPE_ICC:
                reader = mSlot == 0 ? PosCardReaderManager.CARDREADER_TYPE_ICC
                        : PosCardReaderManager.CARDREADER_TYPE_PSAM;
                break;
            case CARD_TYPE_PICC:
                reader = mMifare ? PosCardReaderManager.CARDREADER_TYPE_MIFARE
                        : PosCardReaderManager.CARDREADER_TYPE_PICC;
                break;
            case CARD_TYPE_MAG:
                reader = PosCardReaderManager.CARDREADER_TYPE_MAG;
                break;
            case CARD_TYPE_MEMORY:
                reader = PosCardReaderManager.CARDREADER_TYPE_MEMORY;
                break;
            default:
                return -1;
        }
        PosCardReaderInfo readerInfo = (mOpened & reader) == 0 || (cardType == CARD_TYPE_ICC && mSlot < 0)
                ? null : readerInfo(reader);
        if (readerInfo == null) {
            return -1;
        }
        info.cardType = cardType;
        info.cardEvent = readerInfo.getCardEvent();
        info.attribute = readerInfo.getAttribute();
        return 0;
    }

    /**
     * Sends a command of the contactless module (TLV items; 0x64 holds a frame for the card).
     */
    public synchronized int PiccCardTransmitCmd(byte[] req, PosByteArray rsp) {
        PosPiccCardReader reader = (PosPiccCardReader) opened(PosCardReaderManager.CARDREADER_TYPE_PICC);
        return reader == null ? -1 : reader.transmitCmd(req, rsp);
    }

    public synchronized int SidCardTransmitCmd(byte[] req, PosByteArray rsp) {
        PosSidCardReader reader = (PosSidCardReader) opened(PosCardReaderManager.CARDREADER_TYPE_SID);
        return reader == null ? -1 : reader.transmitCmd(req, rsp);
    }

    /**
     * @param info gets the UID of the ID card at the reader
     * @return 0, or -1 when no ID card is there
     */
    public synchronized int SidCardGetSidInfo(PosByteArray info) {
        PosCardReaderInfo readerInfo = (mOpened & PosCardReaderManager.CARDREADER_TYPE_SID) == 0 ? null
                : readerInfo(PosCardReaderManager.CARDREADER_TYPE_SID);
        if (readerInfo == null || readerInfo.getCardEvent() != PosCardReaderInfo.CARD_EVENT_PRESENT) {
            return -1;
        }
        info.buffer = readerInfo.getAttribute();
        info.len = info.buffer.length;
        return 0;
    }

    public synchronized int ViccCardTransmitCmd(int mode, byte[] req, PosByteArray rsp) {
        PosViccCardReader reader = (PosViccCardReader) opened(PosCardReaderManager.CARDREADER_TYPE_VICC);
        return reader == null ? -1 : reader.transmitCmd(mode, req, rsp);
    }

    public synchronized int MemoryCardTransmitCmd(byte[] req, PosByteArray rsp) {
        PosMemoryCardReader reader = (PosMemoryCardReader) opened(PosCardReaderManager.CARDREADER_TYPE_MEMORY);
        return reader == null ? -1 : reader.transmitCmd(req, rsp);
    }

    public synchronized int M1CardKeyAuth(int keyType, int blkNo, byte[] keyBuf, byte[] serialNum) {
        PosMifareCardReader reader = (PosMifareCardReader) opened(PosCardReaderManager.CARDREADER_TYPE_MIFARE);
        return reader == null ? -1 : reader.auth(keyType, blkNo, keyBuf, serialNum);
    }

    public synchronized int M1CardReadBlock(int blkNo, PosByteArray out) {
        PosMifareCardReader reader = (PosMifareCardReader) opened(PosCardReaderManager.CARDREADER_TYPE_MIFARE);
        return reader == null ? -1 : reader.read(blkNo, out);
    }

    public synchronized int M1CardWriteBlock(int blkNo, byte[] buffer) {
        PosMifareCardReader reader = (PosMifareCardReader) opened(PosCardReaderManager.CARDREADER_TYPE_MIFARE);
        return reader == null ? -1 : reader.write(blkNo, buffer);
    }

    /**
     * @param type PosMifareCardReader.OPERATE_BLK_TYPE_* ('+', '-', '>')
     */
    public synchronized int M1CardOperateBlock(int type, int blkNo, int money, int updateBlkno) {
        PosMifareCardReader reader = (PosMifareCardReader) opened(PosCardReaderManager.CARDREADER_TYPE_MIFARE);
        return reader == null ? -1 : reader.operate(type, blkNo, updateBlkno, money);
    }

    /**
     * Opens the contact slot: 0 the user card reader, 1 and 2 the PSAM reader at that slot.
     */
    private int openContact(int slot, Bundle b) {
        int ret;
        if (slot > 0 && (mOpened & PosCardReaderManager.CARDREADER_TYPE_PSAM) != 0) {
            PosPsamCardReader psam = (PosPsamCardReader) opened(PosCardReaderManager.CARDREADER_TYPE_PSAM);
            ret = b.containsKey("icccard-baudrate") ? psam.switchSlot(slot, b.getInt("icccard-baudrate"))
                    : psam.switchSlot(slot, (byte[]) null);
        } else {
            ret = openReader(slot == 0 ? PosCardReaderManager.CARDREADER_TYPE_ICC
                    : PosCardReaderManager.CARDREADER_TYPE_PSAM, slot, b);
        }
        if (ret == 0) {
            mSlot = slot;
        }
        return ret;
    }

    private Object reader(int type) {
        PosCardReaderManager manager = PosCardReaderManager.getDefault(ActivityThread.currentApplication());
        switch (type) {
            case PosCardReaderManager.CARDREADER_TYPE_PSAM:
                return manager.getPsamCardReader();
            case PosCardReaderManager.CARDREADER_TYPE_ICC:
                return manager.getIccCardReader();
            case PosCardReaderManager.CARDREADER_TYPE_MEMORY:
                return manager.getMemoryCardReader();
            case PosCardReaderManager.CARDREADER_TYPE_PICC:
                return manager.getPiccCardReader();
            case PosCardReaderManager.CARDREADER_TYPE_MIFARE:
                return manager.getMifareCardReader();
            case PosCardReaderManager.CARDREADER_TYPE_VICC:
                return manager.getViccCardReader();
            case PosCardReaderManager.CARDREADER_TYPE_SID:
                return manager.getSidCardReader();
            default:
                return manager.getMagCardReader();
        }
    }

    /**
     * @return the reader of that type when it is open, else null
     */
    private Object opened(int type) {
        return (mOpened & type) == 0 ? null : reader(type);
    }

    private int openReader(int type, int slot, Bundle b) {
        if ((mOpened & type) != 0) {
            return 0;
        }
        Object reader = reader(type);
        if (reader == null) {
            return -1;
        }
        int baudrate = b.getInt("icccard-baudrate", 0);
        int ret;
        switch (type) {
            case PosCardReaderManager.CARDREADER_TYPE_PSAM:
                ret = baudrate == 0 ? ((PosPsamCardReader) reader).open(slot)
                        : ((PosPsamCardReader) reader).open(slot, baudrate);
                break;
            case PosCardReaderManager.CARDREADER_TYPE_ICC:
                ret = baudrate == 0 ? ((PosIccCardReader) reader).open() : ((PosIccCardReader) reader).open(baudrate);
                break;
            case PosCardReaderManager.CARDREADER_TYPE_MEMORY:
                ret = ((PosMemoryCardReader) reader).open();
                break;
            case PosCardReaderManager.CARDREADER_TYPE_PICC:
                ret = ((PosPiccCardReader) reader).open();
                break;
            case PosCardReaderManager.CARDREADER_TYPE_MIFARE:
                ret = ((PosMifareCardReader) reader).open(PosMifareCardReader.CARD_TYPE_MIFARE_ULTRALIGHT
                        | PosMifareCardReader.CARD_TYPE_MIFARE_CLASSIC | PosMifareCardReader.CARD_TYPE_MIFARE_PLUS
                        | PosMifareCardReader.CARD_TYPE_MIFARE_DESFIRE);
                break;
            case PosCardReaderManager.CARDREADER_TYPE_VICC:
                ret = ((PosViccCardReader) reader).open();
                break;
            case PosCardReaderManager.CARDREADER_TYPE_SID:
                ret = ((PosSidCardReader) reader).open();
                break;
            default:
                ret = ((PosMagCardReader) reader).open(b.getInt("magcard-fetch-data-type",
                        PosMagCardReader.CARDREADER_DATA_TYPE_PLAIN), -1, -1);
                break;
        }
        if (ret == 0) {
            mOpened |= type;
        } else {
            PosLog.e(TAG, "open:: reader " + type + " failed: " + ret);
        }
        return ret;
    }

    /**
     * Closes the reader of that type.
     */
    private int closeReader(int type) {
        Object reader = reader(type);
        switch (type) {
            case PosCardReaderManager.CARDREADER_TYPE_PSAM:
                return ((PosPsamCardReader) reader).close();
            case PosCardReaderManager.CARDREADER_TYPE_ICC:
                return ((PosIccCardReader) reader).close();
            case PosCardReaderManager.CARDREADER_TYPE_MEMORY:
                return ((PosMemoryCardReader) reader).close();
            case PosCardReaderManager.CARDREADER_TYPE_PICC:
                return ((PosPiccCardReader) reader).close();
            case PosCardReaderManager.CARDREADER_TYPE_MIFARE:
                return ((PosMifareCardReader) reader).close();
            case PosCardReaderManager.CARDREADER_TYPE_VICC:
                return ((PosViccCardReader) reader).close();
            case PosCardReaderManager.CARDREADER_TYPE_SID:
                return ((PosSidCardReader) reader).close();
            default:
                return ((PosMagCardReader) reader).close();
        }
    }

    /**
     * @return what the reader of that type tells of its card
     */
    private PosCardReaderInfo readerInfo(int type) {
        Object reader = reader(type);
        switch (type) {
            case PosCardReaderManager.CARDREADER_TYPE_PSAM:
                return ((PosPsamCardReader) reader).getCardReaderInfo();
            case PosCardReaderManager.CARDREADER_TYPE_ICC:
                return ((PosIccCardReader) reader).getCardReaderInfo();
            case PosCardReaderManager.CARDREADER_TYPE_MEMORY:
                return ((PosMemoryCardReader) reader).getCardReaderInfo();
            case PosCardReaderManager.CARDREADER_TYPE_PICC:
                return ((PosPiccCardReader) reader).getCardReaderInfo();
            case PosCardReaderManager.CARDREADER_TYPE_MIFARE:
                return ((PosMifareCardReader) reader).getCardReaderInfo();
            case PosCardReaderManager.CARDREADER_TYPE_VICC:
                return ((PosViccCardReader) reader).getCardReaderInfo();
            case PosCardReaderManager.CARDREADER_TYPE_SID:
                return ((PosSidCardReader) reader).getCardReaderInfo();
            default:
                return ((PosMagCardReader) reader).getCardReaderInfo();
        }
    }

    /**
     * One look at the open modules, in order contact, contactless, magstripe, memory. Readers of
     * the user card, magstripe and memory card give 1 for a card, 0 for none and below 0 for an
     * error; the others 0 for a card and -1 for none.
     *
     * @return the module of the card found, 0 none, below 0 a reader's error, -1 nothing open
     */
    private int look(String modes) {
        if (mOpened == 0) {
            return -1;
        }
        int found = 0;
        if (mSlot == 0) {
            found = present(((PosIccCardReader) opened(PosCardReaderManager.CARDREADER_TYPE_ICC)).detect(),
                    CARD_TYPE_ICC);
        } else if (mSlot > 0) {
            found = ((PosPsamCardReader) opened(PosCardReaderManager.CARDREADER_TYPE_PSAM)).detect() == 0
                    ? CARD_TYPE_ICC : 0;
        }
        if (found == 0) {
            found = lookContactless(modes);
        }
        if (found == 0 && (mOpened & PosCardReaderManager.CARDREADER_TYPE_MAG) != 0) {
            found = present(((PosMagCardReader) opened(PosCardReaderManager.CARDREADER_TYPE_MAG)).detect(),
                    CARD_TYPE_MAG);
        }
        if (found == 0 && (mOpened & PosCardReaderManager.CARDREADER_TYPE_MEMORY) != 0) {
            found = present(((PosMemoryCardReader) opened(PosCardReaderManager.CARDREADER_TYPE_MEMORY)).detect(),
                    CARD_TYPE_MEMORY);
        }
        if (found > 0) {
            mCurrent = found;
        }
        return found;
    }

    private static int present(int detected, int cardType) {
        return detected > 0 ? cardType : detected;
    }

    private int lookContactless(String modes) {
        PosPiccCardReader picc = (PosPiccCardReader) opened(PosCardReaderManager.CARDREADER_TYPE_PICC);
        PosMifareCardReader mifare = (PosMifareCardReader) opened(PosCardReaderManager.CARDREADER_TYPE_MIFARE);
        PosViccCardReader vicc = (PosViccCardReader) opened(PosCardReaderManager.CARDREADER_TYPE_VICC);
        for (String mode : modes.split(",")) {
            mMifare = mode.equals("m");
            boolean found;
            switch (mode) {
                case "a":
                    found = picc != null && picc.detect(PosCardReaderManager.CARDREADER_PICC_CARD_TYPE_A) == 0;
                    break;
                case "b":
                    found = picc != null && picc.detect(PosCardReaderManager.CARDREADER_PICC_CARD_TYPE_B) == 0;
                    break;
                case "m":
                    found = mifare != null && mifare.detect() == 0;
                    break;
                case "v":
                    found = vicc != null && vicc.detect() == 0;
                    break;
                default:
                    found = picc != null && picc.detect() == 0;
                    break;
            }
            if (found) {
                return CARD_TYPE_PICC;
            }
        }
        mMifare = false;
        return 0;
    }

    /**
     * Hands a watch's result to the listeners on the main thread, unless the watch was cancelled
     * meanwhile.
     *
     * @param what 0 for a card found (found is its module), else the onError code
     */
    private void post(final int watch, final int what, final int found) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<EventListener> listeners;
                synchronized (PosCardManager.this) {
                    if (watch != mWatch) {
                        return;
                    }
                }
                synchronized (mListeners) {
                    listeners = new ArrayList<EventListener>(mListeners);
                }
                for (EventListener listener : listeners) {
                    if (what == 0) {
                        listener.onCardDetected(PosCardManager.this, found);
                    } else {
                        listener.onError(PosCardManager.this, what, found);
                    }
                }
            }
        });
    }
}

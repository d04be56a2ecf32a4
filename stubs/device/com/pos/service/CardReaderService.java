// Stand-in for the terminal's card reader service "com.pos.service.cardreader" (firmware and card
// reader hardware of a device not to be had here): one reader of each PosCardReaderManager type,
// each with a simulated card slot that the host fills.
//
// Host API (static; install() takes out every card and makes all readers supported):
//   insert(readerType, card)   puts a card at the reader of that CARDREADER_TYPE_* (PSAM slot n:
//                              psamSlot(n)); remove(readerType) takes it away; card(readerType).
//   supportTypes               the readers the terminal has, as bits; getCardReaderByType gives
//                              null for the others.
//   new Card(type, uid)        a card: type as its reader names it (PICC: CARDREADER_PICC_CARD_TYPE_*,
//                              Mifare: CARD_TYPE_MIFARE_*, else 0); uid its UID (Mifare, PICC, VICC
//                              as sent on air), PUPI (first 4 bytes, type B), IDm (FeliCa) or the
//                              historical bytes of its ATR 3B 0n <uid> (contact cards). Its 1024 data
//                              bytes start erased (FF) with the UID in front; tracks[i] is the
//                              magstripe track at trace index i.
//
// What the cards answer, computed from the request and the card's data:
//   APDUs (contact cards after reset, PSAM, PICC and Mifare after detect): SELECT (A4) gives FCI
//     6F {84 name}, GET CHALLENGE (84) Le random bytes (8 for 0), GET UID (36) the UID in Le bytes
//     (as ID cards answer it), other instructions 6D00; then SW 9000.
//   PICC and SID transmitCmd: TLV items; 0x64 holds a frame for the card and its reply is returned,
//     other tags set up the RF front end and are accepted. A type B card answers REQB (05 ..) with
//     ATQB 50 PUPI 00000000 008171, ATTRIB (1D PUPI ..) with its CID byte, other frames as APDUs.
//     SID transmitRawCmd sends the frame itself.
//   Mifare Classic 1K: 64 blocks of 16 bytes; auth with key A (trailer bytes 0-5) or B (10-15) of
//     the block's sector opens that sector for read, write and value operations (+, -, >).
//   Memory card (SLE4442-like) transmitCmd TLV: 0x11 command 2 read (0x12 area: 0 main memory, 1
//     protection memory at data 256; 0x15 address; 0x16 length), 3 write (0x17 data; needs the PSC
//     verified), 4 verify PSC (0x17; 3 tries, default FFFFFF), 5 change PSC, 6 tries left.
//   VICC (ISO 15693): flags, command [, UID when flag 0x20]: inventory (01), read (20) and write
//     (21) single 4-byte block; others answer error 01 01.
//   FeliCa: polling with any system code; blocks of 16 bytes by block number; transmitCmd takes
//     command code and parameters, transmitRawCmd the whole frame with its length byte; polling
//     (00) and request response (04) are known.
//   Magstripe: detect gives 1 once a card is inserted (swiped); plain track data only.
package com.pos.service;

import android.os.Binder;
import android.os.IBinder;

import com.pos.sdk.cardreader.IPosCardReaderService;
import com.pos.sdk.cardreader.IPosFelicaCardReaderImpl;
import com.pos.sdk.cardreader.IPosIccCardReaderImpl;
import com.pos.sdk.cardreader.IPosMagCardReaderImpl;
import com.pos.sdk.cardreader.IPosMemoryCardReaderImpl;
import com.pos.sdk.cardreader.IPosMifareCardReaderImpl;
import com.pos.sdk.cardreader.IPosPiccCardReaderImpl;
import com.pos.sdk.cardreader.IPosPsamCardReaderImpl;
import com.pos.sdk.cardreader.IPosSidCardReaderImpl;
import com.pos.sdk.cardreader.IPosViccCardReaderImpl;
import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.cardreader.PosMagCardReader;
import com.pos.sdk.cardreader.PosMifareCardReader;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosTlv;
import com.pos.sdk.utils.PosUtils;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.pos.sdk.cardreader.PosCardReaderManager.*;

public class CardReaderService extends IPosCardReaderService.Stub {

    public static final String NAME = "com.pos.service.cardreader";
    public static final int ALL_TYPES = 0x1FF;
    /** One instance for the process, so that readers the client caches stay valid. */
    public static final CardReaderService INSTANCE = new CardReaderService();
    public static volatile int supportTypes = ALL_TYPES;

    private static final Map<Integer, Card> cards = new ConcurrentHashMap<>();
    private final Map<Integer, Binder> readers = new ConcurrentHashMap<>();

    /** A simulated card. */
    public static class Card {
        public final int type;
        public final byte[] uid;
        public final byte[] data = new byte[1024];
        public String[] tracks = new String[0];
        byte[] psc = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        int pscTries = 3;
        boolean pscVerified;
        boolean active;
        int authSector = -1;

        public Card(int type, byte[] uid) {
            this.type = type;
            this.uid = uid;
            Arrays.fill(data, (byte) 0xFF);
            System.arraycopy(uid, 0, data, 0, uid.length);
        }

        byte[] atr() {
            int n = Math.min(uid.length, 15);
            byte[] atr = new byte[2 + n];
            atr[0] = 0x3B;
            atr[1] = (byte) n;
            System.arraycopy(uid, 0, atr, 2, n);
            return atr;
        }

        byte[] apdu(byte[] req) {
            if (req == null || req.length < 4) {
                return new byte[]{0x67, 0x00};
            }
            int lc = req.length > 5 ? req[4] & 0xFF : 0;
            if (req.length > 5 && 5 + lc > req.length) {
                return new byte[]{0x67, 0x00};
            }
            int le = req.length == 5 ? req[4] & 0xFF : req.length > 5 + lc ? req[5 + lc] & 0xFF : 0;
            ByteArrayOutputStream rsp = new ByteArrayOutputStream();
            switch (req[1] & 0xFF) {
                case 0xA4:
                    byte[] fci = PosTlv.constructTlvObject(0x6F,
                            PosTlv.constructTlvObject(0x84, Arrays.copyOfRange(req, 5, 5 + lc)));
                    rsp.write(fci, 0, fci.length);
                    break;
                case 0x84:
                    byte[] challenge = new byte[le == 0 ? 8 : le];
                    new SecureRandom().nextBytes(challenge);
                    rsp.write(challenge, 0, challenge.length);
                    break;
                case 0x36:
                    rsp.write(Arrays.copyOf(uid, le == 0 ? uid.length : le), 0, le == 0 ? uid.length : le);
                    break;
                default:
                    return new byte[]{0x6D, 0x00};
            }
            rsp.write(0x90);
            rsp.write(0x00);
            return rsp.toByteArray();
        }

        /** A frame on the contactless field; null when the card does not answer. */
        byte[] frame(byte[] f) {
            if (f.length > 0 && (f[0] == 0x05 || f[0] == 0x1D)) {
                if (type != CARDREADER_PICC_CARD_TYPE_B) {
                    return null;
                }
                if (f[0] == 0x05) {
                    byte[] atqb = new byte[12];
                    atqb[0] = 0x50;
                    System.arraycopy(uid, 0, atqb, 1, 4);
                    atqb[10] = (byte) 0x81;
                    atqb[11] = 0x71;
                    return atqb;
                }
                if (f.length < 9 || !Arrays.equals(Arrays.copyOfRange(f, 1, 5), Arrays.copyOf(uid, 4))) {
                    return null;
                }
                return new byte[]{(byte) (f[8] & 0x0F)};
            }
            return apdu(f);
        }
    }

    public static int psamSlot(int slot) {
        return (slot - 1) << 16 | CARDREADER_TYPE_PSAM;
    }

    public static void insert(int readerType, Card card) {
        card.active = false;
        card.authSector = -1;
        card.pscVerified = false;
        cards.put(readerType, card);
    }

    public static void remove(int readerType) {
        cards.remove(readerType);
    }

    public static Card card(int readerType) {
        return cards.get(readerType);
    }

    /** install()'s part: no cards, every reader supported. */
    public static void reset() {
        cards.clear();
        supportTypes = ALL_TYPES;
    }

    private CardReaderService() {
        readers.put(CARDREADER_TYPE_ICC, new Icc());
        readers.put(CARDREADER_TYPE_PSAM, new Psam());
        readers.put(CARDREADER_TYPE_MEMORY, new Memory());
        readers.put(CARDREADER_TYPE_PICC, new Picc());
        readers.put(CARDREADER_TYPE_MIFARE, new Mifare());
        readers.put(CARDREADER_TYPE_VICC, new Vicc());
        readers.put(CARDREADER_TYPE_SID, new Sid());
        readers.put(CARDREADER_TYPE_MAG, new Mag());
        readers.put(CARDREADER_TYPE_FELICA, new Felica());
    }

    @Override
    public int getSupportTypes() {
        return supportTypes;
    }

    @Override
    public IBinder getCardReaderByType(int cardReaderType) {
        return (supportTypes & cardReaderType) == 0 ? null : readers.get(cardReaderType);
    }

    private static int put(PosByteArray out, byte[] bytes) {
        if (bytes == null) {
            return -1;
        }
        if (out != null) {
            out.buffer = bytes;
            out.len = bytes.length;
        }
        return 0;
    }

    private static PosCardReaderInfo info(Card card, byte[] attribute) {
        return card == null ? new PosCardReaderInfo(PosCardReaderInfo.CARD_EVENT_NONE, 0, null)
                : new PosCardReaderInfo(PosCardReaderInfo.CARD_EVENT_PRESENT, card.type, attribute);
    }

    /** APDU response split into data and status word, as the contact readers return it. */
    private static int apdu(Card card, byte[] req, PosByteArray data, PosByteArray sw) {
        if (card == null || !card.active) {
            return -1;
        }
        byte[] rsp = card.apdu(req);
        put(data, Arrays.copyOf(rsp, rsp.length - 2));
        return put(sw, Arrays.copyOfRange(rsp, rsp.length - 2, rsp.length));
    }

    /** TLV command of the contactless module: 0x64 items are frames for the card. */
    private static int command(Card card, byte[] req, PosByteArray out) {
        ByteArrayOutputStream rsp = new ByteArrayOutputStream();
        for (PosTlv tlv = new PosTlv(req); tlv.isValidObject(); tlv.nextObject()) {
            if (tlv.getTag() == 0x64) {
                byte[] reply = card == null ? null : card.frame(tlv.getData());
                if (reply == null) {
                    return -1;
                }
                rsp.write(reply, 0, reply.length);
            }
        }
        return put(out, rsp.toByteArray());
    }

    /**
     * Who holds a reader: open hands it to the caller's token (the newest client wins, as after a
     * reconnect); close frees it unless another client holds it.
     */
    private static class Owner {
        private IBinder token;

        synchronized int open(IBinder cb) {
            token = cb;
            return 0;
        }

        synchronized int close(IBinder cb) {
            if (token != null && token != cb) {
                return -1;
            }
            token = null;
            return 0;
        }
    }

    private static class Icc extends IPosIccCardReaderImpl.Stub {
        final Owner owner = new Owner();

        public int open(byte[] paramBuf, IBinder cb) {
            return owner.open(cb);
        }

        public int detect() {
            return card(CARDREADER_TYPE_ICC) == null ? 0 : 1;
        }

        public int reset() {
            Card card = card(CARDREADER_TYPE_ICC);
            if (card == null) {
                return -1;
            }
            card.active = true;
            return 0;
        }

        public PosCardReaderInfo getCardReaderInfo() {
            Card card = card(CARDREADER_TYPE_ICC);
            return info(card, card == null ? null : card.atr());
        }

        public void setTransmitApduTimeout(long timeout) {
            // The simulated card answers at once: no timeout to keep.
        }

        public void setTransmitApduGetRspType(int type) {
            // The simulated card returns whole responses: nothing to fetch with GET RESPONSE.
        }

        public int transmitApdu(byte[] inBuf, PosByteArray outOprData, PosByteArray outStatus) {
            return apdu(card(CARDREADER_TYPE_ICC), inBuf, outOprData, outStatus);
        }

        public int close(IBinder cb) {
            return owner.close(cb);
        }

        public int setParameters(byte[] paramBytes) {
            return 0;
        }
    }

    private static class Psam extends IPosPsamCardReaderImpl.Stub {
        final Owner owner = new Owner();
        int slot = 1;

        Card current() {
            Card card = card(psamSlot(slot));
            if (card != null) {
                card.active = true;
            }
            return card;
        }

        public int getNumberOfSlots() {
            return 2;
        }

        public int open(int slot, byte[] paramBuf, IBinder cb) {
            return switchSlot(slot, paramBuf) == 0 ? owner.open(cb) : -1;
        }

        public int detect() {
            return current() == null ? -1 : 0;
        }

        public int reset() {
            return current() == null ? -1 : 0;
        }

        public PosCardReaderInfo getCardReaderInfo() {
            Card card = current();
            return info(card, card == null ? null : card.atr());
        }

        public void setTransmitApduTimeout(long timeout) {
            // The simulated card answers at once: no timeout to keep.
        }

        public void setTransmitApduGetRspType(int type) {
            // The simulated card returns whole responses: nothing to fetch with GET RESPONSE.
        }

        public int transmitApdu(byte[] reqApdu, PosByteArray rspData, PosByteArray statusWord) {
            return apdu(current(), reqApdu, rspData, statusWord);
        }

        public int close(IBinder cb) {
            return owner.close(cb);
        }

        public int switchSlot(int slot, byte[] paramBuf) {
            if (slot < 1 || slot > 2) {
                return -1;
            }
            this.slot = slot;
            return 0;
        }
    }

    private static class Memory extends IPosMemoryCardReaderImpl.Stub {
        final Owner owner = new Owner();

        public int open(IBinder cb) {
            return owner.open(cb);
        }

        public int detect() {
            return card(CARDREADER_TYPE_MEMORY) == null ? 0 : 1;
        }

        public PosCardReaderInfo getCardReaderInfo() {
            Card card = card(CARDREADER_TYPE_MEMORY);
            return info(card, card == null ? null : card.atr());
        }

        public int transmitCmd(byte[] reqBuf, PosByteArray rspBuf) {
            Card card = card(CARDREADER_TYPE_MEMORY);
            if (card == null) {
                return -1;
            }
            int command = -1, area = 0, address = 0, length = 0;
            byte[] data = new byte[0];
            for (PosTlv tlv = new PosTlv(reqBuf); tlv.isValidObject(); tlv.nextObject()) {
                int value = tlv.getLength() > 0 ? tlv.getData()[0] & 0xFF : 0;
                switch (tlv.getTag()) {
                    case 0x11: command = value; break;
                    case 0x12: area = value; break;
                    case 0x15: address = value; break;
                    case 0x16: length = value; break;
                    case 0x17: data = tlv.getData(); break;
                }
            }
            int base = area == 0 ? 0 : area == 1 ? 256 : -1;
            int size = area == 0 ? 256 : 32;
            switch (command) {
                case 2:
                    if (base < 0 || address + length > size) {
                        return -1;
                    }
                    return put(rspBuf, Arrays.copyOfRange(card.data, base + address, base + address + length));
                case 3:
                    if (base < 0 || !card.pscVerified || address + data.length > size) {
                        return -1;
                    }
                    System.arraycopy(data, 0, card.data, base + address, data.length);
                    return put(rspBuf, new byte[0]);
                case 4:
                    if (card.pscTries == 0) {
                        return -1;
                    }
                    card.pscVerified = Arrays.equals(data, card.psc);
                    card.pscTries = card.pscVerified ? 3 : card.pscTries - 1;
                    return card.pscVerified ? put(rspBuf, new byte[0]) : -1;
                case 5:
                    if (!card.pscVerified || data.length != 3) {
                        return -1;
                    }
                    card.psc = data;
                    return put(rspBuf, new byte[0]);
                case 6:
                    return put(rspBuf, new byte[]{(byte) card.pscTries});
                default:
                    return -1;
            }
        }

        public int close(IBinder cb) {
            return owner.close(cb);
        }
    }

    private static class Picc extends IPosPiccCardReaderImpl.Stub {
        final Owner owner = new Owner();

        public int open(IBinder cb) {
            return owner.open(cb);
        }

        public int detect(int cardType) {
            Card card = card(CARDREADER_TYPE_PICC);
            if (card == null || (cardType != 0 && cardType != card.type)) {
                return -1;
            }
            card.active = true;
            return 0;
        }

        public PosCardReaderInfo getCardReaderInfo() {
            Card card = card(CARDREADER_TYPE_PICC);
            return info(card, card == null ? null : card.uid);
        }

        public int transmitApdu(byte[] reqApdu, PosByteArray rspData, PosByteArray statusWord) {
            return apdu(card(CARDREADER_TYPE_PICC), reqApdu, rspData, statusWord);
        }

        public int transmitCmd(byte[] reqBuf, PosByteArray rspBuf) {
            return command(card(CARDREADER_TYPE_PICC), reqBuf, rspBuf);
        }

        public int close(IBinder cb) {
            return owner.close(cb);
        }
    }

    private static class Mifare extends IPosMifareCardReaderImpl.Stub {
        final Owner owner = new Owner();
        int cardType;

        /** The activated card whose sector of blkNo is authenticated, else null. */
        Card sector(int blkNo) {
            Card card = card(CARDREADER_TYPE_MIFARE);
            return card != null && card.active && blkNo >= 0 && blkNo < 64 && card.authSector == blkNo / 4
                    ? card : null;
        }

        public int open(int cardType, IBinder cb) {
            this.cardType = cardType;
            return owner.open(cb);
        }

        public int detect() {
            Card card = card(CARDREADER_TYPE_MIFARE);
            if (card == null || (card.type & cardType) == 0) {
                return -1;
            }
            card.active = true;
            card.authSector = -1;
            return 0;
        }

        public int detectEx(String detectMode) {
            return detect();
        }

        public PosCardReaderInfo getCardReaderInfo() {
            Card card = card(CARDREADER_TYPE_MIFARE);
            return info(card, card == null ? null : card.uid);
        }

        public int transmitApdu(byte[] reqBuf, PosByteArray rspBuf) {
            Card card = card(CARDREADER_TYPE_MIFARE);
            return card == null || !card.active ? -1 : put(rspBuf, card.apdu(reqBuf));
        }

        public int auth(int keyType, int blkNo, byte[] keyBuf, byte[] serialNum) {
            Card card = card(CARDREADER_TYPE_MIFARE);
            if (card == null || !card.active || blkNo < 0 || blkNo >= 64
                    || (serialNum != null && !Arrays.equals(serialNum, card.uid))) {
                return -1;
            }
            int key = (blkNo | 3) * 16 + (keyType == PosMifareCardReader.AUTH_KEY_TYPE_CLASSIC_B ? 10 : 0);
            boolean ok = Arrays.equals(keyBuf, Arrays.copyOfRange(card.data, key, key + 6));
            card.authSector = ok ? blkNo / 4 : -1;
            return ok ? 0 : -1;
        }

        public int read(int index, int blkNo, int nBytes, PosByteArray rspBuf) {
            Card card = sector(blkNo);
            if (card == null || nBytes < 0 || blkNo * 16 + nBytes > card.data.length) {
                return -1;
            }
            return put(rspBuf, Arrays.copyOfRange(card.data, blkNo * 16, blkNo * 16 + nBytes));
        }

        public int write(int index, int blkNo, byte[] dataBuf) {
            Card card = sector(blkNo);
            if (card == null || dataBuf.length != 16) {
                return -1;
            }
            System.arraycopy(dataBuf, 0, card.data, blkNo * 16, 16);
            return 0;
        }

        /** Value blocks: value (4, LE), its inverse, value, then address, ~address, address, ~address. */
        public int operate(int opType, int index, int srcBlkNo, int dstBlkNo, byte[] dataBuf) {
            Card card = sector(srcBlkNo);
            if (card == null || dstBlkNo < 0 || dstBlkNo >= 64 || dstBlkNo / 4 != srcBlkNo / 4) {
                return -1;
            }
            int value = le(card.data, srcBlkNo * 16);
            int amount = dataBuf == null || dataBuf.length < 4 ? 0 : le(dataBuf, 0);
            if (opType == PosMifareCardReader.OPERATE_BLK_TYPE_ADD) {
                value += amount;
            } else if (opType == PosMifareCardReader.OPERATE_BLK_TYPE_SUBSTRACT) {
                value -= amount;
            } else if (opType != PosMifareCardReader.OPERATE_BLK_TYPE_TRANSFER) {
                return -1;
            }
            byte[] block = new byte[16];
            for (int i = 0; i < 3; i++) {
                System.arraycopy(PosUtils.intToBytesLe(i == 1 ? ~value : value), 0, block, i * 4, 4);
            }
            block[12] = block[14] = (byte) dstBlkNo;
            block[13] = block[15] = (byte) ~dstBlkNo;
            System.arraycopy(block, 0, card.data, dstBlkNo * 16, 16);
            return 0;
        }

        private static int le(byte[] b, int off) {
            return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | b[off + 3] << 24;
        }

        public int removeCard(int detectMode, int channel) {
            return card(CARDREADER_TYPE_MIFARE) == null ? 0 : -1;
        }

        public int setCardType(int cardType) {
            this.cardType = cardType;
            return 0;
        }

        public int close(IBinder cb) {
            return owner.close(cb);
        }
    }

    private static class Vicc extends IPosViccCardReaderImpl.Stub {
        final Owner owner = new Owner();

        public int open(IBinder cb) {
            return owner.open(cb);
        }

        public int detect() {
            return card(CARDREADER_TYPE_VICC) == null ? -1 : 0;
        }

        public PosCardReaderInfo getCardReaderInfo() {
            Card card = card(CARDREADER_TYPE_VICC);
            return info(card, card == null ? null : card.uid);
        }

        /** The mode selects the reader's modulation, which the simulated card answers in any. */
        public int transmitCmd(int mode, byte[] reqBuf, PosByteArray rspBuf) {
            Card card = card(CARDREADER_TYPE_VICC);
            int p = reqBuf.length > 0 && (reqBuf[0] & 0x20) != 0 ? 10 : 2;
            if (card == null || reqBuf.length < p
                    || (p > 2 && !Arrays.equals(Arrays.copyOfRange(reqBuf, 2, 10), card.uid))) {
                return -1;
            }
            int cmd = reqBuf[1] & 0xFF;
            int block = reqBuf.length > p ? reqBuf[p] & 0xFF : 64;
            ByteArrayOutputStream rsp = new ByteArrayOutputStream();
            rsp.write(0);
            if (cmd == 0x01) {
                rsp.write(0);
                rsp.write(card.uid, 0, card.uid.length);
            } else if ((cmd == 0x20 || cmd == 0x21) && block >= 64) {
                return put(rspBuf, new byte[]{1, 0x10});
            } else if (cmd == 0x20) {
                rsp.write(card.data, block * 4, 4);
            } else if (cmd == 0x21 && reqBuf.length >= p + 5) {
                System.arraycopy(reqBuf, p + 1, card.data, block * 4, 4);
            } else {
                return put(rspBuf, new byte[]{1, 1});
            }
            return put(rspBuf, rsp.toByteArray());
        }

        public int close(IBinder cb) {
            return owner.close(cb);
        }
    }

    private static class Sid extends IPosSidCardReaderImpl.Stub {
        final Owner owner = new Owner();

        public int open(IBinder cb) {
            return owner.open(cb);
        }

        public int detect() {
            return card(CARDREADER_TYPE_SID) == null ? -1 : 0;
        }

        public PosCardReaderInfo getCardReaderInfo() {
            Card card = card(CARDREADER_TYPE_SID);
            return info(card, card == null ? null : card.uid);
        }

        public int transmitCmd(byte[] reqBuf, PosByteArray rspData) {
            return command(card(CARDREADER_TYPE_SID), reqBuf, rspData);
        }

        public int transmitRawCmd(byte[] reqBuf, PosByteArray rspData) {
            Card card = card(CARDREADER_TYPE_SID);
            return card == null ? -1 : put(rspData, card.frame(reqBuf));
        }

        public int removeCard(int detectMode, int channel) {
            return card(CARDREADER_TYPE_SID) == null ? 0 : -1;
        }

        public int close(IBinder cb) {
            return owner.close(cb);
        }
    }

    private static class Mag extends IPosMagCardReaderImpl.Stub {
        final Owner owner = new Owner();

        /** Enciphered tracks need the PIN pad's track keys, which the stand-in has none of. */
        public int open(int dataType, int ttkidx, int mode, IBinder cb) {
            return dataType == PosMagCardReader.CARDREADER_DATA_TYPE_PLAIN ? owner.open(cb) : -1;
        }

        public int detect() {
            return card(CARDREADER_TYPE_MAG) == null ? 0 : 1;
        }

        public PosCardReaderInfo getCardReaderInfo() {
            return info(card(CARDREADER_TYPE_MAG), null);
        }

        public byte[] getTraceData(int traceIndex) {
            Card card = card(CARDREADER_TYPE_MAG);
            return card == null || traceIndex < 0 || traceIndex >= card.tracks.length
                    || card.tracks[traceIndex] == null ? null : card.tracks[traceIndex].getBytes();
        }

        public int close(IBinder cb) {
            return owner.close(cb);
        }
    }

    private static class Felica extends IPosFelicaCardReaderImpl.Stub {
        final Owner owner = new Owner();
        String parameters = "";

        /** The polled card whose IDm is idIndex, else null. */
        Card card(byte[] idIndex) {
            Card card = CardReaderService.card(CARDREADER_TYPE_FELICA);
            return card != null && card.active && Arrays.equals(idIndex, card.uid) ? card : null;
        }

        public int open(IBinder cb) {
            return owner.open(cb);
        }

        public int setParameters(String params) {
            parameters = params;
            return 0;
        }

        public String getParameters() {
            return parameters;
        }

        public int detect(byte[] sysCode, int reqCode, int timeSlot) {
            Card card = CardReaderService.card(CARDREADER_TYPE_FELICA);
            if (card == null) {
                return -1;
            }
            card.active = true;
            return 0;
        }

        public PosCardReaderInfo getCardReaderInfo() {
            Card card = CardReaderService.card(CARDREADER_TYPE_FELICA);
            return info(card, card == null ? null : card.uid);
        }

        public int requestService(byte[] idIndex, List areaCode, PosByteArray outData) {
            if (card(idIndex) == null) {
                return -1;
            }
            byte[] versions = new byte[1 + 2 * areaCode.size()];
            versions[0] = (byte) areaCode.size();
            return put(outData, versions);
        }

        /** Block number of a block list element: 2 bytes (80|service, block) or 3 (service, LE). */
        private static int block(byte[] element) {
            int number = (element[0] & 0x80) != 0 ? element[1] & 0xFF
                    : (element[1] & 0xFF) | (element[2] & 0xFF) << 8;
            return number < 64 ? number : -1;
        }

        public int readNoSecure(byte[] idIndex, List areaCode, List blocks, PosByteArray data) {
            Card card = card(idIndex);
            if (card == null) {
                return -1;
            }
            ByteArrayOutputStream rsp = new ByteArrayOutputStream();
            for (Object element : blocks) {
                int block = block((byte[]) element);
                if (block < 0) {
                    return -1;
                }
                rsp.write(card.data, block * 16, 16);
            }
            return put(data, rsp.toByteArray());
        }

        public int writeNoSecure(byte[] idIndex, List areaCode, List blocks, List data, PosByteArray blockCnt) {
            Card card = card(idIndex);
            if (card == null || blocks.size() != data.size()) {
                return -1;
            }
            for (int i = 0; i < blocks.size(); i++) {
                int block = block((byte[]) blocks.get(i));
                byte[] bytes = (byte[]) data.get(i);
                if (block < 0 || bytes.length != 16) {
                    return -1;
                }
                System.arraycopy(bytes, 0, card.data, block * 16, 16);
            }
            return put(blockCnt, new byte[]{(byte) blocks.size()});
        }

        public int transmitCmd(byte[] inData, PosByteArray outData) {
            Card card = CardReaderService.card(CARDREADER_TYPE_FELICA);
            if (card == null || inData.length < 1) {
                return -1;
            }
            ByteArrayOutputStream rsp = new ByteArrayOutputStream();
            rsp.write(inData[0] + 1);
            rsp.write(card.uid, 0, card.uid.length);
            if (inData[0] == 0x00) {
                card.active = true;
                rsp.write(new byte[8], 0, 8);
            } else if (inData[0] == 0x04 && card(Arrays.copyOfRange(inData, 1, inData.length)) != null) {
                rsp.write(0);
            } else {
                return -1;
            }
            return put(outData, rsp.toByteArray());
        }

        public int transmitRawCmd(byte[] inData, PosByteArray outData) {
            PosByteArray rsp = new PosByteArray();
            if (inData.length < 2 || (inData[0] & 0xFF) != inData.length
                    || transmitCmd(Arrays.copyOfRange(inData, 1, inData.length), rsp) != 0) {
                return -1;
            }
            byte[] frame = new byte[rsp.len + 1];
            frame[0] = (byte) frame.length;
            System.arraycopy(rsp.buffer, 0, frame, 1, rsp.len);
            return put(outData, frame);
        }

        public int removeCard() {
            return CardReaderService.card(CARDREADER_TYPE_FELICA) == null ? 0 : -1;
        }

        public int close(IBinder cb) {
            return owner.close(cb);
        }
    }
}

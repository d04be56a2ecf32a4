/*
 * Exercises CardBinder against the simulated readers that TerminalServices.install and
 * CardReaderService provide. Tests insert cards into reader slots, call the binder's
 * open-and-detect methods, and check return values, APDU replies and what the listeners report.
 * Synchronous forms return a count or card kind directly, while listener forms usually report
 * later through the main looper, so heard() idles the looper until something arrives. Each test
 * gets a fresh binder and ends with removeCard. Listener output is kept as strings so whole
 * sequences compare at once.
 */
package com.tormerix.services;

import static com.pos.sdk.cardreader.PosCardReaderManager.*;
import static com.pos.service.CardReaderService.insert;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.cardreader.PosMifareCardReader;
import com.pos.sdk.utils.PosByteArray;
import com.pos.service.CardReaderService;
import com.pos.service.CardReaderService.Card;
import com.pos.service.TerminalServices;
import com.tormerix.define.ApduResult;
import com.tormerix.interfaces.OnApduCmdListener;
import com.tormerix.interfaces.OnDetectListener;
import com.tormerix.interfaces.OnViccTransmitListener;
import com.tormerix.utils.BCDHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardBinderTest {

    /**
     * uid() sends this command, and the replies it gets in these tests are at most the first two
     * uid bytes, e.g. 04A1 for 04A1B2C3.
     */
    private static final byte[] GET_UID = bytes("0036000002");
    /**
     * Each card that answers it in these tests replies 6F048402A001 with status 9000.
     */
    private static final byte[] SELECT = bytes("00A4040002A001");

    private Application app;
    private CardBinder binder;
    private final List<String> heard = new ArrayList<>();
    /**
     * Detections are recorded as found plus the card type, failures as the code plus the message.
     */
    private final OnDetectListener listener = new OnDetectListener() {
        @Override
        public void onSuccess(int cardType) {
            heard.add("found " + cardType);
        }

        @Override
        public void onError(int code, String message) {
            heard.add(code + " " + message);
        }
    };
    private final OnApduCmdListener apduListener = new OnApduCmdListener() {
        @Override
        public void onSuccess(PosByteArray rep, byte[] sw) {
            // The response in hex, then the status word when one is given.
            heard.add(hex(rep) + (sw == null ? "" : " " + BCDHelper.bcdToString(sw, 0, sw.length)));
        }

        @Override
        public void onError() {
            heard.add("error");
        }
    };

    private static byte[] bytes(String hex) {
        // stringToBcd takes the count of hex digits, e.g. 4 for two bytes.
        return BCDHelper.stringToBcd(hex, hex.length());
    }

    private static String hex(PosByteArray array) {
        // Only the first len bytes of buffer are content.
        return BCDHelper.bcdToString(array.buffer, 0, array.len);
    }

    /** Runs the main looper until the listener heard something or 3 s passed. */
    private List<String> heard() throws InterruptedException {
        for (int i = 0; i < 300 && heard.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Returns the live list, so callbacks added later still show in later comparisons.
        return heard;
    }

    /** Gives a detection of a card present time to report, then runs the main looper. */
    private void settle() throws InterruptedException {
        // Sleeps with the looper stopped so a background detection can finish, then a single idle
        // delivers what it posted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String uid() {
        // Synchronous transmit, so the reply reflects whichever card is selected at this point.
        return hex(binder.transmitApduToCard(GET_UID).getRep());
    }

    @Before
    public void setUp() {
        TerminalServices.install();
        app = RuntimeEnvironment.getApplication();
        // A new binder per test keeps one test's open readers and selection from carrying over.
        binder = new CardBinder(app);
    }

    @After
    public void tearDown() {
        binder.removeCard();
    }

    @Test
    public void contactCardsAreDetectedSwitchedAndAnswerApdus() throws Exception {
        // Uids 1111, 2222 and 3333 sit in PSAM slots 1 and 2 and in the user card slot.
        insert(CardReaderService.psamSlot(1), new Card(0, bytes("1111")));
        insert(CardReaderService.psamSlot(2), new Card(0, bytes("2222")));
        insert(CARDREADER_TYPE_ICC, new Card(0, bytes("3333")));
        assertEquals(1, binder.openPsamAndDetect());
        ApduResult result = binder.transmitApduToCard(SELECT);
        // The SELECT reply comes from the card that openPsamAndDetect, returning 1, made current.
        assertEquals("6F048402A001", hex(result.getRep()));
        assertEquals("9000", hex(result.getSw()));
        List<PosCardInfo> infos = new ArrayList<>();
        assertEquals(0, binder.getCardInfoList(infos));
        assertEquals(2, infos.size());
        // getCardInfoList returns 0 and lists two cards, and the first entry's attribute ends with
        // its uid 1111.
        assertEquals("3B021111", BCDHelper.bcdToString(infos.get(0).attribute, 0, 4));

        // Each select changes which card later APDUs reach. PSAM 2 answers 2222. The user card
        // answers 3333 only after resetCard. After selectMag no card answers, so the reply is
        // null.
        assertTrue(binder.selectPsam2By38400());
        assertEquals("2222", uid());
        assertTrue(binder.selectCpu());
        assertEquals(0, binder.resetCard());
        assertEquals("3333", uid());
        assertTrue(binder.selectMag());
        assertNull(binder.transmitApduToCard(GET_UID));

        // The listener form of the PSAM 2 open reports found 1. The listener form of transmit then
        // adds the uid and status word.
        binder.openPsam2AndDetectBy38400(1000, listener);
        assertEquals(asList("found 1"), heard());
        binder.transmitApduToCard(GET_UID, apduListener);
        assertEquals(asList("found 1", "2222 9000"), heard);
    }

    @Test
    public void userCardCountsAsInsertedAndAnswersOnceReset() {
        assertFalse(binder.isCardInster());
        insert(CARDREADER_TYPE_ICC, new Card(0, bytes("3333")));
        // isCardInster turns true once a card sits in the user card slot.
        assertTrue(binder.isCardInster());
        assertEquals(1, binder.openCPUAndDetect());
        // openCPUAndDetect finds the card, but it answers nothing until resetCard.
        assertNull(binder.transmitApduToCard(GET_UID));
        assertEquals(0, binder.resetCard());
        assertEquals("3333", uid());
    }

    @Test
    public void contactlessAndMagstripeCardsAreReportedByModule() throws Exception {
        // A type A card in the contactless slot is reported as found 2 by openAllAndDetect.
        insert(CARDREADER_TYPE_PICC, new Card(CARDREADER_PICC_CARD_TYPE_A, bytes("04A1B2C3")));
        binder.openAllAndDetect(1000, listener);
        assertEquals(asList("found 2"), heard());
        assertEquals("04A1", uid());

        heard.clear();
        // With the contactless card gone and only track 2 set on a magstripe card, the M1 and
        // magstripe detection reports found 4.
        CardReaderService.remove(CARDREADER_TYPE_PICC);
        Card mag = new Card(0, new byte[0]);
        mag.tracks = new String[]{null, "4000001234567899=2512"};
        insert(CARDREADER_TYPE_MAG, mag);
        binder.openM1_MagAndDetect(1000, listener);
        assertEquals(asList("found 4"), heard());
    }

    @Test
    public void mifareCardsAreFoundOnlyInMifareModeAndKeepTheirBlocks() throws Exception {
        insert(CARDREADER_TYPE_PICC, new Card(CARDREADER_PICC_CARD_TYPE_A, bytes("04A1B2C3")));
        // A type A card in the contactless slot alone is not found by openM1AndDetect, which
        // returns 0.
        assertEquals(0, binder.openM1AndDetect());

        Card m1 = new Card(PosMifareCardReader.CARD_TYPE_MIFARE_CLASSIC, bytes("A1B2C3D4"));
        insert(CARDREADER_TYPE_MIFARE, m1);
        // A Mifare Classic card in the Mifare slot gives 2.
        assertEquals(2, binder.openM1AndDetect());
        // Reading fails with -1 before the key is authenticated.
        assertEquals(-1, binder.M1CardReadBlock(4, new PosByteArray()));
        assertEquals(0, binder.M1CardKeyAuth('A', 4, bytes("FFFFFFFFFFFF"), m1.uid));
        assertEquals(0, binder.M1CardWriteBlock(4, bytes("640000009BFFFFFF6400000004FB04FB")));
        // Operation '+' with 5 on block 4 is expected to store into block 5. The leading byte goes
        // from 0x64 to 0x69, which is 0x64 + 5.
        assertEquals(0, binder.M1CardOperateBlock('+', 4, 5, 5));
        PosByteArray block = new PosByteArray();
        assertEquals(0, binder.M1CardReadBlock(5, block));
        assertEquals("6900000096FFFFFF6900000005FA05FA", hex(block));

        // A DESFire card in the same slot is found as found 2 and then answers SELECT with the
        // same reply as the contact card.
        insert(CARDREADER_TYPE_MIFARE, new Card(PosMifareCardReader.CARD_TYPE_MIFARE_DESFIRE, bytes("0102030405060708")));
        binder.openM1DesfireAndDetect(1000, listener);
        assertEquals(asList("found 2"), heard());
        ApduResult result = binder.transmitApduToCard(SELECT);
        assertEquals("6F048402A001", hex(result.getRep()));
        assertEquals("9000", hex(result.getSw()));
    }

    @Test
    public void memoryCard4442CommandsAndLengthLimits() throws Exception {
        insert(CARDREADER_TYPE_MEMORY, new Card(0, bytes("A2131091")));
        binder.openMemoryAndDetect(1000, listener);
        // A memory card is reported as found 8.
        assertEquals(asList("found 8"), heard());

        // Writing is refused until VerifyMemory4442 accepts FFFFFF.
        assertFalse(binder.writeMemory4442(0x20, bytes("CAFE"), 0));
        assertTrue(binder.VerifyMemory4442(bytes("FFFFFF")));
        assertTrue(binder.writeMemory4442(0x20, bytes("CAFE"), 0));
        assertEquals("CAFE", BCDHelper.bcdToString(binder.readMemory4442(0x20, 2, 0), 0, 2));
        // Lengths go up to 255 bytes: 256 is refused for both write and read, while 255 is
        // accepted.
        assertFalse(binder.writeMemory4442(0, new byte[256], 0));
        assertTrue(binder.writeMemory4442(0, new byte[255], 0));
        assertNull(binder.readMemory4442(0, 256, 0));
        assertEquals(255, binder.readMemory4442(0, 255, 0).length);

        // After updateMemory4442 sets 123456, FFFFFF no longer verifies and pacMemory4442 returns
        // 2.
        assertTrue(binder.updateMemory4442(bytes("123456")));
        assertFalse(binder.VerifyMemory4442(bytes("FFFFFF")));
        assertEquals(2, binder.pacMemory4442());
        // The raw memory command returns 02 here, while the listener form with 110163 reports
        // error.
        assertEquals("02", hex(binder.transmitApduToMemoryCard(bytes("100107110106"))));
        heard.clear();
        binder.transmitApduToMemoryCard(bytes("110163"), apduListener);
        assertEquals(asList("error"), heard);
    }

    @Test
    public void idCardIsFoundThroughTheContactlessModuleAndAnswers() throws Exception {
        Card id = new Card(CARDREADER_PICC_CARD_TYPE_B, bytes("0000000012345678"));
        insert(CARDREADER_TYPE_PICC, id);
        // The same type B card sits in the contactless and SID slots, and the ID card search finds
        // it through contactless detection.
        insert(CARDREADER_TYPE_SID, id);
        binder.openIDCardAndDetect(1000, listener);
        // heard is compared without idling, so this listener form has already reported by the time
        // it returns.
        assertEquals(asList("found 2"), heard);
        // Synchronous forms: open returns 0 and DetectIdCard returns 2. The uid and the info both
        // echo the card's eight uid bytes, and the APDU reply is 6 bytes long.
        assertEquals(0, binder.openIDCardAndDetect());
        assertEquals(2, binder.DetectIdCard());
        assertEquals("0000000012345678", BCDHelper.bcdToString(binder.getIdCardUid(), 0, 8));
        PosByteArray info = new PosByteArray();
        assertEquals(0, binder.getIdCardInfo(info));
        assertEquals("0000000012345678", hex(info));
        assertEquals(6, binder.transmitApduToIdCard(bytes("64050084000004")).len);

        heard.clear();
        // Without the contactless card, the 100 ms search times out with -4 and DetectIdCard gives
        // -1.
        CardReaderService.remove(CARDREADER_TYPE_PICC);
        binder.openIDCardAndDetect(100, listener);
        assertEquals(asList("-4 Identity card finder time out!"), heard);
        assertEquals(-1, binder.DetectIdCard());

        heard.clear();
        // A different type B card on the contactless side makes the search fail with -1 instead of
        // timing out.
        insert(CARDREADER_TYPE_PICC, new Card(CARDREADER_PICC_CARD_TYPE_B, bytes("1234567800000000")));
        binder.openIDCardAndDetect(100, listener);
        assertEquals(asList("-1 Identity card search failed!-1"), heard);
    }

    @Test
    public void viccIsDetectedAndKeepsItsBlocks() throws Exception {
        insert(CARDREADER_TYPE_VICC, new Card(0, bytes("E004010012345678")));
        binder.openVicc(1000, listener);
        // A VICC card is reported as found 2.
        assertEquals(asList("found 2"), heard());
        OnViccTransmitListener vicc = new OnViccTransmitListener() {
            @Override
            public void onSuccess(PosByteArray rsp) {
                heard.add(hex(rsp));
            }

            @Override
            public void onError() {
                heard.add("error");
            }
        };
        // The first transmit stores CAFEBABE and answers 00. The second reads it back as 00
        // followed by the stored bytes.
        binder.DetectISO15963CardAndTransmit(0, bytes("022105CAFEBABE"), vicc);
        binder.DetectISO15963CardAndTransmit(0, bytes("022005"), vicc);
        assertEquals(asList("found 2", "00", "00CAFEBABE"), heard);
    }

    @Test
    public void notCloseOtherCardFormsDetectOnWhatIsOpen() throws Exception {
        // With every slot empty the result is 0. After a card goes into PSAM slot 1, the not-close
        // form returns 1.
        assertEquals(0, binder.openPsamAndDetect());
        insert(CardReaderService.psamSlot(1), new Card(0, bytes("1111")));
        assertEquals(1, binder.openPsamAndDetectNotCloseOtherCard());
        CardReaderService.remove(CardReaderService.psamSlot(1));
        insert(CARDREADER_TYPE_PICC, new Card(CARDREADER_PICC_CARD_TYPE_A, bytes("04A1B2C3")));
        // The contactless not-close form then reports found 2.
        binder.openPiccAndDetectNotCloseOtherCard(1000, listener);
        assertEquals(asList("found 2"), heard());

        binder.removeCard();
        // After removeCard, with the user card slot empty, this form returns -1.
        assertEquals(-1, binder.openIccAndDetectNotCloseOtherCard());
    }

    @Test
    public void listenerHearsOneResultAndOnlyOfDetectionsItStarted() throws Exception {
        insert(CardReaderService.psamSlot(1), new Card(0, bytes("1111")));
        binder.openPsamAndDetect(1000, listener);
        assertEquals(asList("found 1"), heard());
        // A detection started directly on PosCardManager after the listener was answered adds
        // nothing, so the listener hears one result and only of detections the binder began.
        PosCardManager.getDefault().detectCard(new Bundle(), 1000);
        settle();
        assertEquals(1, heard.size());

        heard.clear();
        binder.removeCard();
        binder.openPsamAndDetectNotCloseOtherCard(1000, listener);
        Bundle slot = new Bundle();
        slot.putInt("icccard-slot", 1);
        // A direct open of slot 1 and a detectCard while the binder's own not-close detection is
        // pending end that detection with -1 Find card error.
        PosCardManager.getDefault().open(1, slot);
        PosCardManager.getDefault().detectCard(new Bundle(), 1000);
        settle();
        assertEquals(asList("-1 Find card error"), heard);
    }

    @Test
    public void timeoutAndReaderFailureAreToldApart() throws Exception {
        // A timeout reports code 1, while a reader closed during detection reports 2, so callers
        // can tell the two apart.
        binder.openCPUAndDetect(100, listener);
        assertEquals(asList("1 Find card timeout"), heard());
        heard.clear();
        binder.openCPUAndDetect(3000, listener);
        // Closing the user card reader during the 3 s detection makes it fail with 2 before the
        // timeout.
        synchronized (PosCardManager.getDefault()) {
            PosCardReaderManager.getDefault(app).getIccCardReader().close();
        }
        assertEquals(asList("2 Find card error"), heard());
    }

    @Test
    public void rfDefaultsComeFromTheDeviceAndAreRestoredAfterDetection() {
        PosAccessoryManager accessory = PosAccessoryManager.getDefault();
        accessory.setRFRegister(PosAccessoryManager.RF_REGISTER_TYPE_A, PosAccessoryManager.RF_REGISTER_ADDR, 0x90);
        accessory.setRFRegister(PosAccessoryManager.RF_REGISTER_TYPE_B, PosAccessoryManager.RF_REGISTER_ADDR, 0x55);
        // The binder is built after the RF registers hold 0x90 and 0x55, so those become its
        // defaults. After they are changed to 0x11, a detection writes the defaults back.
        binder = new CardBinder(app);
        accessory.setRFRegister(PosAccessoryManager.RF_REGISTER_TYPE_A, PosAccessoryManager.RF_REGISTER_ADDR, 0x11);
        accessory.setRFRegister(PosAccessoryManager.RF_REGISTER_TYPE_B, PosAccessoryManager.RF_REGISTER_ADDR, 0x11);
        binder.openPsamAndDetect();
        assertEquals(0x90, accessory.getRFRegisterValue(PosAccessoryManager.RF_REGISTER_TYPE_A, PosAccessoryManager.RF_REGISTER_ADDR));
        assertEquals(0x55, accessory.getRFRegisterValue(PosAccessoryManager.RF_REGISTER_TYPE_B, PosAccessoryManager.RF_REGISTER_ADDR));
        // getParams reports KEY_PICC_DETECT_OPTIMIZATION as enabled.
        assertTrue(binder.getParams().getBoolean(PosCardManager.Parameters.KEY_PICC_DETECT_OPTIMIZATION));
    }

    /** A binder whose card answers GET DATA with the given response. */
    private CardBinder answering(final String response, final List<String> sent) {
        return new CardBinder(app) {
            @Override
            public ApduResult transmitApduToCard(byte[] apdu) {
                // Records each APDU as hex in sent. A null response makes the call return null.
                sent.add(BCDHelper.bcdToString(apdu, 0, apdu.length));
                if (response == null) {
                    return null;
                }
                byte[] rep = bytes(response);
                return new ApduResult(new PosByteArray(rep, rep.length + 1), new PosByteArray(bytes("9000"), 2));
            }
        };
    }

    @Test
    public void emvGetDataReadsTheTaggedValueAndRefusesShortReplies() {
        List<String> sent = new ArrayList<>();
        // EmvGetData sends 80CA followed by the tag's low two bytes, so 0x129F36 gives 9F36. It
        // returns the value that follows the tag and length.
        assertArrayEquals(bytes("001A"), answering("9F3602001A", sent).EmvGetData(0x129F36));
        assertEquals(asList("80CA9F36"), sent);
        // A zero length yields an empty array. A length longer than the data, a reply of only the
        // tag, or no reply at all each yields null.
        assertArrayEquals(new byte[0], answering("9F3600", sent).EmvGetData(0x9F36));
        assertNull(answering("9F3603001A", sent).EmvGetData(0x9F36));
        assertNull(answering("9F36", sent).EmvGetData(0x9F36));
        assertNull(answering(null, sent).EmvGetData(0x9F36));
    }
}

/*
 * Runs each PosCardReaderManager reader type against CardReaderService. A card is inserted into
 * the service for a reader type or PSAM slot; the reader from the manager is then opened, detects
 * the card, exchanges commands or APDUs with it, and is closed. Most calls give 0 for success and
 * -1 for refusal, but detect differs by reader: ICC and memory readers give 1 for a card, the
 * magnetic reader gives 0 before a swipe and 1 after, and Mifare, SID, PICC, Felica and VICC
 * readers give 0. Other tests check how the manager follows the service's supported types, its
 * availability and the reconnect broadcast, and that readers refuse calls made before open, after
 * close or twice.
 */
package com.pos.sdk.cardreader;

import static com.pos.sdk.cardreader.PosCardReaderManager.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosTlv;
import com.pos.service.CardReaderService;
import com.pos.service.CardReaderService.Card;
import com.pos.service.TerminalServices;
import com.tormerix.utils.BCDHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PosCardReadersTest {

    /**
     * Card UID used by most inserted cards; several expected replies are built from it.
     */
    private static final byte[] UID = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88};
    private static final byte[] SELECT = bytes("00A40400023F0000");
    private static final byte[] KEY = bytes("FFFFFFFFFFFF");

    private PosCardReaderManager manager;
    private final PosByteArray rsp = new PosByteArray();
    private final PosByteArray sw = new PosByteArray();

    private static byte[] bytes(String hex) {
        return BCDHelper.stringToBcd(hex, hex.length());
    }

    private static String hex(PosByteArray array) {
        return BCDHelper.bcdToString(array.buffer, 0, array.len);
    }

    @Before
    public void setUp() {
        TerminalServices.install();
        // One manager a process: each test starts as a new process would.
        ReflectionHelpers.setStaticField(PosCardReaderManager.class, "mInstance", null);
        manager = PosCardReaderManager.getDefault(RuntimeEnvironment.getApplication());
    }

    @Test
    public void readerMissingFromTheServiceIsNullUntilItComes() {
        CardReaderService.supportTypes = CARDREADER_TYPE_ICC | CARDREADER_TYPE_MAG;
        // 0x82 is the ICC and MAG flags set on the line above, combined.
        assertEquals(0x82, manager.getSupportTypes());
        // The manager asks the service on each call: without the PICC flag the reader is null, and
        // once the flag is added the next call gives a reader.
        assertNull(manager.getPiccCardReader());
        assertNotNull(manager.getMagCardReader());

        CardReaderService.supportTypes |= CARDREADER_TYPE_PICC;
        assertNotNull(manager.getPiccCardReader());

        // While the service is unavailable the manager reports no types and no readers, and it
        // finds the service again once the service is back.
        ShadowServiceManager.setServiceAvailability(CardReaderService.NAME, false);
        assertEquals(0, manager.getSupportTypes());
        assertNull(manager.getIccCardReader());
        ShadowServiceManager.setServiceAvailability(CardReaderService.NAME, true);
        assertNotNull(manager.getIccCardReader());
    }

    @Test
    public void reconnectBroadcastDropsTheReaders() {
        PosIccCardReader icc = manager.getIccCardReader();
        PosFelicaCardReader felica = manager.getFelicaCardReader();
        // The broadcast is delivered on the main looper, so idle runs the receiver before the
        // readers are fetched again. New instances show that the manager dropped the old ones.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.pos.action.RECONNECT_POS_SERVICE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(icc, manager.getIccCardReader());
        assertNotSame(felica, manager.getFelicaCardReader());
    }

    @Test
    public void iccExchangesApduAfterReset() {
        CardReaderService.insert(CARDREADER_TYPE_ICC, new Card(0, UID));
        PosIccCardReader reader = manager.getIccCardReader();
        assertEquals(0, reader.open(CARDREADER_BAUDRATE_9600, CARDREADER_VOLTAGE_50V));
        assertEquals(1, reader.detect());
        // Before reset the ICC reader refuses APDUs, even though detect found the card.
        assertEquals(-1, reader.transmitApdu(SELECT, rsp, sw));
        assertEquals(0, reader.reset());
        // After reset the attribute starts with 3B 08 followed by the 8 UID bytes, and 10 bytes
        // are compared.
        assertEquals("3B08" + BCDHelper.bcdToString(UID, 0, 8),
                BCDHelper.bcdToString(reader.getCardReaderInfo().getAttribute(), 0, 10));
        assertEquals(0, reader.transmitApdu(SELECT, rsp, sw));
        assertEquals("6F0484023F00", hex(rsp));
        // The status word comes back separately from the data, in sw.
        assertEquals("9000", hex(sw));
        assertEquals(0, reader.close());
    }

    @Test
    public void psamKeepsItsSlotUntilClose() {
        CardReaderService.insert(CardReaderService.psamSlot(2), new Card(0, UID));
        PosPsamCardReader reader = manager.getPsamCardReader();
        assertEquals(-1, reader.open(2, 20));
        assertEquals(0, reader.open(1, CARDREADER_BAUDRATE_38400));
        // The card is in slot 2 and slot 1 is empty, so detect fails.
        assertEquals(-1, reader.detect());
        // switchSlot moves to the card's slot at a new rate, and the APDU then reaches the card.
        assertEquals(0, reader.switchSlot(2, CARDREADER_BAUDRATE_9600));
        assertEquals(0, reader.setPowerVol(CARDREADER_VOLTAGE_33V));
        assertEquals(0, reader.transmitApdu(bytes("0084000004"), rsp, sw));
        assertEquals(4, rsp.len);
        assertEquals(0, reader.close());
        // After close, open without arguments no longer uses slot 2, so detect fails again.
        assertEquals(0, reader.open());
        assertEquals(-1, reader.detect());
        assertEquals(0, reader.close());
    }

    @Test
    public void mifareBlocksReadBackAfterAuth() {
        CardReaderService.insert(CARDREADER_TYPE_MIFARE, new Card(PosMifareCardReader.CARD_TYPE_MIFARE_CLASSIC, UID));
        PosMifareCardReader reader = manager.getMifareCardReader();
        assertEquals(0, reader.open());
        assertEquals(0, reader.detect());
        byte[] block = bytes("000102030405060708090A0B0C0D0E0F");
        // Writing before authentication is refused.
        assertEquals(-1, reader.write(5, block));
        // Key A0A1A2A3A4A5 is refused for block 5. The key of six FF bytes together with the UID
        // is accepted.
        assertEquals(-1, reader.auth(PosMifareCardReader.AUTH_KEY_TYPE_CLASSIC_A, 5, bytes("A0A1A2A3A4A5")));
        assertEquals(0, reader.auth(PosMifareCardReader.AUTH_KEY_TYPE_CLASSIC_B, 5, KEY, UID));
        assertEquals(0, reader.write(5, block));
        assertEquals(0, reader.read(5, rsp));
        assertArrayEquals(block, rsp.buffer);
        // The expected value matches this trace: the first four bytes of block 5, 00 01 02 03,
        // read little-endian, are 0x03020100; adding 0x100 gives 0x03020200, which is stored in
        // block 6 as 00 02 02 03 and read back as 4 bytes.
        assertEquals(0, reader.operate(PosMifareCardReader.OPERATE_BLK_TYPE_ADD, 5, 6, 0x100));
        assertEquals(0, reader.read(6, 4, rsp));
        assertEquals("00020203", hex(rsp));
        assertEquals(-1, reader.removeCard());
        assertEquals(0, reader.close());
    }

    @Test
    public void magstripeGivesTheSwipedTracks() {
        // Tracks are indexed from 0, so CARDREADER_TRACE_INDEX_2 is expected to give the third
        // string; the null first track is never read.
        Card card = new Card(0, new byte[0]);
        card.tracks = new String[]{null, "B4000;TEST", "4000=2512"};
        PosMagCardReader reader = manager.getMagCardReader();
        assertEquals(0, reader.open());
        assertEquals(0, reader.detect());
        // The card is inserted after open and after a detect that found nothing, so the next
        // detect reports the swipe.
        CardReaderService.insert(CARDREADER_TYPE_MAG, card);
        assertEquals(1, reader.detect());
        assertEquals("4000=2512", new String(reader.getTraceData(PosMagCardReader.CARDREADER_TRACE_INDEX_2)));
        assertEquals(0, reader.close());
    }

    @Test
    public void sidAndPiccTalkToTypeBCardThroughCommands() {
        // The same type B card is inserted for both the SID and the PICC reader types.
        Card card = new Card(CARDREADER_PICC_CARD_TYPE_B, UID);
        CardReaderService.insert(CARDREADER_TYPE_SID, card);
        CardReaderService.insert(CARDREADER_TYPE_PICC, card);
        PosSidCardReader sid = manager.getSidCardReader();
        assertEquals(0, sid.open());
        assertEquals(0, sid.detect());
        assertEquals(0, sid.transmitCmd(bytes("67031FFE00"), rsp));
        // This command succeeds but returns no data.
        assertEquals(0, rsp.len);
        assertEquals(0, sid.transmitRawCmd(bytes("050000"), rsp));
        assertEquals("5011223344000000000081", hex(rsp).substring(0, 22));
        assertEquals(0, sid.close());

        PosPiccCardReader picc = manager.getPiccCardReader();
        assertEquals(0, picc.open());
        // Detecting only type A fails because the card is type B; detect without a type finds it.
        assertEquals(-1, picc.detect(CARDREADER_PICC_CARD_TYPE_A));
        assertEquals(0, picc.detect());
        assertEquals(0, picc.transmitCmd(bytes("64091D1122334400080108"), rsp));
        assertEquals("08", hex(rsp));
        assertEquals(0, picc.transmitApdu(bytes("0036000008"), rsp, sw));
        // The APDU reply is the card's UID.
        assertArrayEquals(UID, rsp.buffer);
        assertEquals(CARDREADER_PICC_CARD_TYPE_B, picc.getCardReaderInfo().getCardType());
        assertEquals(0, picc.close());
    }

    @Test
    public void felicaParametersAndBlocksGoThroughTheService() {
        CardReaderService.insert(CARDREADER_TYPE_FELICA, new Card(0, UID));
        PosFelicaCardReader reader = manager.getFelicaCardReader();
        assertEquals(0, reader.open());
        PosFelicaCardReader.Parameters params = new PosFelicaCardReader.Parameters();
        params.setReaderRate(CARDREADER_PICC_RATE_424K);
        params.setCrcEnable(true);
        // Parameters set on the reader are read back unchanged.
        assertEquals(0, reader.setParameters(params));
        assertEquals(CARDREADER_PICC_RATE_424K, reader.getParameters().getReaderRate());
        assertEquals(true, reader.getParameters().getCrcEnable());

        assertEquals(0, reader.detect());
        List<byte[]> area = Collections.singletonList(bytes("0B00"));
        List<byte[]> blocks = Arrays.asList(bytes("8002"), bytes("000300"));
        byte[] data = bytes("00112233445566778899AABBCCDDEEFF");
        // One area and two blocks, each written with the same 16 bytes.
        assertEquals(0, reader.writeNoSecure(UID, area, blocks, Arrays.asList(data, data), rsp));
        assertEquals(0, reader.readNoSecure(UID, area, blocks, rsp));
        // The read returns both 16-byte blocks back to back, so bytes 16 to 32 are the second
        // block.
        assertEquals(32, rsp.len);
        assertArrayEquals(data, Arrays.copyOfRange(rsp.buffer, 16, 32));
        assertEquals(0, reader.close());
    }

    @Test
    public void memoryCardWritesAfterPscAndReadsBack() {
        CardReaderService.insert(CARDREADER_TYPE_MEMORY, new Card(0, bytes("A2131091")));
        PosMemoryCardReader reader = manager.getMemoryCardReader();
        assertEquals(0, reader.open());
        assertEquals(1, reader.detect());
        byte[] write = bytes("1001071101031201001501201703CAFE01");
        // This write is refused before the PSC command below.
        assertEquals(-1, reader.transmitCmd(write, rsp));
        // Per the test's name, this command presents the PSC, and the same write then succeeds.
        assertEquals(0, reader.transmitCmd(bytes("100107110104" + "1703FFFFFF"), rsp));
        assertEquals(0, reader.transmitCmd(write, rsp));
        // A read of the written area gives back CAFE01.
        assertEquals(0, reader.transmitCmd(bytes("1001071101021201001501201601" + "03"), rsp));
        assertEquals("CAFE01", hex(rsp));
        assertEquals(0, reader.close());
    }

    @Test
    public void viccBlocksReadBack() {
        CardReaderService.insert(CARDREADER_TYPE_VICC, new Card(0, UID));
        PosViccCardReader reader = manager.getViccCardReader();
        assertEquals(0, reader.open());
        assertEquals(0, reader.detect());
        // A write addressed with the card's 8-byte UID; the command 022003 then reads the block
        // back.
        assertEquals(0, reader.transmitCmd(0, bytes("2221" + BCDHelper.bcdToString(UID, 0, 8) + "0301020304"), rsp));
        assertEquals(0, reader.transmitCmd(0, bytes("022003"), rsp));
        assertEquals("0001020304", hex(rsp));
        // The same kind of command with a UID of zeros in place of the card's is refused.
        assertEquals(-1, reader.transmitCmd(0, bytes("2220" + "0000000000000000" + "03"), rsp));
        assertEquals(0, reader.close());
    }

    @Test
    public void readersRefuseCallsOutsideTheirOpenState() {
        Card card = new Card(CARDREADER_PICC_CARD_TYPE_A, UID);
        CardReaderService.insert(CARDREADER_TYPE_PICC, card);
        CardReaderService.insert(CARDREADER_TYPE_MEMORY, card);
        CardReaderService.insert(CARDREADER_TYPE_VICC, card);
        PosPiccCardReader picc = manager.getPiccCardReader();
        PosMemoryCardReader memory = manager.getMemoryCardReader();
        PosViccCardReader vicc = manager.getViccCardReader();
        // Before open, detect and close fail and getCardReaderInfo gives null.
        assertEquals(-1, picc.detect());
        assertEquals(-1, memory.detect());
        assertEquals(-1, vicc.detect());
        assertEquals(null, picc.getCardReaderInfo());
        assertEquals(-1, picc.close());

        assertEquals(0, picc.open());
        // Opening a reader that is already open fails.
        assertEquals(-1, picc.open());
        assertEquals(0, memory.open());
        assertEquals(-1, memory.open());
        assertEquals(0, vicc.open());
        assertEquals(-1, vicc.open());

        assertEquals(0, picc.close());
        assertEquals(0, memory.close());
        assertEquals(0, vicc.close());
        // After close, commands fail, and a second close fails too.
        assertEquals(-1, picc.transmitCmd(PosTlv.constructTlvObject(0x64, bytes("050000")), rsp));
        assertEquals(-1, memory.transmitCmd(bytes("100107110106"), rsp));
        assertEquals(-1, vicc.transmitCmd(0, bytes("0201"), rsp));
        assertEquals(-1, vicc.close());
    }
}

/*
 * Checks PosAccessoryManager against the AccessoryService in the same process: RF and temporary RF
 * registers, raw printer commands and their listener callbacks, system info, the scanner LED and
 * the cashbox. Replies to raw commands are delivered to listeners through the main looper, so the
 * tests idle it before counting them. AccessoryService.INSTANCE is one object for the whole
 * process, so register and parameter values can carry over from one test to the next.
 */
package com.pos.sdk.accessory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosTlv;
import com.pos.service.AccessoryService;
import com.pos.service.TerminalServices;
import com.tormerix.printService.PrintCmd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PosAccessoryManagerTest {

    private final PosAccessoryManager am = PosAccessoryManager.getDefault();

    @Before
    public void setUp() {
        TerminalServices.install();
    }

    @Test
    public void rfRegistersByAddressAndNestedTlv() {
        am.setRFRegister(PosAccessoryManager.RF_REGISTER_TYPE_A, PosAccessoryManager.RF_REGISTER_ADDR, 0x7A);
        assertEquals(0x7A, am.getRFRegisterValue(PosAccessoryManager.RF_REGISTER_TYPE_A, PosAccessoryManager.RF_REGISTER_ADDR));
        // The service answers -1 when the slot type has no value at that address, such as 0x99.
        assertEquals(-1, am.getRFRegisterValue(PosAccessoryManager.RF_REGISTER_TYPE_A, 0x99));

        PosByteArray rsp = new PosByteArray();
        // The reply is one TLV tagged 0xE1 whose data holds one TLV per slot type, each a run of
        // (address, value) byte pairs, so the walk is nested.
        assertEquals(0, am.getRFRegister(null, rsp));
        byte[] typeA = null;
        for (PosTlv outer = new PosTlv(rsp.buffer); outer.isValidObject(); outer.nextObject()) {
            for (PosTlv in = new PosTlv(outer.getData()); in.isValidObject(); in.nextObject()) {
                if (in.getTag() == PosAccessoryManager.RF_REGISTER_TYPE_A) {
                    typeA = in.getData();
                }
            }
        }
        // Only RF_REGISTER_ADDR is set under type A, so its data is that single pair: address 0x27
        // and the 0x7A written above, which replaced the 0x90 the service starts with.
        assertArrayEquals(new byte[]{0x27, 0x7A}, typeA);
    }

    @Test
    public void tempRegistersByTagAndAddress() {
        // In the service, type B stores its values per address, while other tags such as OCCV and
        // the cache buffer size store one value per tag. 300 needs more than one byte, so this
        // also checks a wider value.
        assertEquals(0, am.setRFTempRegister(PosAccessoryManager.RF_REGISTER_TYPE_B, PosAccessoryManager.RF_REGISTER_ADDR, 0x55));
        am.setRFTempRegister(PosAccessoryManager.RF_REGISTER_TYPE_B, 0x28, 0x66);
        am.setRFTempRegister(PosAccessoryManager.RF_REGISTER_TYPE_A_OCCV, 0, 3);
        am.setRFTempRegister(PosAccessoryManager.RF_REGISTER_CACHE_BUF_SIZE, 0, 300);
        assertEquals(0x55, am.getRFTempRegisterValue(PosAccessoryManager.RF_REGISTER_TYPE_B, PosAccessoryManager.RF_REGISTER_ADDR));
        assertEquals(0x66, am.getRFTempRegisterValue(PosAccessoryManager.RF_REGISTER_TYPE_B, 0x28));
        assertEquals(3, am.getRFTempRegisterValue(PosAccessoryManager.RF_REGISTER_TYPE_A_OCCV, 0));
        assertEquals(300, am.getRFTempRegisterValue(PosAccessoryManager.RF_REGISTER_CACHE_BUF_SIZE, 0));
    }

    @Test
    public void rawCommandRepliesReachRegisteredListeners() {
        List<byte[]> replies = new ArrayList<>();
        PosAccessoryManager.EventListener listener = new PosAccessoryManager.EventListener() {
            public void onInfo(PosAccessoryManager m, int what, int extra) {
            }

            public void onError(PosAccessoryManager m, int what, int extra) {
            }

            public void onTransmitRawCmdRet(PosAccessoryManager m, byte[] rsp) {
                replies.add(rsp);
            }
        };
        // A printer settings frame: command 0x31 with payload 41 02 00 05 sets the gray level to
        // 5. The 7 goes into the frame's package byte, which the reply echoes at index 4.
        byte[] gray = PrintCmd.getCmdGray((byte) 0x31, new byte[]{0x41, 0x02, 0x00, 0x05}, (byte) 7);
        am.registerListener(listener);
        PosByteArray rsp = new PosByteArray();
        // Sent sync, so rsp gets the same reply bytes the listener receives.
        assertEquals(0, am.transmitRawCmd(true, gray, rsp));
        // The printer does not know command 0x77. The call still returns 0, but the reply carries
        // status FD A0.
        assertEquals(0, am.transmitRawCmdEx(0, false, PrintCmd.getCmdGray((byte) 0x77, new byte[0], (byte) 8), new PosByteArray()));
        // Three bytes are fewer than the seven a frame needs, so the service returns -1 and calls
        // no listener.
        assertEquals(-1, am.transmitRawCmd(false, new byte[]{1, 2, 3}, new PosByteArray()));
        // Replies are counted only after the main looper has run the deliveries queued so far.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, replies.size());
        assertArrayEquals(rsp.buffer, replies.get(0));
        assertEquals(7, replies.get(0)[4]);
        // Status bytes 00 00 at indexes 5 and 6 mean the command was done.
        assertEquals(0, replies.get(0)[5] | replies.get(0)[6]);
        assertEquals((byte) 0xFD, replies.get(1)[5]);

        am.unregisterListener(listener);
        am.transmitRawCmd(false, gray, new PosByteArray());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, replies.size());

        // This listener unregisters itself on its first reply. Both commands below are sent before
        // the looper runs, so the count of 3 needs the manager to drop the second queued reply
        // once the listener has gone.
        am.registerListener(new PosAccessoryManager.EventListener() {
            public void onInfo(PosAccessoryManager m, int what, int extra) {
            }

            public void onError(PosAccessoryManager m, int what, int extra) {
            }

            public void onTransmitRawCmdRet(PosAccessoryManager m, byte[] rsp) {
                replies.add(rsp);
                m.unregisterListener(this);
            }
        });
        am.transmitRawCmd(false, gray, new PosByteArray());
        am.transmitRawCmd(false, gray, new PosByteArray());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, replies.size());
    }

    @Test
    public void systemInfoByTag() {
        PosByteArray battery = new PosByteArray();
        assertEquals(0, am.getSystemInfo(PosAccessoryManager.SYSTEM_INFO_TAG_BATTERY_VOLTAGE, battery));
        assertEquals(2, battery.len);
        // Two bytes, big-endian; the service reports 7400 millivolts unless it has been changed.
        assertTrue(((battery.buffer[0] & 0xFF) << 8 | (battery.buffer[1] & 0xFF)) > 0);
        PosByteArray missing = new PosByteArray();
        // The service's reply holds only the battery voltage tag, so tag 0xA9 is not found and the
        // buffer stays null.
        am.getSystemInfo(0xA9, missing);
        assertNull(missing.buffer);
        // The -1 comes from the manager, because the service's fill returns 0 for a null array.
        assertEquals(-1, am.getSystemInfo(PosAccessoryManager.SYSTEM_INFO_TAG_BATTERY_VOLTAGE, null));
    }

    @Test
    public void scannerLedRequestCarriesTheState() {
        // The service's private parameters map is read by reflection. It is the live map, so later
        // calls show up in it. The LED state arrives as parameter tag 0x8F, and the map is filled
        // only by setParameters and setParametersEx.
        Map<Integer, byte[]> sent = ReflectionHelpers.getField(AccessoryService.INSTANCE, "parameters");
        am.setScannerLed(0, true);
        assertArrayEquals(new byte[]{1}, sent.get(0x8F));
        am.setScannerLed(0, false);
        assertArrayEquals(new byte[]{0}, sent.get(0x8F));
    }

    @Test
    public void cashboxOpensOnAnSpThatIsThere() {
        // The service's openCashbox takes no SP id, so the manager is what refuses SP 3.
        assertEquals(0, am.openCashbox(0));
        assertEquals(-1, am.openCashbox(3));
    }
}

package com.pos.sdk.cardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pos.service.CardReaderService;
import com.pos.service.TerminalServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PosCardReaderManagerTest {

    private PosCardReaderManager manager;

    @Before
    public void setUp() {
        TerminalServices.install();
        // One manager a process: each test starts as a new process would.
        ReflectionHelpers.setStaticField(PosCardReaderManager.class, "mInstance", null);
        manager = PosCardReaderManager.getDefault(RuntimeEnvironment.getApplication());
    }

    @Test
    public void givesOneReaderPerSupportedType() {
        assertEquals(0x1FF, manager.getSupportTypes());
        assertSame(manager.getIccCardReader(), manager.getIccCardReader());
        assertNotNull(manager.getPsamCardReader());
        assertNotNull(manager.getMemoryCardReader());
        assertNotNull(manager.getPiccCardReader());
        assertNotNull(manager.getMifareCardReader());
        assertNotNull(manager.getViccCardReader());
        assertNotNull(manager.getSidCardReader());
        assertNotNull(manager.getMagCardReader());
        assertNotNull(manager.getFelicaCardReader());
    }

    @Test
    public void readerMissingFromTheServiceIsNullUntilItComes() {
        CardReaderService.supportTypes = PosCardReaderManager.CARDREADER_TYPE_ICC
                | PosCardReaderManager.CARDREADER_TYPE_MAG;
        assertEquals(0x82, manager.getSupportTypes());
        assertNull(manager.getPiccCardReader());
        assertNotNull(manager.getMagCardReader());

        CardReaderService.supportTypes |= PosCardReaderManager.CARDREADER_TYPE_PICC;
        assertNotNull(manager.getPiccCardReader());
    }

    @Test
    public void reconnectBroadcastDropsTheReaders() {
        PosIccCardReader icc = manager.getIccCardReader();
        PosFelicaCardReader felica = manager.getFelicaCardReader();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.pos.action.RECONNECT_POS_SERVICE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(icc, manager.getIccCardReader());
        assertNotSame(felica, manager.getFelicaCardReader());
    }
}

/*
 * Looks up the channel binder that TerminalServices.install registers, wraps it with
 * Stub.asInterface, and checks that written bytes are read back in buffer-sized pieces.
 */
package com.pos.sdk.spchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.RemoteException;
import android.os.ServiceManager;

import com.pos.service.BtChannelService;
import com.pos.service.TerminalServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IBtChannelServiceTest {

    @Test
    public void writesAndReadsThroughTheChannelBinder() throws RemoteException {
        TerminalServices.install();
        IBtChannelService channel = IBtChannelService.Stub.asInterface(ServiceManager.getService(BtChannelService.NAME));
        assertTrue(channel.isBtChannelReady());
        assertEquals(5, channel.writeBtChannel("hello".getBytes()));
        byte[] buf = new byte[3];
        // Five bytes come back as 3 and then the remaining 2. The second read leaves buf's last
        // byte stale, so only its first two bytes are compared.
        assertEquals(3, channel.readBtChannel(buf));
        assertEquals("hel", new String(buf));
        assertEquals(2, channel.readBtChannel(buf));
        assertEquals("lo", new String(buf, 0, 2));
    }
}

// Stand-in for the terminal's special channel service "com.pos.service.spchannel" behind
// IBtChannelService (firmware of a device not to be had here). Its far end is a loopback plug:
// the bytes written come back to be read, in order. Host API: the public field ready (when false,
// nothing is written or read).
package com.pos.service;

import android.os.Binder;
import android.os.ServiceManager;

import com.pos.sdk.spchannel.IBtChannelService;

import org.robolectric.shadows.ShadowServiceManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class BtChannelService extends IBtChannelService.Stub {

    public static final String NAME = "com.pos.service.spchannel";

    public volatile boolean ready = true;
    private byte[] pending = new byte[0];

    /**
     * Registers a new instance. The shadow attaches it under the interface's class name, while the
     * committed Stub.asInterface asks for the Stub's own descriptor, so it is attached again under
     * that descriptor.
     */
    static void register() {
        BtChannelService channel = new BtChannelService();
        ShadowServiceManager.addBinderService(NAME, IBtChannelService.class, channel);
        ((Binder) ServiceManager.getService(NAME)).attachInterface(channel, channel.getInterfaceDescriptor());
    }

    @Override
    public boolean isBtChannelReady() {
        return ready;
    }

    @Override
    public synchronized int writeBtChannel(byte[] buf) {
        if (!ready) {
            return 0;
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(pending, 0, pending.length);
        all.write(buf, 0, buf.length);
        pending = all.toByteArray();
        return buf.length;
    }

    @Override
    public synchronized int readBtChannel(byte[] buf) {
        int n = ready ? Math.min(buf.length, pending.length) : 0;
        System.arraycopy(pending, 0, buf, 0, n);
        pending = Arrays.copyOfRange(pending, n, pending.length);
        return n;
    }
}

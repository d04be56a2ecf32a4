/*
 * Checks that MyUsbReceiver asks for USB permission only for devices that match both PksToken's
 * vendor and product IDs and lack permission. It does this first for devices already attached when
 * the receiver is built, then for devices announced by a USB-attached broadcast once the receiver
 * is registered with its own filter.
 */
package ru.quaralix.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import telvolin.PksToken;
import telvolin.UsbHost;

@RunWith(RobolectricTestRunner.class)
public class MyUsbReceiverTest {

    @Test
    public void asksPermissionOnlyForTheTokenWithoutIt() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> asked = new ArrayList<>();
        UsbHost.onPermissionRequest(d -> asked.add(d.getDeviceName()));
        UsbHost.attach("token-new", PksToken.VENDOR_ID, PksToken.PRODUCT_ID, false);
        UsbHost.attach("token-granted", PksToken.VENDOR_ID, PksToken.PRODUCT_ID, true);
        UsbHost.attach("other-vendor", PksToken.VENDOR_ID + 1, PksToken.PRODUCT_ID, false);
        UsbHost.attach("other-product", PksToken.VENDOR_ID, PksToken.PRODUCT_ID + 1, false);

        // Building the receiver alone scans the attached devices, and of the four only token-new
        // matches both IDs without permission.
        MyUsbReceiver receiver = new MyUsbReceiver(app);
        assertEquals(List.of("token-new"), asked);

        app.registerReceiver(receiver, receiver.creatFilter());
        for (String name : new String[] {"plugged-other", "plugged-token"}) {
            UsbDevice device = UsbHost.attach(name, PksToken.VENDOR_ID, name.equals("plugged-token") ? PksToken.PRODUCT_ID : 1, false);
            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        }
        // Broadcasts are delivered on the main looper, so it must be idled before the list of
        // requests is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("token-new", "plugged-token"), asked);
    }
}

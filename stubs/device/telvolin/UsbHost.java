// Stand-in for the USB host side that can't be had here: the fiscal token (0x317D:0x1000) or another
// device plugged into Robolectric's UsbManager, and the user's answer to the app's permission dialog.
// Host code only: the start and the tests use it.
package telvolin;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.function.Consumer;

public class UsbHost {

    public static UsbManager manager() {
        return RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
    }

    /** Plugs in a device, with or without the app's permission. */
    public static UsbDevice attach(String name, int vendorId, int productId, boolean permitted) {
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.00",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return name;
                    }
                });
        shadowOf(manager()).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /** Hands each UsbManager.requestPermission(device, ...) of the app to the user. */
    public static void onPermissionRequest(Consumer<UsbDevice> user) {
        UsbManager usb = manager();
        Object service = ReflectionHelpers.getField(usb, "mService");
        ReflectionHelpers.setField(usb, "mService", Proxy.newProxyInstance(IUsbManager.class.getClassLoader(),
                new Class<?>[] {IUsbManager.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("requestDevicePermission")) return method.invoke(service, args);
                    user.accept((UsbDevice) args[0]);
                    return null;
                }));
    }
}

/*
 * Wraps a native token library behind a Java object that takes JSON requests and returns JSON
 * replies. The static init must run first: it finds the library file whose name starts with
 * libtelvolin-console under the app's native library directory, loads it and keeps the system
 * UsbManager for the USB lookups below. The constructor hands the configuration to nativeCTOR and
 * starts a thread that runs nativeStart and then nativeDTOR. close calls nativeStop, and
 * sendRequest forwards to nativeProcessJson.
 */
package telvolin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.util.Map;

public class PksToken implements Closeable
{
    private static final String TAG = "PksToken";

    private long _handle = 0;

    /**
     * Identifies the device getDevice looks for; a device is used only when it matches both IDs
     * and permission is already granted.
     */
    public static final int VENDOR_ID = 0x317D;
    public static final int PRODUCT_ID = 0x1000;

    public PksToken(Map<String, String> config)
    {
        nativeCTOR(config);

        // nativeDTOR runs on this thread only after nativeStart returns, so setup and teardown
        // bracket the whole run; close does not join this thread.
        Thread thread = new Thread("PksToken")
        {
            public void run()
            {
                nativeStart();
                nativeDTOR();
            }
        };

        thread.start();
    }

    @Override
    public void close()
    {
        nativeStop();
    }

    public String sendRequest(String request)
    {
        // Calls straight into native code on the caller's thread and returns its reply.
        return nativeProcessJson(request);
    }

    public static void init(Activity activity)
    {
        Context context = activity.getApplicationContext();
        String lib_dir = getLibraryDirectory(context);

        File libs = new File(lib_dir);
        // walk returns only the file name, not its path, and that name is all loadLibrary needs
        // here.
        String lib_path = walk(libs);

        if (lib_path == null)
        {
            throw new RuntimeException("Can not found library: " + lib_dir);
        }

        // remove .so and lib prefix
        int dot = lib_path.lastIndexOf(".");
        // For example, "libtelvolin-console.so" becomes "telvolin-console": index 3 skips "lib"
        // and the last dot ends the name.
        String libname = lib_path.substring(3, dot);

        System.loadLibrary(libname);

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        init(usbManager);
    }

    public static void init(UsbManager usbManager)
    {
        // The first manager stored is kept, and later calls are ignored.
        if (sUsbManager == null)
        {
            sUsbManager = usbManager;
        }
    }

    private static UsbManager sUsbManager = null;

    private static UsbDevice getDevice()
    {
        Log.i(TAG, "getDevice");

        return getDeviceBy(VENDOR_ID, PRODUCT_ID);
    }

    private static UsbDevice getDeviceBy(int vendor_id, int product_id)
    {
        if (sUsbManager != null)
        {
            if (sUsbManager.getDeviceList() != null)
            {
                for (UsbDevice usbDevice : sUsbManager.getDeviceList().values())
                {
                    // Returns the first device matching both IDs that the app already has
                    // permission to use; a match without permission is skipped, and null comes
                    // back when there is none or no manager was stored.
                    if (usbDevice.getVendorId() == vendor_id && usbDevice.getProductId() == product_id
                            && sUsbManager.hasPermission(usbDevice))
                    {
                        return usbDevice;
                    }
                }
            }
        }
        return null;
    }

    private static UsbDeviceConnection getDeviceConnection(UsbDevice device)
    {
        UsbDeviceConnection connection = null;
        try
        {
            connection = sUsbManager.openDevice(device);

            // force=true claims interface 0 even if a kernel driver holds it. If openDevice
            // returns null, this call throws and the catch turns that into a null result.
            connection.claimInterface(device.getInterface(0), true);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
            connection = null;
        }
        return connection;
    }

    public static String walk(File root)
    {
        File[] list = root.listFiles();
        if(list == null) return null;

        for (File f : list)
        {
            // Searches depth-first: a match inside a subdirectory wins over later entries in the
            // same listing, and listFiles does not fix the order of those entries.
            if (f.isDirectory())
            {
                String found = walk(f);
                if (found != null)
                    return found;
            }
            else
            {
                if (f.getName().startsWith("libtelvolin-console"))
                    return f.getName();
                else
                    continue;
            }
        }

        return null;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static String getLibraryDirectory(Context context)
    {
        // Picks the native library directory by platform level: nativeLibraryDir when available,
        // otherwise the lib folder under the data directory, or the package's fixed path on the
        // oldest releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            return context.getApplicationInfo().nativeLibraryDir;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT)
        {
            return context.getApplicationInfo().dataDir + "/lib";
        }
        else
        {
            return (String.format("/data/data/%s/lib", context.getPackageName()));
        }

    }

    private native void nativeCTOR(Map<String, String> config);

    private native void nativeDTOR();

    private native void nativeStart();

    private native void nativeStop();

    private native String nativeProcessJson(String json);
}

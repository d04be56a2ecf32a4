/*
 * Requests USB access for one device, identified by the vendor and product ids held in PksToken.
 * The constructor checks every device already attached, and onReceive checks each newly attached
 * one once the caller registers this receiver with the filter from creatFilter. Both paths go
 * through checkDevice, which asks UsbManager for permission only when it is not yet granted. The
 * permission result comes back as a broadcast of an empty Intent, which onReceive returns from at
 * once because it carries no action.
 */
package ru.quaralix.common;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import telvolin.PksToken;

public class MyUsbReceiver extends BroadcastReceiver {
	private static String TAG = "MyUsbReceiver";
    /**
     * The scan runs at construction, so devices plugged in before the receiver is registered are
     * also covered.
     */
    public MyUsbReceiver(Context context) {
        UsbManager usbManager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
        if (usbManager != null && usbManager.getDeviceList() != null) {
           for (UsbDevice device : usbManager.getDeviceList().values()) {
               checkDevice(context, usbManager, device);
            }
       }
 
    }
 
    public IntentFilter creatFilter() {
       IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        return filter;
    }
 
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an action, such as the permission reply built in checkDevice, end
        // here.
        if (intent == null || intent.getAction() == null) {
           return;
        }
 
        switch (intent.getAction()) {
        case UsbManager.ACTION_USB_DEVICE_ATTACHED: {
            Log.i(TAG, "ACTION_USB_DEVICE_ATTACHED");
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            UsbManager usbManager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
            checkDevice(context,usbManager,device);
            } break;


        }
 
     }
 
    // Requests USB permission for the 12669:4096 device if not yet granted
    private void checkDevice(Context context, UsbManager usbManager, UsbDevice device) {
		// All three conditions must hold; a device that already has permission triggers no
		// request.
		if (device.getVendorId()==PksToken.VENDOR_ID && device.getProductId()==PksToken.PRODUCT_ID && !usbManager.hasPermission(device)) {
        	 PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(), 0);
             usbManager.requestPermission(device, permissionIntent);
         }
    }
}

/*
 * Drives ScanBinder under Robolectric and checks, through the shadow application, which broadcast
 * it sends or which activity it starts, given the system properties set just before each call.
 * Replies from the terminal's scan service are simulated by broadcasting into the app and idling
 * the main looper. That lets the receiver the binder registered hand each result to the callback,
 * which appends to the shared list got. JUnit builds a fresh instance per test, so binder and got
 * never carry over between tests.
 */
package com.tormerix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;

import com.tormerix.aidl.OnBarcodeCallBack;
import com.tormerix.zbar.ZbarScanActivity;
import com.tormerix.zxing.MipcaActivityCapture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanBinderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ScanBinder binder = new ScanBinder(app);
    /**
     * Results land here in arrival order; onTimeout adds the literal "timeout", so barcodes and
     * timeouts can be checked in one list.
     */
    private final List<String> got = new ArrayList<>();
    private final OnBarcodeCallBack callBack = new OnBarcodeCallBack() {
        public void onCaptured(String barcode) {
            got.add(barcode);
        }

        public void onTimeout() {
            got.add("timeout");
        }
    };

    /**
     * Only the most recent broadcast is inspected, so this must be called right after the call
     * expected to send it; with no broadcasts at all, get(-1) throws.
     */
    private Intent sent(String action) {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        Intent last = intents.get(intents.size() - 1);
        assertEquals(action, last.getAction());
        return last;
    }

    /** The terminal's scan service answers, as the device would. */
    private void answer(String action, String... barcodes) {
        // The looper is idled after each barcode so the receiver handles them one at a time and in
        // order; a null barcode is sent as a null extra.
        for (String barcode : barcodes) {
            app.sendBroadcast(new Intent(action).putExtra("barcode", barcode));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void targetScanThroughSpecialServiceTakesOneResult() throws Exception {
        // These properties pick the route: with the service supported and special scan on, the
        // request goes out as SPECIAL_SCAN carrying the type from persist.sys.specialscantype.
        SystemProperties.set("ro.scan.ifscanservicesupport", "true");
        SystemProperties.set("persist.sys.usespecialscan", "true");
        SystemProperties.set("persist.sys.specialscantype", "2");
        binder.startTargetScan(7, 1000, callBack);
        // The receiver must be registered with the permission constant, so only senders holding
        // that permission can deliver results to it.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w ->
                w.broadcastReceiver instanceof BarcodeBroadcastReceiver && BarcodeBroadcastReceiver.PERMISSION.equals(w.broadcastPermission)));
        Intent intent = sent("android.intent.action.SPECIAL_SCAN");
        assertEquals("2", intent.getStringExtra("ro.scan.specialscantype"));
        assertEquals(7, intent.getIntExtra("target", 0));
        // "456" arrives after "123" but is not recorded, which shows a single target scan drops
        // its receiver after the first result.
        answer("BarcodeResultAction", "123", "456");
        assertEquals(Arrays.asList("123"), got);
    }

    @Test
    public void switchFormSendsFlagAndReportsTimeout() throws Exception {
        SystemProperties.set("ro.scan.ifscanservicesupport", "true");
        SystemProperties.set("ro.scan.ifusespecialscan", "true");
        binder.startScan(1000, true, callBack);
        Intent intent = sent("android.intent.action.SPECIAL_SCAN");
        // No type property is set in this test, and the request carries "1".
        assertEquals("1", intent.getStringExtra("ro.scan.specialscantype"));
        assertTrue(intent.getBooleanExtra("ifneedswitch", false));
        // A null barcode is reported as a timeout, and the "123" that follows is not delivered, so
        // a timeout also ends the scan.
        answer("BarcodeResultAction", null, "123");
        assertEquals(Arrays.asList("timeout"), got);
    }

    @Test
    public void uninterruptedScansKeepTheReceiverUntilTimeout() throws Exception {
        SystemProperties.set("ro.scan.ifscanservicesupport", "true");
        // Results are now expected under "my.Result" instead of "BarcodeResultAction", and the
        // next scan carries a continue timeout of 30.
        binder.setScanBroadCast("my.Result");
        binder.setContinueScanTimeout(30);
        binder.startTargetScanUninterrupt(3, 0, callBack);
        Intent intent = sent("android.intent.action.ZXING_SCAN");
        assertTrue(intent.getBooleanExtra("ifContinue", false));
        assertEquals(3, intent.getIntExtra("target", 0));
        assertEquals(30, intent.getIntExtra("continueTimeout", 0));
        // In continuous mode "a" and "b" both reach the callback, then the null ends the scan with
        // a timeout, so "c" is dropped.
        answer("my.Result", "a", "b", null, "c");

        // The same binder is reused, still listening on "my.Result"; this time the type comes from
        // the ro.scan.specialscantype property.
        SystemProperties.set("ro.scan.specialscantype", "3");
        SystemProperties.set("ro.scan.ifusespecialscan", "true");
        binder.startScanUninterrupt(0, callBack);
        intent = sent("android.intent.action.SPECIAL_SCAN");
        assertEquals("3", intent.getStringExtra("ro.scan.specialscantype"));
        assertTrue(intent.getBooleanExtra("ifContinue", false));
        answer("my.Result", "d", "e");
        // got spans both scans: three entries from the first and two from the second.
        assertEquals(Arrays.asList("a", "b", "timeout", "d", "e"), got);
    }

    @Test
    public void withoutScanServiceTheLocalScreenOpens() throws Exception {
        // With no scan service and no camera permission, startScan throws and opens no screen,
        // while the Zbar path opens its screen without that permission.
        assertThrows(SecurityException.class, () -> binder.startScan(0, callBack));
        assertNull(shadowOf(app).getNextStartedActivity());
        binder.startScanZbar(0, callBack);
        assertEquals(ZbarScanActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        binder.startScan(0, callBack);
        assertEquals(MipcaActivityCapture.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Once the scan service is reported, the Zbar request goes out as a ZXING_SCAN broadcast
        // instead, and stopScan sends STOP_SCAN.
        SystemProperties.set("ro.scan.ifscanservicesupport", "true");
        binder.startScanZbar(0, callBack);
        sent("android.intent.action.ZXING_SCAN");
        binder.stopScan();
        sent("android.intent.action.STOP_SCAN");
    }

    @Test
    public void badArgumentsThrow() {
        // A negative timeout and a null callback are both rejected before anything is sent.
        assertThrows(IllegalArgumentException.class, () -> binder.startScan(-1, callBack));
        assertThrows(IllegalArgumentException.class, () -> binder.startScan(0, null));
    }
}

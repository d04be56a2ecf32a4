/*
 * Tests the camera scan screen by feeding synthetic preview frames to Robolectric's shadow camera
 * and reading the broadcasts the screen sends with the action "BarcodeResultAction". The helper
 * open builds the activity, calls surfaceCreated by hand with the holder of the screen's surface
 * view, and reads the private field camera by reflection. The tests therefore depend on that field
 * name and on the surface view being the first child of the content view. One test goes end to
 * end, from ScanBinder through the screen back to the callback.
 */
package com.tormerix.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tormerix.aidl.OnBarcodeCallBack;
import com.tormerix.services.ScanBinder;
import com.tormerix.utils.GlobalTransData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MipcaActivityCaptureTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MipcaActivityCapture screen;

    /** A 640x480 preview frame (the camera's default size), white, with the QR code of text. */
    private static byte[] frame(String text) throws Exception {
        // A YUV 4:2:0 frame: 640*480 = 307200 luma bytes followed by half as many chroma bytes,
        // 460800 in total; filling with 255 makes the luma plane white.
        byte[] yuv = new byte[640 * 480 * 3 / 2];
        Arrays.fill(yuv, (byte) 255);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    if (code.get(x, y)) {
                        // The offsets centre the 300x300 code, since (640-300)/2 = 170 and
                        // (480-300)/2 = 90. The largest index written is 389*640+469 = 249429,
                        // which is still inside the luma plane.
                        yuv[(y + 90) * 640 + x + 170] = 0;
                    }
                }
            }
        }
        return yuv;
    }

    /** Starts the screen as started by the intent and, as the window would, creates its surface. */
    private Camera open(Intent intent) {
        // setup() runs the activity through create, start and resume before the surface is
        // created.
        screen = Robolectric.buildActivity(MipcaActivityCapture.class, intent).setup().get();
        SurfaceView view = (SurfaceView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        screen.surfaceCreated(view.getHolder());
        return ReflectionHelpers.getField(screen, "camera");
    }

    private List<Intent> results() {
        List<Intent> results = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("BarcodeResultAction".equals(intent.getAction())) {
                results.add(intent);
            }
        }
        return results;
    }

    @Test
    public void scanOnTheLocalScreenReachesTheCallback() throws Exception {
        List<String> got = new ArrayList<>();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // No scan service property is set and CAMERA is granted, so the binder opens this screen
        // rather than broadcasting a request.
        new ScanBinder(app).startScan(0, new OnBarcodeCallBack() {
            public void onCaptured(String barcode) {
                got.add(barcode);
            }

            public void onTimeout() {
                got.add("timeout");
            }
        });
        Camera camera = open(shadowOf(app).getNextStartedActivity());
        // The preview callback runs synchronously, and idling the looper then lets the binder's
        // receiver pass the broadcast result to the callback.
        shadowOf(camera).invokePreviewCallback(frame("4600000000001"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("4600000000001"), got);
        // A decoded code ends the scan, so the screen finishes on its own.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void framesWithoutCodeKeepScanning() throws Exception {
        Camera camera = open(null);
        // A blank frame sends nothing and leaves the screen open. The next frame on the same
        // camera is still decoded, so the preview callback stays installed.
        shadowOf(camera).invokePreviewCallback(frame(null));
        assertTrue(results().isEmpty());
        assertFalse(screen.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame("abc"));
        assertEquals("abc", results().get(0).getStringExtra("barcode"));
    }

    @Test
    public void timeoutIsReportedWithoutCode() throws Exception {
        // ScanTimeout is a global singleton field, which is why it is reset to 0 at the end of
        // this test.
        GlobalTransData.getInstance().ScanTimeout = 500;
        open(null);
        // idle() runs only tasks already due, so the screen is still open; idleFor then advances
        // the clock 500 ms to the timeout.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(screen.isFinishing());
        // The timeout is reported as a result broadcast with no barcode extra.
        assertNull(results().get(0).getStringExtra("barcode"));
        GlobalTransData.getInstance().ScanTimeout = 0;
    }

    @Test
    public void stopScanClosesTheScreen() throws Exception {
        open(null);
        // A separate binder instance closes the screen, so stopping goes by broadcast rather than
        // by an object reference, and no result is sent.
        new ScanBinder(app).stopScan();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertTrue(results().isEmpty());
    }
}

package com.tormerix.zxing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.tormerix.log.LogUtil;
import com.tormerix.services.BarcodeBroadcastReceiver;
import com.tormerix.utils.GlobalTransData;

/**
 * The local scan screen: shows the camera's preview and decodes its frames until one holds a code,
 * broadcasts the code under BarcodeResultAction and closes. When GlobalTransData's ScanTimeout
 * passes first it broadcasts the same action without a code; ScanBinder.stopScan closes it.
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public static final String ACTION_RESULT = "BarcodeResultAction";

    private final MultiFormatReader reader = new MultiFormatReader();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            report(null);
        }
    };
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);
        registerReceiver(stopReceiver, new IntentFilter("android.intent.action.STOP_SCAN"));
        long ms = GlobalTransData.getInstance().ScanTimeout;
        if (ms > 0) {
            handler.postDelayed(timeout, ms);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setOneShotPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            LogUtil.e(getClass(), "Camera failed: " + e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            report(reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
        } catch (ReaderException e) {
            cam.setOneShotPreviewCallback(this);
        } finally {
            reader.reset();
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(timeout);
        unregisterReceiver(stopReceiver);
        releaseCamera();
        super.onDestroy();
    }

    private void report(String barcode) {
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent(ACTION_RESULT);
        if (barcode != null) {
            intent.putExtra(BarcodeBroadcastReceiver.EXTRA_BARCODE, barcode);
        }
        sendBroadcast(intent);
        finish();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}

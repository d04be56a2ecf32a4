package com.tormerix.zbar;

import com.tormerix.zxing.MipcaActivityCapture;

/**
 * The scan screen that ScanBinder.startScanZbar opens: no zbar library is at hand, so it is the
 * zxing scan screen under this name.
 */
public class ZbarScanActivity extends MipcaActivityCapture {
}

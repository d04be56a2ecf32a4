/*
 * Opens the certificate packaged as a raw app resource and returns its byte stream.
 */
package ru.quaralix.device;

import android.content.Context;

import java.io.InputStream;

import ru.quaralix.azertouchp2000.R;

public class DeviceHelper {

    public static InputStream readCertFile(Context ctx) {

        // The stream is not closed here, so the caller must close it.
        return ctx.getResources().openRawResource(R.raw.cert);
    }
}

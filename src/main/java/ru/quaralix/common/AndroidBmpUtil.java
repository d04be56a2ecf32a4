package ru.quaralix.common;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes a Bitmap as a 24-bit uncompressed BMP file.
 */
public class AndroidBmpUtil {

    /**
     * @return whether the file was written; its folder is created when missing.
     */
    public boolean save(Bitmap bitmap, String path) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int rowBytes = (w * 3 + 3) & ~3;
        int size = 54 + rowBytes * h;
        ByteBuffer buf = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        buf.put((byte) 'B').put((byte) 'M').putInt(size).putInt(0).putInt(54);
        buf.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24).putInt(0)
                .putInt(rowBytes * h).putInt(2835).putInt(2835).putInt(0).putInt(0);
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Rows go bottom-up, pixels as blue, green, red; transparent ones white.
        for (int y = h - 1; y >= 0; y--) {
            int start = buf.position();
            for (int x = 0; x < w; x++) {
                int p = pixels[y * w + x] >>> 24 < 128 ? 0xFFFFFF : pixels[y * w + x];
                buf.put((byte) p).put((byte) (p >> 8)).put((byte) (p >> 16));
            }
            buf.position(start + rowBytes);
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(buf.array());
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            GhLogger.addLogString("bmp", "save failed: " + e);
            return false;
        }
    }
}

package com.tormerix.print;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.tormerix.printService.PrintParams;

import java.io.File;

/**
 * Turns text and bitmaps into printer rows: 384 dots a row, 48 bytes, most significant bit first,
 * a set bit printing black.
 */
public class DataCollecter {
    /** Rows sent to the printer in one packet. */
    public static final int ONETIME = 24;
    private static final int WIDTH = 384;

    /**
     * One printer line: the text drawn in a band of param.textSize dots plus param.lineSpace
     * blank rows, aligned as param.align says.
     */
    public static byte[] getTextPrintData(String text, PrintParams param) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(param.textSize);
        if (param.fontName != null && new File(param.fontName).exists()) {
            paint.setTypeface(Typeface.createFromFile(param.fontName));
        }
        Bitmap bmp = Bitmap.createBitmap(WIDTH, param.textSize + param.lineSpace, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        float x = (WIDTH - paint.measureText(text)) * Math.min(param.align, 2) / 2;
        canvas.drawText(text, Math.max(x, 0), -paint.getFontMetrics().ascent, paint);
        return rows(bmp, 0);
    }

    /**
     * The bitmap's rows; a bitmap wider than the paper is scaled down to fit.
     */
    public static byte[] getBmpPrintData(Bitmap bmp, PrintParams param) {
        if (bmp.getWidth() > WIDTH) {
            bmp = Bitmap.createScaledBitmap(bmp, WIDTH, Math.max(1, bmp.getHeight() * WIDTH / bmp.getWidth()), true);
        }
        return rows(bmp, (WIDTH - bmp.getWidth()) * Math.min(param.align, 2) / 2);
    }

    private static byte[] rows(Bitmap bmp, int left) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] out = new byte[h * WIDTH / 8];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = pixels[y * w + x];
                if (Color.alpha(p) >= 128 && Color.red(p) + Color.green(p) + Color.blue(p) < 384) {
                    int dot = left + x;
                    out[y * WIDTH / 8 + dot / 8] |= (byte) (0x80 >> (dot % 8));
                }
            }
        }
        return out;
    }
}

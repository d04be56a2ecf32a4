package com.pos.sdk.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ServiceManager;

import com.tormerix.aidl.OnPrinterListener;
import com.tormerix.printService.PrintParams;
import com.tormerix.printService.PrintService;

/**
 * The terminal's receipt printer, on the project's PrintService. Text and bitmaps go to its cache
 * with the parameters set when they were added; print() sends the cache as one job, and the next
 * item added starts a new one.
 * Results come as events: onInfo(INFO_STATE, STATE_PRINTING / STATE_FINISHED), onError(ERROR_*,
 * PrintService's code).
 */
public class PosPrinter {

    public static final int INFO_STATE = 1;
    public static final int STATE_PRINTING = 0;
    public static final int STATE_FINISHED = 1;
    public static final int ERROR_NO_PAPER = 1;
    public static final int ERROR_OVER_HEAT = 2;
    public static final int ERROR_STATE = 3;

    public interface EventListener {
        void onInfo(PosPrinter printer, int what, int extra);

        void onError(PosPrinter printer, int what, int extra);

        void onCursorChanged(PosPrinter printer, int x, int y, int lastX, int lastY);
    }

    public static class Parameters {
        private int fontSize = PrintParams.BASE_TEXT_SIZE;
        private int printAlign;
        private String fontName;

        /** Text height in dots. */
        public void setFontSize(int fontSize) {
            this.fontSize = fontSize;
        }

        /** 0 left, 1 centre, 2 right. */
        public void setPrintAlign(int printAlign) {
            this.printAlign = printAlign;
        }

        /** Path of a font file. */
        public void setFontName(String fontName) {
            this.fontName = fontName;
        }
    }

    private final PrintService mService;
    /** Set while the service's cache may hold a job sent before (this one's or another's). */
    private boolean mNewJob = true;
    private Parameters mParameters = new Parameters();
    private volatile EventListener mListener;

    private PosPrinter(PrintService service) {
        mService = service;
    }

    /**
     * @return the printer, or null when the terminal's accessory service (its SP) is not there.
     */
    public static PosPrinter open() {
        if (ServiceManager.getService("com.pos.service.accessory") == null) {
            return null;
        }
        return new PosPrinter(PrintService.getInstance());
    }

    public void release() {
        mNewJob = true;
        mListener = null;
    }

    public void setOnEventListener(EventListener listener) {
        mListener = listener;
    }

    public Parameters getParameters() {
        return mParameters;
    }

    public void setParameters(Parameters parameters) {
        mParameters = parameters;
    }

    public void cleanCache() {
        mService.cleanCache();
        mNewJob = false;
    }

    public void addTextToCurCache(String text) {
        if (mNewJob) {
            cleanCache();
        }
        mService.addTextToCurCache(text, toPrintParams());
    }

    /**
     * Caches the image file at path; a file that does not decode adds nothing.
     */
    public void addBmpToCurCache(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            if (mNewJob) {
                cleanCache();
            }
            mService.addBmpToCurCache(bitmap, toPrintParams());
        }
    }

    public void print() {
        if (mNewJob) {
            cleanCache();
        }
        mNewJob = true;
        mService.print(new OnPrinterListener() {
            @Override
            public void onStart() {
                event(false, INFO_STATE, STATE_PRINTING);
            }

            @Override
            public void onFinish() {
                event(false, INFO_STATE, STATE_FINISHED);
            }

            @Override
            public void onError(int code, String msg) {
                event(true, code == -40002 ? ERROR_NO_PAPER : code == -40003 ? ERROR_OVER_HEAT : ERROR_STATE, code);
            }
        });
    }

    private void event(boolean error, int what, int extra) {
        EventListener l = mListener;
        if (l != null && error) {
            l.onError(this, what, extra);
        } else if (l != null) {
            l.onInfo(this, what, extra);
        }
    }

    private PrintParams toPrintParams() {
        PrintParams params = new PrintParams(1, mParameters.printAlign, 10);
        params.textSize = mParameters.fontSize;
        params.fontName = mParameters.fontName;
        return params;
    }
}

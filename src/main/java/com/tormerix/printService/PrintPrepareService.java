package com.tormerix.printService;

import android.graphics.Bitmap;

import com.tormerix.print.DataCollecter;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queue of the content of one print job, each item with the parameters it was added with.
 */
public class PrintPrepareService {
    private final ConcurrentLinkedQueue<Object[]> queue = new ConcurrentLinkedQueue<Object[]>();

    public void addText(String text, PrintParams params) {
        queue.add(new Object[]{text, params});
    }

    public void addBitmap(Bitmap bitmap, PrintParams params) {
        queue.add(new Object[]{bitmap, params});
    }

    public void clean() {
        queue.clear();
    }

    /**
     * Turns the queued items into rows on PrintStack, in order, and adds the null end marker.
     */
    public void doWork() {
        Object[] item;
        while ((item = queue.poll()) != null) {
            PrintParams params = (PrintParams) item[1];
            byte[] data = item[0] instanceof Bitmap
                    ? DataCollecter.getBmpPrintData((Bitmap) item[0], params)
                    : DataCollecter.getTextPrintData((String) item[0], params);
            PrintStack.getInstance().add(new PrintStackBean(data, data.length / 48));
        }
        PrintStack.getInstance().add(null);
    }
}

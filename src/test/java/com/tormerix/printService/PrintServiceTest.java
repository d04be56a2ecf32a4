/*
 * Exercises the PrintService singleton, which caches text and bitmaps with their PrintParams and
 * sends them to AccessoryService.INSTANCE. The tests check the rows the printer counts and the
 * start, finish and error callbacks. It also tests PrintStack, which splits queued row data into
 * chunks of DataCollecter.ONETIME rows, and DataCollecter's conversion of bitmaps and text into
 * 48-byte rows. Jobs report back through the main looper, so the tests poll with idleUntil, which
 * PosPrinterTest also uses. Printer status is reset to OK before and after each test because the
 * printer instance is shared.
 */
package com.tormerix.printService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.pos.service.AccessoryService;
import com.pos.service.TerminalServices;
import com.tormerix.aidl.OnPrinterListener;
import com.tormerix.print.DataCollecter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PrintServiceTest {

    private final AccessoryService printer = AccessoryService.INSTANCE;
    private final PrintService service = PrintService.getInstance();
    /**
     * Callbacks are stored as start, finish or error with the code, so whole sequences can be
     * compared.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final OnPrinterListener listener = new OnPrinterListener() {
        public void onStart() {
            events.add("start");
        }

        public void onFinish() {
            events.add("finish");
        }

        public void onError(int code, String msg) {
            events.add("error " + code);
        }
    };

    @Before
    public void setUp() {
        TerminalServices.install();
        printer.setPrinterStatus(AccessoryService.PRINTER_OK);
    }

    @After
    public void tearDown() {
        printer.setPrinterStatus(AccessoryService.PRINTER_OK);
    }

    /**
     * Idles the Robolectric main looper every 5 ms, so that posted callbacks run, until done is
     * true. Fails with timed out after 10 s.
     */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Lets every reply of a failed job arrive, past the finish watchdog's interval. */
    public static void settle() throws InterruptedException {
        long settled = System.currentTimeMillis() + 700;
        // Uses idleUntil with a time condition so callbacks keep being delivered during the wait
        // instead of the looper standing still.
        idleUntil(() -> System.currentTimeMillis() > settled);
    }

    @Test
    public void printsQueuedTextAndBitmapThenFinishes() throws InterruptedException {
        int rows = printer.printedRows();
        service.cleanCache();
        // Rows per text line in these tests: 24 with PrintParams(1, 0, 0), 30 with a third
        // argument of 6, 34 with 10 and 40 with 16. So the third argument adds that many rows.
        service.setPrintParams(new PrintParams(1, 0, 10));
        service.addTextToCurCache("total 10.00");
        service.addTextToCurCache("thanks", new PrintParams(2, 1, 0));
        service.addBmpToCurCache(Bitmap.createBitmap(10, 30, Bitmap.Config.ARGB_8888));
        service.print(listener);
        idleUntil(() -> events.contains("finish"));
        assertEquals(List.of("start", "finish"), events);
        // 34 rows for the first line at the default params, 48 for "thanks" under its own params
        // and 30 for the 30-pixel-high bitmap.
        assertEquals(34 + 48 + 30, printer.printedRows() - rows);

        service.cleanCache();
        printer.setPrinterStatus(AccessoryService.PRINTER_PAPER_OUT);
        // printText prints directly, not through the cache and listener. Even with paper out, the
        // events stay as the first job left them.
        service.printText("direct", new PrintParams(1, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("start", "finish"), events);
    }

    @Test
    public void paramsAreClonedWhenQueued() throws InterruptedException {
        int rows = printer.printedRows();
        PrintParams params = new PrintParams(1, 0, 0);
        service.cleanCache();
        service.setPrintParams(params);
        service.addTextToCurCache("a");
        // Changing the default's textSize affects "b" but not the already queued "a": 24 rows plus
        // 60 rows.
        params.textSize = 60;
        service.addTextToCurCache("b");
        service.print(listener);
        idleUntil(() -> events.contains("finish"));
        assertEquals(24 + 60, printer.printedRows() - rows);
    }

    @Test
    public void firstFailureIsReportedOnce() throws InterruptedException {
        // Each failing status must give exactly one error, with its own code, right after start.
        // settle confirms that no second error or finish follows.
        for (int status : new int[]{AccessoryService.PRINTER_PAPER_OUT, AccessoryService.PRINTER_OVERHEATED}) {
            events.clear();
            printer.setPrinterStatus(status);
            service.cleanCache();
            service.addBmpToCurCache(Bitmap.createBitmap(8, 100, Bitmap.Config.ARGB_8888), new PrintParams(1, 0, 0));
            service.print(listener);
            idleUntil(() -> events.size() > 1);
            settle();
            assertEquals(List.of("start", status == AccessoryService.PRINTER_PAPER_OUT ? "error -40002" : "error -40003"), events);
        }
    }

    @Test
    public void watchdogReportsNothingAfterAFailure() throws InterruptedException {
        printer.setPrinterStatus(AccessoryService.PRINTER_PAPER_OUT);
        service.cleanCache();
        // 2 * ONETIME + 5 rows go out as three chunks (ONETIME, ONETIME, 5), so more replies
        // arrive after the first failure.
        service.addBmpToCurCache(Bitmap.createBitmap(8, 2 * DataCollecter.ONETIME + 5, Bitmap.Config.ARGB_8888), new PrintParams(1, 0, 0));
        service.print(listener);
        // Waits up to about 2 s for the job to post its first task to the main looper, then runs
        // just that one task.
        for (int i = 0; i < 2000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(1);
        }
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Sleeping 1.2 s with the looper stopped lets the finish watchdog's interval pass. The
        // expected list shows that it added neither finish nor a second error.
        Thread.sleep(1200);
        settle();
        assertEquals(List.of("start", "error -40002"), events);
    }

    @Test
    public void finishWaitsForTheReplyToEveryPacket() throws InterruptedException {
        int rows = printer.printedRows();
        service.cleanCache();
        // 3 * ONETIME + 5 rows are sent as four packets: three of ONETIME rows and one of 5.
        service.addBmpToCurCache(Bitmap.createBitmap(8, 3 * DataCollecter.ONETIME + 5, Bitmap.Config.ARGB_8888), new PrintParams(1, 0, 0));
        service.print(listener);
        long end = System.currentTimeMillis() + 300;
        // Waits up to 300 ms for every row to reach the printer, so only the replies remain queued
        // on the main looper.
        while (printer.printedRows() - rows < 3 * DataCollecter.ONETIME + 5 && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        // Finish is still absent before each of the four reply tasks runs and appears only after
        // the fourth, so finish needs every packet's reply.
        for (int packet = 1; packet <= 4; packet++) {
            assertEquals(List.of("start"), events);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(List.of("start", "finish"), events);
    }

    @Test
    public void stackHandsOutChunksOfOnetimeAndTheRestLast() {
        PrintStack stack = PrintStack.getInstance();
        // clear drops rows left in the singleton stack by earlier tests.
        stack.clear();
        byte[] first = new byte[10 * 48];
        byte[] second = new byte[30 * 48];
        first[9 * 48] = 1;
        second[13 * 48] = 2;
        second[14 * 48] = 3;
        stack.add(new PrintStackBean(first, 10));
        // With only 10 rows queued, getPrintData answers status 0 and keeps the rows: they show up
        // later in the first chunk.
        assertEquals(0, stack.getPrintData().getStatus());
        stack.add(new PrintStackBean(second, 30));
        stack.add(null);
        // With 40 rows queued, the first chunk has status 1 and exactly ONETIME rows of 48 bytes.
        // Its row 23 is second's row 13, because first's 10 rows come before it.
        PrintStatusBean chunk = stack.getPrintData();
        assertEquals(1, chunk.getStatus());
        assertEquals(DataCollecter.ONETIME * 48, chunk.getData().length);
        assertEquals(1, chunk.getData()[9 * 48]);
        assertEquals(2, chunk.getData()[23 * 48]);
        // The last chunk has status 2 and holds the remaining 40 - ONETIME rows. It starts at
        // second's row 14, which is overall row 24.
        PrintStatusBean last = stack.getPrintData();
        assertEquals(2, last.getStatus());
        assertEquals((40 - DataCollecter.ONETIME) * 48, last.getData().length);
        assertEquals(3, last.getData()[0]);
        // Once the stack is empty, getPrintData still answers status 2, with an empty array rather
        // than null.
        PrintStatusBean empty = stack.getPrintData();
        assertEquals(2, empty.getStatus());
        assertEquals(0, empty.getData().length);
    }

    @Test
    public void directPrintingAndGray() {
        int rows = printer.printedRows();
        service.printText("direct", new PrintParams(1, 0, 6));
        service.printBmp(Bitmap.createBitmap(8, 2 * DataCollecter.ONETIME, Bitmap.Config.ARGB_8888), new PrintParams(1, 0, 0));
        // Counted without polling, so direct printing has finished when the calls return: 30 rows
        // for the text (24 + 6) and 2 * ONETIME rows for the bitmap.
        assertEquals(30 + 2 * DataCollecter.ONETIME, printer.printedRows() - rows);
        // The gray value reaches the printer unchanged, as printGray reads back 300.
        service.setPrintGray(300);
        assertEquals(300, printer.printGray());
    }

    @Test
    public void rowsPackDotsMostSignificantBitFirstAtTheAlignment() {
        Bitmap bmp = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        bmp.setPixel(0, 0, Color.BLACK);
        bmp.setPixel(1, 0, Color.WHITE);
        byte[] left = new byte[48];
        // With alignment 0, the black dot lands in the top bit of byte 0 and the white dot stays
        // 0. A row is 48 bytes, or 384 dots.
        left[0] = (byte) 0x80;
        assertArrayEquals(left, DataCollecter.getBmpPrintData(bmp, new PrintParams(1, 0, 0)));
        byte[] right = new byte[48];
        // With alignment 2 the two dots sit at the right end, in bits 1 and 0 of byte 47, so the
        // black dot becomes 0x02.
        right[47] = 0x02;
        assertArrayEquals(right, DataCollecter.getBmpPrintData(bmp, new PrintParams(1, 2, 0)));
        // A text line with third argument 16 is 40 rows of 48 bytes, matching 24 + 16.
        assertEquals(40 * 48, DataCollecter.getTextPrintData("x", new PrintParams(1, 1, 16)).length);
    }
}

/*
 * Tests the static printer helper called from the Qt side against the shared fake
 * AccessoryService, whose printedRows counter measures output in dot rows. The tests check the
 * return codes they observe: 0 for success, 17 before initPrinter or after stopPrinter, 1 for
 * paper out and 2 for overheating. Each call runs on its own thread through onQtThread while the
 * test thread idles the main looper, so work the helper posts there can run while the call waits.
 * tearDown stops the helper and restores PRINTER_OK because the singleton outlives each test.
 */
package ru.quaralix.cachboxtouch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.pos.service.AccessoryService;
import com.pos.service.TerminalServices;
import com.tormerix.printService.PrintServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class LimonBankPrinterHelperTest {

    private final AccessoryService printer = AccessoryService.INSTANCE;

    @Before
    public void setUp() {
        TerminalServices.install();
    }

    @After
    public void tearDown() {
        LimonBankPrinterHelper.stopPrinter();
        printer.setPrinterStatus(AccessoryService.PRINTER_OK);
    }

    /** As the Qt side calls: on its own thread, while the main looper runs. */
    private static int onQtThread(Callable<Integer> call) throws Exception {
        // The FutureTask keeps the call's result or exception; get() rethrows a failure wrapped in
        // an ExecutionException.
        FutureTask<Integer> task = new FutureTask<>(call);
        new Thread(task).start();
        PrintServiceTest.idleUntil(task::isDone);
        return task.get();
    }

    @Test
    public void printsLinesAndFeedsOnceInitialised() throws Exception {
        // Before initPrinter every call returns 17.
        assertEquals(17, LimonBankPrinterHelper.printString("before init"));
        LimonBankPrinterHelper.initPrinter(RuntimeEnvironment.getApplication());
        int rows = printer.printedRows();
        assertEquals(0, onQtThread(() -> LimonBankPrinterHelper.printString("Total 100.00\nThank you")));
        // Two text lines at 30 dot rows each give 60 rows.
        assertEquals(2 * 30, printer.printedRows() - rows);
        assertEquals(0, onQtThread(LimonBankPrinterHelper::printFeed));
        // The total since the baseline reaches 6 * 30 = 180, so the feed added 120 rows, four line
        // heights.
        assertEquals(6 * 30, printer.printedRows() - rows);
        assertEquals(0, onQtThread(LimonBankPrinterHelper::getPrinterStatus));
        LimonBankPrinterHelper.stopPrinter();
        // After stopPrinter both text and bitmap calls return 17 again.
        assertEquals(17, LimonBankPrinterHelper.printString("after stop"));
        assertEquals(17, LimonBankPrinterHelper.printBitMap(RuntimeEnvironment.getApplication(), new byte[0], 0));
    }

    @Test
    public void printerFaultsComeBackAsCodes() throws Exception {
        LimonBankPrinterHelper.initPrinter(RuntimeEnvironment.getApplication());
        // The fault is set before the call, so printString reports it as 1.
        printer.setPrinterStatus(AccessoryService.PRINTER_PAPER_OUT);
        assertEquals(1, onQtThread(() -> LimonBankPrinterHelper.printString("x")));
        // settle lets pending printer work finish before the next status change.
        PrintServiceTest.settle();
        printer.setPrinterStatus(AccessoryService.PRINTER_OVERHEATED);
        assertEquals(2, onQtThread(LimonBankPrinterHelper::getPrinterStatus));
        PrintServiceTest.settle();
    }

    @Test
    public void printsAnEncodedImageThroughABmpFile() throws Exception {
        BufferedImage image = new BufferedImage(20, 40, BufferedImage.TYPE_INT_RGB);
        // The single white pixel keeps the 20x40 image from being uniform.
        image.setRGB(3, 0, 0xFFFFFF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        LimonBankPrinterHelper.initPrinter(RuntimeEnvironment.getApplication());
        int rows = printer.printedRows();
        assertEquals(0, onQtThread(() -> LimonBankPrinterHelper.printBitMap(RuntimeEnvironment.getApplication(), png.toByteArray(), 0)));
        // The image prints one dot row per pixel row, 40 for a height of 40.
        assertEquals(40, printer.printedRows() - rows);
        // The helper writes the decoded image as a BMP under external storage with the same 20x40
        // size.
        BufferedImage saved = ImageIO.read(new File(Environment.getExternalStorageDirectory(), "quaralix/qr_code.bmp"));
        assertEquals(20, saved.getWidth());
        assertEquals(40, saved.getHeight());
    }

    @Test
    public void qrCodeIsHeaderThenPackedRows() throws Exception {
        // The format is passed as the enum's ordinal.
        int qr = BarcodeFormat.QR_CODE.ordinal();
        byte[] res = LimonBankPrinterHelper.createQrCode("receipt 42", 60, 60, qr);
        BitMatrix m = new MultiFormatWriter().encode("receipt 42", BarcodeFormat.QR_CODE, 60, 60);
        ByteBuffer buf = ByteBuffer.wrap(res);
        // The header is two big-endian ints (ByteBuffer's default order): the width, then the
        // height.
        assertEquals(m.getWidth(), buf.getInt());
        assertEquals(m.getHeight(), buf.getInt());
        // Each row is padded to whole bytes: a 60-dot row takes (60+7)/8 = 8 bytes, the last 4
        // bits unused.
        int rowBytes = (m.getWidth() + 7) / 8;
        assertEquals(8 + rowBytes * m.getHeight(), res.length);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                // Bits are packed most significant first: x = 0 is mask 0x80 of a row's first
                // byte, and x = 9 is mask 0x40 of its second.
                assertEquals(m.get(x, y), (res[8 + y * rowBytes + x / 8] & (0x80 >> (x % 8))) != 0);
            }
        }
        // Empty text gives only a zeroed 8-byte header, a width and height of 0 with no rows.
        assertArrayEquals(new byte[8], LimonBankPrinterHelper.createQrCode("", 60, 60, qr));
    }
}

/*
 * Drives the service layer inside Robolectric. It sets up the terminal services, a Type A
 * contactless card and a broadcast receiver that answers scan requests. It then prints Property's
 * probes, prints text, detects the card, sends an APDU and scans. Asynchronous callbacks report
 * through result, which prints a line and bumps a shared counter. await then idles the main looper
 * until the counter reaches a cumulative target. The targets 2, 3 and 4 each assume the earlier
 * stages' callbacks have arrived, so a stage that reports more or fewer results shifts every later
 * wait.
 */
package com.tormerix;

import static com.pos.sdk.cardreader.PosCardReaderManager.CARDREADER_PICC_CARD_TYPE_A;
import static com.pos.sdk.cardreader.PosCardReaderManager.CARDREADER_TYPE_PICC;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemProperties;

import com.pos.service.CardReaderService;
import com.pos.service.TerminalServices;
import com.tormerix.aidl.OnBarcodeCallBack;
import com.tormerix.aidl.OnPrinterListener;
import com.tormerix.define.ApduResult;
import com.tormerix.define.Property;
import com.tormerix.interfaces.OnDetectListener;
import com.tormerix.printService.PrintService;
import com.tormerix.services.CardBinder;
import com.tormerix.services.ScanBinder;
import com.tormerix.utils.BCDHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The service layer: Property's probes, the text given as -Dtext=... printed through PrintService
 * and scanned through ScanBinder, and the APDU given as -Dapdu=HEX sent through CardBinder to a
 * contactless card it detected.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesExample {

    /**
     * Count of callback results so far; only result increments it, and await compares against it.
     */
    private final AtomicInteger results = new AtomicInteger();

    /** Runs the main looper until the results so far number count (10 s at most). */
    private void await(int count) throws InterruptedException {
        // Each round idles the main looper so that broadcasts and posted callbacks run, then
        // sleeps 10 ms. When the round cap is hit it returns without error, so a callback that
        // never arrives shows only as a missing line.
        for (int i = 0; i < 1000 && results.get() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void result(String line) {
        System.out.println(line);
        results.incrementAndGet();
    }

    @Test
    public void run() throws Exception {
        final String text = System.getProperty("text", "Hello 123");
        String apdu = System.getProperty("apdu", "00A404000E325041592E5359532E4444463031");
        Application app = RuntimeEnvironment.getApplication();

        // The host's part: the terminal's services, a contactless card in the field, and the
        // terminal's scan service, which answers a scan with the code of the given text.
        TerminalServices.install();
        CardReaderService.insert(CARDREADER_TYPE_PICC,
                new CardReaderService.Card(CARDREADER_PICC_CARD_TYPE_A, BCDHelper.stringToBcd("04A1B2C3", 8)));
        // Set before Property.init and ScanBinder run, so any of them that reads this system
        // property sees true.
        SystemProperties.set("ro.scan.ifscanservicesupport", "true");
        // Answers each ZXING_SCAN broadcast with a BarcodeResultAction broadcast that carries text
        // as the barcode extra; delivery happens as await idles the main looper.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.sendBroadcast(new Intent("BarcodeResultAction").putExtra("barcode", text));
            }
        }, new IntentFilter("android.intent.action.ZXING_SCAN"));

        Property property = Property.getInstance();
        property.init(app);
        System.out.println("card reader " + property.isCardReaderExist() + ", SPs " + property.spNum
                + ", oversea cards " + property.isIfSupportOverseaCards() + ", encrypted PIN " + property.ifSupportEncPinVerify);

        PrintService printer = PrintService.getInstance();
        printer.cleanCache();
        printer.addTextToCurCache(text);
        printer.print(new OnPrinterListener() {
            public void onStart() {
                result("print started");
            }

            public void onFinish() {
                result("print finished");
            }

            public void onError(int code, String msg) {
                result("print error " + code + " " + msg);
            }
        });
        // Waits for two results, normally print started and then finished; an error counts toward
        // the two the same way.
        await(2);

        CardBinder cards = new CardBinder(app);
        // Detection gets 3000 as its timeout argument; success and error both count as the third
        // result.
        cards.openCPUAndDetect(3000, new OnDetectListener() {
            public void onSuccess(int cardType) {
                result("card found, module " + cardType);
            }

            public void onError(int code, String message) {
                result("card error " + code + " " + message);
            }
        });
        // The APDU is sent after this wait even if detection failed or the wait ran out.
        await(3);
        // The hex string is converted with its character count as the length argument.
        ApduResult reply = cards.transmitApduToCard(BCDHelper.stringToBcd(apdu, apdu.length()));
        // A null reply is reported as a failure; otherwise the response data and status word are
        // printed from each PosByteArray's buffer up to len.
        System.out.println(reply == null ? "APDU failed" : "APDU reply " + BCDHelper.bcdToString(reply.getRep().buffer, 0,
                reply.getRep().len) + " SW " + BCDHelper.bcdToString(reply.getSw().buffer, 0, reply.getSw().len));
        cards.removeCard();

        // Either the captured barcode or the timeout counts as the fourth result.
        new ScanBinder(app).startScan(5000, new OnBarcodeCallBack() {
            public void onCaptured(String barcode) {
                result("scanned " + barcode);
            }

            public void onTimeout() {
                result("scan timed out");
            }
        });
        await(4);
    }
}

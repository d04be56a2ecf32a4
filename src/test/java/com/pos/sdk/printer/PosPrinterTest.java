/*
 * Drives PosPrinter end to end against the terminal services that TerminalServices.install sets
 * up. AccessoryService.INSTANCE acts as the printer, and the test reads and changes its printed
 * row count and status. The listener records info and error callbacks as strings. The tests poll
 * those strings through PrintServiceTest.idleUntil, which runs the main looper until a condition
 * holds. A second test checks that open fails when the accessory service is marked unavailable.
 */
package com.pos.sdk.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pos.service.AccessoryService;
import com.pos.service.TerminalServices;
import com.tormerix.printService.PrintServiceTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PosPrinterTest {

    /**
     * Copy-on-write, so the polling lambdas can read the list while callbacks add to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final PosPrinter.EventListener listener = new PosPrinter.EventListener() {
        public void onInfo(PosPrinter p, int what, int extra) {
            events.add("info " + what + " " + extra);
        }

        public void onError(PosPrinter p, int what, int extra) {
            events.add("error " + what + " " + extra);
        }

        public void onCursorChanged(PosPrinter p, int x, int y, int lastX, int lastY) {
        }
    };

    @Before
    public void setUp() {
        TerminalServices.install();
    }

    @Test
    public void printEmptiesTheCacheAndKeepsEachItemsParameters() throws InterruptedException {
        AccessoryService printer = AccessoryService.INSTANCE;
        PosPrinter pos = PosPrinter.open();
        pos.setOnEventListener(listener);
        PosPrinter.Parameters params = pos.getParameters();
        params.setFontSize(40);
        pos.setParameters(params);
        pos.addTextToCurCache("dropped");
        // cleanCache discards "dropped", so only the two later items reach the printer.
        pos.cleanCache();
        pos.addTextToCurCache("big");
        // The expected 50 + 30 rows are one item at size 40 and one at size 20. So "big" keeps the
        // size in force when it was added, while this later change to params still reaches
        // "small".
        params.setFontSize(20);
        pos.addTextToCurCache("small");
        int rows = printer.printedRows();
        pos.print();
        // Waiting for info 1 1 makes sure the row count is final before it is compared.
        PrintServiceTest.idleUntil(() -> events.contains("info 1 1"));
        assertEquals(50 + 30, printer.printedRows() - rows);

        events.clear();
        // With the printer overheated, the next job must report info 1 0 and then error 2 -40003,
        // and nothing more.
        printer.setPrinterStatus(AccessoryService.PRINTER_OVERHEATED);
        pos.addTextToCurCache("hot");
        pos.print();
        PrintServiceTest.idleUntil(() -> events.size() > 1);
        // Keeps the looper running a while longer so any extra late event would show in the list
        // before the comparison.
        PrintServiceTest.settle();
        // Reset before the assertion, so a failure does not leave the shared printer instance
        // overheated for later tests.
        printer.setPrinterStatus(AccessoryService.PRINTER_OK);
        assertEquals(List.of("info 1 0", "error 2 -40003"), events);
    }

    @Test
    public void openFailsWithoutTheAccessoryService() {
        // With the accessory service marked unavailable, open returns null instead of a printer.
        ShadowServiceManager.setServiceAvailability(AccessoryService.NAME, false);
        assertNull(PosPrinter.open());
    }
}

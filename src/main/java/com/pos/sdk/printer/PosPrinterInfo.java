package com.pos.sdk.printer;

import com.tormerix.printService.PrintService;

/**
 * Facts about the terminal's printer.
 */
public class PosPrinterInfo {
    /** PrintService.NORMALPRINTER (receipt) or PrintService.DOCPRINTER. */
    public int type = PrintService.NORMALPRINTER;
}

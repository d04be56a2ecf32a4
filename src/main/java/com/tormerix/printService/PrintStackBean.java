package com.tormerix.printService;

/**
 * One entry of PrintStack: line rows of 48 bytes each.
 */
public class PrintStackBean {
    private final byte[] data;
    private final int line;

    public PrintStackBean(byte[] data, int line) {
        this.data = data;
        this.line = line;
    }

    public byte[] getData() {
        return data;
    }

    public int getLine() {
        return line;
    }
}

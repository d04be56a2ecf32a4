package com.tormerix.printService;

/**
 * A chunk handed out by PrintStack.getPrintData: status 0 not ready, 1 a full chunk, 2 the last.
 */
public class PrintStatusBean {
    private final byte[] data;
    private final int status;

    public PrintStatusBean(byte[] data, int status) {
        this.data = data;
        this.status = status;
    }

    public byte[] getData() {
        return data;
    }

    public int getStatus() {
        return status;
    }
}

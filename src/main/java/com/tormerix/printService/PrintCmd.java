package com.tormerix.printService;

/**
 * Printer frames for the SP raw command channel:
 * 02 | len (2 bytes, big-endian: cmd, pkg and payload) | cmd | pkg | payload | 03 | xor of len..03.
 */
public class PrintCmd {

    /**
     * A print frame: the payload is the row count (2 bytes, big-endian) and the rows of 48 bytes.
     */
    public static byte[] getCmd(byte cmd, byte[] data, byte pkgNum) {
        byte[] payload = new byte[data.length + 2];
        payload[0] = (byte) (data.length / 48 >> 8);
        payload[1] = (byte) (data.length / 48);
        System.arraycopy(data, 0, payload, 2, data.length);
        return getCmdGray(cmd, payload, pkgNum);
    }

    /**
     * A settings frame: the payload goes as it is.
     */
    public static byte[] getCmdGray(byte cmd, byte[] data, byte pkgNum) {
        int len = data.length + 2;
        byte[] frame = new byte[len + 5];
        frame[0] = 0x02;
        frame[1] = (byte) (len >> 8);
        frame[2] = (byte) len;
        frame[3] = cmd;
        frame[4] = pkgNum;
        System.arraycopy(data, 0, frame, 5, data.length);
        frame[len + 3] = 0x03;
        for (int i = 1; i < len + 4; i++) {
            frame[len + 4] ^= frame[i];
        }
        return frame;
    }
}

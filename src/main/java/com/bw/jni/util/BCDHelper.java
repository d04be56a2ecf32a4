package com.bw.jni.util;

/**
 * Hex text to packed bytes for the contactless kernel's parameters.
 */
public class BCDHelper {

    /**
     * @return the hex digits of str packed two a byte; an odd count is padded with a leading 0.
     */
    public static byte[] StrToBCD(String str) {
        return com.tormerix.utils.BCDHelper.stringToBcd(str, str.length());
    }
}

package com.pos.sdk.utils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * BER-TLV objects: building one object, and walking a buffer of consecutive objects.
 * <p>
 * A tag is one byte, or more when the low five bits of its first byte are all set (further bytes
 * follow while bit 8 is set). A length below 0x80 is one byte, else 0x81 or 0x82 followed by one
 * or two length bytes.
 */
public class PosTlv {

    private final byte[] mBuffer;
    private final int mEnd;
    private int mOffset;

    private int mTag;
    private int mDataOffset;
    private int mDataLen;
    private boolean mValid;

    public PosTlv(byte[] buffer) {
        this(buffer, 0, buffer == null ? 0 : buffer.length);
    }

    public PosTlv(byte[] buffer, int offset, int len) {
        mBuffer = buffer;
        mOffset = offset;
        mEnd = buffer == null ? 0 : Math.min(buffer.length, offset + len);
        parse();
    }

    /**
     * @return whether a whole object stands at the current position.
     */
    public boolean isValidObject() {
        return mValid;
    }

    public int getTag() {
        return mValid ? mTag : -1;
    }

    public int getLength() {
        return mValid ? mDataLen : 0;
    }

    public byte[] getData() {
        return mValid ? Arrays.copyOfRange(mBuffer, mDataOffset, mDataOffset + mDataLen) : null;
    }

    /**
     * Moves to the object after the current one.
     *
     * @return whether a whole object stands there.
     */
    public boolean nextObject() {
        if (mValid) {
            mOffset = mDataOffset + mDataLen;
            parse();
        }
        return mValid;
    }

    private void parse() {
        mValid = false;
        if (mBuffer == null) {
            return;
        }
        int pos = mOffset;
        if (pos >= mEnd) {
            return;
        }
        int tag = mBuffer[pos++] & 0xFF;
        if ((tag & 0x1F) == 0x1F) {
            int b;
            do {
                if (pos >= mEnd || tag > 0xFFFF) {
                    return;
                }
                b = mBuffer[pos++] & 0xFF;
                tag = (tag << 8) | b;
            } while ((b & 0x80) != 0);
        }
        if (pos >= mEnd) {
            return;
        }
        int len = mBuffer[pos++] & 0xFF;
        if (len == 0x81 || len == 0x82) {
            int count = len & 0x7F;
            if (pos + count > mEnd) {
                return;
            }
            len = 0;
            for (int i = 0; i < count; i++) {
                len = (len << 8) | (mBuffer[pos++] & 0xFF);
            }
        } else if (len > 0x80) {
            return;
        }
        if (pos + len > mEnd) {
            return;
        }
        mTag = tag;
        mDataOffset = pos;
        mDataLen = len;
        mValid = true;
    }

    public static byte[] constructTlvObject(int tag, byte[] data) {
        if (data == null) {
            data = new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 6);
        if ((tag & 0xFF0000) != 0) {
            out.write(tag >> 16);
        }
        if ((tag & 0xFFFF00) != 0) {
            out.write(tag >> 8);
        }
        out.write(tag);
        if (data.length < 0x80) {
            out.write(data.length);
        } else if (data.length <= 0xFF) {
            out.write(0x81);
            out.write(data.length);
        } else {
            out.write(0x82);
            out.write(data.length >> 8);
            out.write(data.length);
        }
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    public static byte[] constructTlvObject(int tag, byte value) {
        return constructTlvObject(tag, new byte[]{value});
    }

    public static byte[] constructTlvObject(int tag, short value) {
        return constructTlvObject(tag, new byte[]{(byte) (value >> 8), (byte) value});
    }

    public static byte[] constructTlvObject(int tag, int value) {
        return constructTlvObject(tag, PosUtils.intToBytesBe(value));
    }
}

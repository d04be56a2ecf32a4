package com.pos.sdk.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A byte buffer that a service fills in for its caller: {@code buffer} holds the bytes and
 * {@code len} how many of them are valid.
 */
public class PosByteArray implements Parcelable {

    public byte[] buffer;
    public int len;

    public PosByteArray() {
    }

    public PosByteArray(byte[] buffer, int len) {
        this.buffer = buffer;
        this.len = len;
    }

    protected PosByteArray(Parcel in) {
        readFromParcel(in);
    }

    public void readFromParcel(Parcel in) {
        buffer = in.createByteArray();
        len = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(buffer);
        dest.writeInt(len);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PosByteArray> CREATOR = new Creator<PosByteArray>() {
        @Override
        public PosByteArray createFromParcel(Parcel in) {
            return new PosByteArray(in);
        }

        @Override
        public PosByteArray[] newArray(int size) {
            return new PosByteArray[size];
        }
    };
}

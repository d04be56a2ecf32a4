/*
 * Carries the terminal's EMV parameters across a Binder call as a Parcelable. The parcel holds no
 * field names, so readFromParcel and writeToParcel must handle the same fields in the same order
 * and with the same types. CREATOR rebuilds an instance through the protected constructor.
 */
package com.pos.sdk.emvcore;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The terminal's EMV parameters as the EMV core keeps them: numeric codes as BCD bytes, ids and
 * the merchant name (zero-terminated) as text bytes.
 */
public class PosEmvParam implements Parcelable {

    public byte TerminalType;
    public byte[] Capability;
    public byte[] ExCapability;
    public byte[] TermId;
    public byte[] CountryCode;
    public byte[] MerchId;
    public byte[] MerchCateCode;
    public byte[] MerchName;
    public byte[] TransCurrCode;
    public byte TransCurrExp;
    /**
     * Travels as a full four-byte int, unlike the single-byte exponents beside it.
     */
    public int ReferCurrCon;
    public byte ReferCurrExp;

    public PosEmvParam() {
    }

    protected PosEmvParam(Parcel in) {
        readFromParcel(in);
    }

    public void readFromParcel(Parcel in) {
        // Must read in exactly the order writeToParcel writes; changing or reordering a field on
        // one side only shifts every value after it.
        TerminalType = in.readByte();
        // A null array written by writeByteArray comes back as null here, not as an empty array.
        Capability = in.createByteArray();
        ExCapability = in.createByteArray();
        TermId = in.createByteArray();
        CountryCode = in.createByteArray();
        MerchId = in.createByteArray();
        MerchCateCode = in.createByteArray();
        MerchName = in.createByteArray();
        TransCurrCode = in.createByteArray();
        TransCurrExp = in.readByte();
        ReferCurrCon = in.readInt();
        ReferCurrExp = in.readByte();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(TerminalType);
        dest.writeByteArray(Capability);
        dest.writeByteArray(ExCapability);
        dest.writeByteArray(TermId);
        dest.writeByteArray(CountryCode);
        dest.writeByteArray(MerchId);
        dest.writeByteArray(MerchCateCode);
        dest.writeByteArray(MerchName);
        dest.writeByteArray(TransCurrCode);
        dest.writeByte(TransCurrExp);
        dest.writeInt(ReferCurrCon);
        dest.writeByte(ReferCurrExp);
    }

    @Override
    public int describeContents() {
        // Zero means none of the fields holds a file descriptor.
        return 0;
    }

    public static final Creator<PosEmvParam> CREATOR = new Creator<PosEmvParam>() {
        @Override
        public PosEmvParam createFromParcel(Parcel in) {
            return new PosEmvParam(in);
        }

        @Override
        public PosEmvParam[] newArray(int size) {
            return new PosEmvParam[size];
        }
    };
}

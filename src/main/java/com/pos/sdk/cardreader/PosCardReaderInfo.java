package com.pos.sdk.cardreader;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A card reader's state as its service reports it: whether a card is at the reader, the card's
 * type, and its attribute bytes (the ATR of a contact card, the UID of a contactless card).
 */
public class PosCardReaderInfo implements Parcelable {

	/**
	 * No card is at the reader.
	 */
	public static final int CARD_EVENT_NONE = 0;

	/**
	 * A card is inserted, in the field or swiped.
	 */
	public static final int CARD_EVENT_PRESENT = 1;

	private int mCardEvent;
	private int mCardType;
	private byte[] mAttribute;

	public PosCardReaderInfo(int cardEvent, int cardType, byte[] attribute) {
		mCardEvent = cardEvent;
		mCardType = cardType;
		mAttribute = attribute;
	}

	protected PosCardReaderInfo(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * @return {@link #CARD_EVENT_NONE} or {@link #CARD_EVENT_PRESENT}
	 */
	public int getCardEvent() {
		return mCardEvent;
	}

	/**
	 * @return the card's type as the reader names it, e.g. a PICC card type of
	 * {@link PosCardReaderManager} or a card type of {@link PosMifareCardReader}
	 */
	public int getCardType() {
		return mCardType;
	}

	/**
	 * @return the ATR or UID of the card, null when no card is at the reader
	 */
	public byte[] getAttribute() {
		return mAttribute;
	}

	public void readFromParcel(Parcel in) {
		mCardEvent = in.readInt();
		mCardType = in.readInt();
		mAttribute = in.createByteArray();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mCardEvent);
		dest.writeInt(mCardType);
		dest.writeByteArray(mAttribute);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<PosCardReaderInfo> CREATOR = new Creator<PosCardReaderInfo>() {
		@Override
		public PosCardReaderInfo createFromParcel(Parcel in) {
			return new PosCardReaderInfo(in);
		}

		@Override
		public PosCardReaderInfo[] newArray(int size) {
			return new PosCardReaderInfo[size];
		}
	};
}

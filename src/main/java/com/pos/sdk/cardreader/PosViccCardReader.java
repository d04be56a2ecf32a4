package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;

/**
 * Client of the vicinity card reader (VICC, ISO 15693 cards). Every call except open needs a
 * successful open on this instance first; without one it logs and returns -1 (or null) and never
 * reaches the service. A null service binder throws NullPointerException.
 */
public class PosViccCardReader {
	private static final String TAG = "PosViccCardReader";

	private IPosViccCardReaderImpl mCardReader = null;
	private boolean mDeviceOpened = false;
	/**
	 * One token per instance, passed to both open and close.
	 */
	private IBinder mCb;

	protected PosViccCardReader(IBinder cardReader) {
		mCardReader = IPosViccCardReaderImpl.Stub.asInterface(cardReader);
		mDeviceOpened = false;
		mCb = new Binder();
	}

	/**
	 * Open the VICC card reader
	 * @return 0 - Open successfully, <br>
	 * 			-1 - Error occurred or already opened
	 * @see PosViccCardReader#close()
	 */
	public int open() {
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		int ret = -1;
		if (mDeviceOpened == true) {
			PosLog.e(TAG, "open:: device is already opened!");
			return ret;
		}

		try {
			ret = mCardReader.open(mCb);
			mDeviceOpened = (ret == 0) ? true : false;
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Detect whether a VICC card is in the field
	 * @return	0  - a card is in the field, <br>
	 * 			-1 - no card, error or device is not open <br>
	 */
	public int detect() {
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		int ret = -1;
		if (mDeviceOpened == false) {
			PosLog.e(TAG, "detect:: device is not opened!");
			return ret;
		}

		try {
			ret = mCardReader.detect();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Get cardreader information
	 * @return cardreader information object, null if device is not open or error
	 * @see PosCardReaderInfo
	 */
	public PosCardReaderInfo getCardReaderInfo() {
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		PosCardReaderInfo cardReaderInfo = null;
		if (mDeviceOpened == false) {
			PosLog.e(TAG, "getCardReaderInfo:: device is not opened!");
			return null;
		}

		try {
			cardReaderInfo = mCardReader.getCardReaderInfo();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return cardReaderInfo;
	}

	/**
	 * Send an ISO 15693 request (flags, command code, parameters) to the card
	 * @param mode   - the reader's transmission mode, passed to the service unchanged
	 * @param reqBuf - the request
	 * @param rspBuf - the card's response (flags, then data)
	 * @return	0  - Successful, <br>
	 * 			-1 - Error or device is not open <br>
	 */
	public int transmitCmd(int mode, byte[] reqBuf, PosByteArray rspBuf) {
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		int ret = -1;
		if (mDeviceOpened == false) {
			PosLog.e(TAG, "transmitCmd:: device is not opened!");
			return ret;
		}

		try {
			ret = mCardReader.transmitCmd(mode, reqBuf, rspBuf);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Close the VICC card reader
	 * @return	0  - Close successfully, <br>
	 * 			-1 - Error or device is not open<br>
	 * @see PosViccCardReader#open()
	 */
	public int close() {
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		int ret = -1;
		if (mDeviceOpened == false) {
			PosLog.e(TAG, "close:: device is not opened!");
			return ret;
		}

		try {
			ret = mCardReader.close(mCb);
			// Only 0 closes the reader; otherwise it stays open and close can be called again.
			mDeviceOpened = (ret == 0) ? false : true;
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}
}

package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;

/**
 * Client of the contact memory card reader (e.g. SLE4442 cards). Every call except open needs a
 * successful open on this instance first; without one it logs and returns -1 (or null) and never
 * reaches the service. A null service binder throws NullPointerException.
 */
public class PosMemoryCardReader {
	private static final String TAG = "PosMemoryCardReader";

	private IPosMemoryCardReaderImpl mCardReader = null;
	private boolean mDeviceOpened = false;
	/**
	 * One token per instance, passed to both open and close.
	 */
	private IBinder mCb;

	protected PosMemoryCardReader(IBinder cardReader) {
		mCardReader = IPosMemoryCardReaderImpl.Stub.asInterface(cardReader);
		mDeviceOpened = false;
		mCb = new Binder();
	}

	/**
	 * Open the memory card reader
	 * @return 0 - Open successfully, <br>
	 * 			-1 - Error occurred or already opened
	 * @see PosMemoryCardReader#close()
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
	 * Detect whether a memory card is inserted
	 * @return 1 - a card is inserted, 0 - no card, <0 - error or device is not open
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
	 * Send a command to the memory card
	 * @param reqBuf - the command, TLV items: 0x10 card index, 0x11 command type, 0x12 area,
	 * 			0x15 address, 0x16 length, 0x17 data
	 * @param rspBuf - the response data of the command
	 * @return	0  - Successful, <br>
	 * 			-1 - Error or device is not open <br>
	 */
	public int transmitCmd(byte[] reqBuf, PosByteArray rspBuf) {
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		int ret = -1;
		if (mDeviceOpened == false) {
			PosLog.e(TAG, "transmitCmd:: device is not opened!");
			return ret;
		}

		try {
			ret = mCardReader.transmitCmd(reqBuf, rspBuf);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Close the memory card reader
	 * @return	0  - Close successfully, <br>
	 * 			-1 - Error or device is not open<br>
	 * @see PosMemoryCardReader#open()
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

package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;

/**
 * Client of the contactless CPU card reader (ISO 14443 type A and B cards). Every call except open
 * needs a successful open on this instance first; without one it logs and returns -1 (or null)
 * and never reaches the service. A null service binder throws NullPointerException.
 */
public class PosPiccCardReader {
	private static final String TAG = "PosPiccCardReader";

	private IPosPiccCardReaderImpl mCardReader = null;
	private boolean mDeviceOpened = false;
	/**
	 * One token per instance, passed to both open and close.
	 */
	private IBinder mCb;

	protected PosPiccCardReader(IBinder cardReader) {
		mCardReader = IPosPiccCardReaderImpl.Stub.asInterface(cardReader);
		mDeviceOpened = false;
		mCb = new Binder();
	}

	/**
	 * Open the contactless card reader
	 * @return 0 - Open successfully, <br>
	 * 			-1 - Error occurred or already opened
	 * @see PosPiccCardReader#close()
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
	 * Detect a card of any type in the field
	 * @see PosPiccCardReader#detect(int)
	 */
	public int detect() {
		return detect(0);
	}

	/**
	 * Detect a card of the given type in the field and activate it
	 * @param cardType - PosCardReaderManager.CARDREADER_PICC_CARD_TYPE_A or _B, 0 for any type
	 * @return	0  - a card is in the field, <br>
	 * 			-1 - no card, error or device is not open <br>
	 */
	public int detect(int cardType) {
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		int ret = -1;
		if (mDeviceOpened == false) {
			PosLog.e(TAG, "detect:: device is not opened!");
			return ret;
		}

		try {
			ret = mCardReader.detect(cardType);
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
	 * Send an APDU to the card and get its response
	 * @param reqApdu    - the APDU command
	 * @param rspData    - the response data without the status word
	 * @param statusWord - the status word SW1 SW2
	 * @return	0  - Successful, <br>
	 * 			-1 - Error or device is not open <br>
	 */
	public int transmitApdu(byte[] reqApdu, PosByteArray rspData, PosByteArray statusWord) {
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		int ret = -1;
		if (mDeviceOpened == false) {
			PosLog.e(TAG, "transmitApdu:: device is not opened!");
			return ret;
		}

		try {
			ret = mCardReader.transmitApdu(reqApdu, rspData, statusWord);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Send a command to the reader module: TLV items, where tag 0x64 carries a frame for the card
	 * and the card's reply comes back in rspBuf
	 * @param reqBuf - the command
	 * @param rspBuf - the response data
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
	 * Close the contactless card reader
	 * @return	0  - Close successfully, <br>
	 * 			-1 - Error or device is not open<br>
	 * @see PosPiccCardReader#open()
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

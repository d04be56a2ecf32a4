package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;

/**
 * <%-- SID Card Reader --%>
 * 
 */
public class PosSidCardReader {
	private static final String TAG = "PosSidCardReader";

	/**
	 * Open state is local to this instance and changes only when the service's open or close
	 * returns 0.
	 */
	private IPosSidCardReaderImpl mCardReader = null;
	private boolean mDeviceOpened = false;
	/**
	 * One token per instance, passed to both open and close.
	 */
	private IBinder mCb;

	protected PosSidCardReader(IBinder cardReader) {
		mCardReader = IPosSidCardReaderImpl.Stub.asInterface(cardReader); 
		mDeviceOpened = false;
		mCb = new Binder();
	}

	/**
	 * <%-- Open SID card reader. --%>
	 * 
	 * 
	 * @return  <%-- 0 - Open successfully <br/>
	 * -1 - Error occurred or already opened --%>
	 * @see PosSidCardReader#close()
	 */
	public int open() {

		// A null service binder throws here instead of returning -1, and every method below does
		// the same.
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		int ret = -1;
		// A second open is refused without calling the service.
		if (mDeviceOpened == true) {
			PosLog.e(TAG, "open:: device is already opened!");
			return ret;
		}

		try {
			ret = mCardReader.open(mCb);
			// Any non-zero result, or a RemoteException, leaves the reader closed.
			mDeviceOpened = (ret == 0) ? true : false;
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * <%-- Detect whether SID card is in the cardreader --%>
	 * 
	 * 
	 * @return <%-- 0 - There is SID card in the cardreader <br/>
     * -1 - Error or device is not open --%>
	 */
	public int detect() {
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		int ret = -1;
		if(mDeviceOpened == false) {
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
	 * <%-- Get cardreader information --%>
	 * 
	 * 
	 * @return <%-- A cardreader information object, null if device is not open or error --%>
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
	 * Transmit a SID command packet to SID cards 
	 * 
	 * @param reqBuf <%-- the command to be transmitted --%>
	 * @param rspData  <%-- The response data of executed command --%>
	 * 
	 * @return <%-- the result of the transmission, -1 on error or if device is not open --%>
	 * @hide
	 */
	public int transmitCmd(byte[] reqBuf, PosByteArray rspData) {

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		int ret = -1;

		if (mDeviceOpened == false) {
			PosLog.e(TAG, "transmitCmd:: device is not opened!");
			return ret;
		}

		try {
			// This uses a separate remote call from transmitRawCmd: a SID command packet here, a
			// raw command there.
			ret = mCardReader.transmitCmd(reqBuf, rspData);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}


	/**
	 *  Send raw command to the card reader
	 * @param reqApdu  <%-- the raw command  TO be transmitted --%>
	 * @param rspData - the response data of executed command 

	 * @return   the result of the transmission, -1 on error or if device is not open
	 */
	public int transmitRawCmd(byte[] reqApdu, PosByteArray rspData) {

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		int ret = -1;

		if (mDeviceOpened == false) {
			PosLog.e(TAG, "transmitRawCmd:: device is not opened!");
			return ret;
		}

		try {
			ret = mCardReader.transmitRawCmd(reqApdu, rspData);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 *  Remove card with default mode and channel
	 * @return   0  : remove card successfully<br/>
	 * 		    -1  : remove card failed<br/>
	 * @see PosSidCardReader#removeCard(int, int)
	 */
	public int removeCard(){
		// -1 selects the default for both mode and channel.
		return removeCard(-1, -1);
	}
	
	/**
	 *  Remove card with the specified mode
	 * @param detectMode <%-- the detect mode, -1 for default --%>
	 * @return   0  : remove card successfully<br/>
	 * 		    -1  : remove card failed<br/>
	 * @see PosSidCardReader#removeCard(int, int)
	 * 
	 */
	public int removeCard(int detectMode){
		// Channel -1 selects the default.
		return removeCard(detectMode, -1);
	}
	
	/**
	 *  Remove card with the specified mode and channel
	 * @param detectMode <%-- the detect mode, -1 for default --%>
	 * @param channel <%-- the channel, -1 for default --%>
	 * @return   0  : remove card successfully<br/>
	 * 		    -1  : remove card failed<br/>
	 * @see PosSidCardReader#removeCard(int)
	 */
	public int removeCard(int detectMode, int channel){

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		int ret = -1;

		if (mDeviceOpened == false) {
			PosLog.e(TAG, "removeCard:: device is not opened!");
			return ret;
		}

		try {
			ret = mCardReader.removeCard(detectMode, channel);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}
	/**
	 * <%-- Close SID Card Reader --%>
	 * 
	 * 
	 * @return <%-- 0 - Close successfully <br/>
	 * -1 - Error occurred or device is not open --%>
	 * @see PosSidCardReader#open()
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
			// Only 0 closes the reader. Otherwise it stays open, other calls keep working and
			// close can be called again.
			mDeviceOpened = (ret == 0) ? false : true;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ret;
	}

}

package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosTlv;

/**
 * <%-- PSAM Card Reader is a card reader with SAM card(s) inserted inside. This class provides APIs to send <br/>
 * APDU commands to PSAM card. --%>
 * 
 */
public class PosPsamCardReader {
	private static final String TAG = "PosPsamCardReader";

	/**
	 * Slots are numbered from 1, so this is the first slot.
	 */
	public final static int DEFAULT_SLOT = 1;

	/**
	 * Open state is local to this instance and changes only when the service's open or close
	 * returns 0.
	 */
	private IPosPsamCardReaderImpl mCardReader = null;
	private boolean mDeviceOpened = false;
	private IBinder mCb;
	/**
	 * The current slot. It changes only on a successful open or switchSlot and returns to
	 * DEFAULT_SLOT on a successful close. open(), setBaudrate and setPowerVol all act on it.
	 */
	private int mSlot = DEFAULT_SLOT;

	protected PosPsamCardReader(IBinder cardReader) {
		mCardReader = IPosPsamCardReaderImpl.Stub.asInterface(cardReader); 
		mDeviceOpened = false;
		mCb = new Binder();
		mSlot = DEFAULT_SLOT;
	}

	/**
	 * <%-- Get the number of slot of the PSAM Card Reader. --%>
	 * 
	 * 
	 * @return <%-- the number of slot of the cardreader, -1 on error --%>
	 */
	public int getNumberOfSlots() {

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		// This is the only call here that does not require the reader to be open.
		int ret = -1;
		try {
			ret = mCardReader.getNumberOfSlots();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}
	
	/**
	 * Open PSAM Card Reader on the current slot.
	 * 
	 * 
	 * @return <%-- 0 - Open successfully <br/>
	 * -1 - Error occurred or already opened --%>
	 * @see PosPsamCardReader#close()
	 * @see PosPsamCardReader#transmitApdu(byte[], PosByteArray, PosByteArray)
	 */
	public int open() {
		// Whenever the reader is closed, mSlot equals DEFAULT_SLOT, so this opens slot 1 with no
		// parameters.
		return open(mSlot, null);
	}

	/**
	 * Select specified SAM card and open it.
	 * 
	 * @param slot <%-- index of SAM slot(the first slot is slot 1) --%>
	 * @return 0 - Open successfully, <br/>
	 * -1 - Error occurred or already opened <br/>
	 * @see PosPsamCardReader#getNumberOfSlots()
	 * @see PosPsamCardReader#close()
	 * @see PosPsamCardReader#transmitApdu(byte[], PosByteArray, PosByteArray)
	 */
	public int open(int slot) {
		return open(slot, null);
	}

	/**
	 * Select specified SAM card, open it and set the transmission speed(baudrate) <br/>
	 * 
	 * @param slot <%-- index of SAM slot(the first slot is slot 1) --%>
	 * @param baudrate <%-- the baudrate parameter, valid values are 17, 18 and 19 --%>
	 * @return 
	 * 0 - Open successfully, <br/>
	 * -1 - Error occurred, invalid baudrate or already opened <br/>
	 * @see PosPsamCardReader#getNumberOfSlots()
	 * @see PosPsamCardReader#close()
	 * @see PosPsamCardReader#transmitApdu(byte[], PosByteArray, PosByteArray)
	 */
	public int open(int slot, int baudrate) {
		// Parameters are checked before the open state. An invalid baudrate therefore returns -1
		// even on an open reader, without calling the service.
		if (!isValidBaudrate(baudrate)) {
			PosLog.e(TAG, "open:: invalid parameters: baudrate= " + baudrate);
			return -1;
		}

		// A TLV element with tag 0x41 holding the baudrate as one byte. Since 17 to 19 fit in a
		// byte, the mask loses nothing.
		byte[] baudrV = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_BAUDRATE, (byte) (baudrate&0xFF));
		return open(slot, baudrV);
	}

	/**
	 * Select specified SAM card, open it <br/>
	 * and set the transmission speed(baudrate) and power voltage<br/>
	 * 
	 * @param slot <%-- index of SAM slot(the first slot is slot 1) --%>
	 * @param baudrate <%-- the baudrate parameter, valid values are 17, 18 and 19 --%>
	 * @param voltage <%-- the power voltage parameter, valid values are 0, 1 and 2 --%>
	 * @return 0 - Open successfully <br/>
	 * -1 - Error occurred, invalid parameters or already opened <br/>
	 * @see PosPsamCardReader#getNumberOfSlots()
	 * @see PosPsamCardReader#close()
	 * @see PosPsamCardReader#transmitApdu(byte[], PosByteArray, PosByteArray)
	 */
	public int open(int slot, int baudrate, int voltage) {
		if (!isValidBaudrate(baudrate) || !isValidPowerVol(voltage)) {
			PosLog.e(TAG, "open:: invalid parameters: baudrate= " + baudrate + ", voltage= " + voltage);
			return -1;
		}

		// The baudrate element (tag 0x41) comes first, then the voltage element (tag 0x42), joined
		// into one buffer.
		byte[] baudrV = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_BAUDRATE, (byte) (baudrate&0xFF));
		byte[] powerV = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_VOLTAGE, (byte) (voltage&0xFF));
		byte[] paramV = new byte[baudrV.length + powerV.length];
		System.arraycopy(baudrV, 0, paramV, 0, baudrV.length);
		System.arraycopy(powerV, 0, paramV, baudrV.length, powerV.length);

		return open(slot, paramV);
	}

	/**
	 * Select specified SAM card, open it <br/>
	 * and set the power voltage<br/>
	 * 
	 * @param slot <%-- index of SAM slot(the first slot is slot 1) --%>
	 * @param voltage <%-- the power voltage parameter, valid values are 0, 1 and 2 --%>
	 * @return 0 - Open successfully <br/>
	 * -1 - Error occurred, invalid voltage or already opened <br/>
	 * @see PosPsamCardReader#getNumberOfSlots()
	 * @see PosPsamCardReader#close()
	 * @see PosPsamCardReader#transmitApdu(byte[], PosByteArray, PosByteArray)
	 */
	public int openWithPowerVol(int slot, int voltage) {
		if (!isValidPowerVol(voltage)) {
			PosLog.e(TAG, "openWithPowerVol:: invalid parameters: voltage= " + voltage);
			return -1;
		}

		// Only the voltage element (tag 0x42) is sent; no baudrate element is included.
		byte[] powerV = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_VOLTAGE, (byte) (voltage&0xFF));
		return open(slot, powerV);
	}

	/**
	 * <%-- Select specified SAM card and open it <br/>
	 * The parameters can be set specifically --%>
	 * 
	 * @param slot <%-- index of SAM slot(the first slot starts from 1) --%>
	 * @param paramBuf <%-- TLV encoded parameters such as baudrate and power voltage, can be null --%>
	 * @return <%-- 0 - Open successfully <br/>
	 * -1 - Error occurred or already opened --%>
	 * @see PosPsamCardReader#getNumberOfSlots()
	 * @see PosPsamCardReader#close()
	 * @see PosPsamCardReader#transmitApdu(byte[], PosByteArray, PosByteArray)
	 */
	public int open(int slot, byte[] paramBuf) {

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		int ret = -1;
		// An already opened reader is refused even when a different slot is requested. Use
		// switchSlot to change slots while open.
		if (mDeviceOpened == true) {
			PosLog.e(TAG, "open:: device is already opened!");
			return ret;
		}

		try {
			ret = mCardReader.open(slot, paramBuf, mCb);
			// Only 0 opens the reader, and only then does mSlot take the new slot. A failed open
			// leaves it at DEFAULT_SLOT.
			mDeviceOpened = (ret == 0) ? true : false;
			if (mDeviceOpened) {
				mSlot = slot;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}
	
	/**
	 * <%-- Detect whether SAM card is in the cardreader --%>
	 * 
	 * 
	 * @return <%-- 0 - There is SAM card in the cardreader <br/>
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
	 * <%-- Reset the PSAM card --%>
	 * 
	 * 
	 * @return <%-- the result of the reset, -1 on error or if device is not open --%>
	 * @hide
	 */
	public int reset() {

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		int ret = -1;
		if (mDeviceOpened == false) {
			PosLog.e(TAG, "mIsOpened:: device is not opened!");
			return ret;
		}

		try {
			ret = mCardReader.reset();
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
		PosCardReaderInfo cardReaderInfo = null;
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (mDeviceOpened == false) {
			PosLog.e(TAG, "getCardReaderInfo:: device is not opened!");
			return null;
		}

		try {
			cardReaderInfo  = mCardReader.getCardReaderInfo();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return cardReaderInfo;
	}
	
	/**
	 * Set PSAM transmit apdu timeout 
	 * @param timeout (timeout value in ms)
	 * 
	 */
	public void setTransmitApduTimeout(long timeout) {
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		// The method returns nothing, so a call on a closed reader is only logged and a
		// RemoteException is only printed. The caller cannot tell the timeout was not applied.
		if(mDeviceOpened == false) {
			PosLog.e(TAG, "setTransmitApduTimeout:: device is not opened!");
			return;
		}

		try {
			mCardReader.setTransmitApduTimeout(timeout);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Behaves like setTransmitApduTimeout: it is ignored when closed, and type is passed through
	 * unchanged.
	 */
	public void setTransmitApduGetRspType(int type) {
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if(mDeviceOpened == false) {
			PosLog.e(TAG, "setTransmitApduGetRspType:: device is not opened!");
			return;
		}
		
		try {
			mCardReader.setTransmitApduGetRspType(type);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * <%-- Send apdu command to PSAM card and get the response data. --%>
	 * 
	 * 
	 * @param reqApdu <%-- the request apdu command to be sent to card --%>
	 * 
	 * @param rspData <%-- PosByteArray object, the rsp data returned from the card --%>
	 * 
	 * @param statusWord <%-- PosByteArray object, the status word of the response --%>
	 * 
	 * 
	 * @return <%-- the result of the transmission, -1 on error or if device is not open --%>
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
	 * <%-- Close PSAM Card Reader --%>
	 * 
	 * 
	 * @return <%-- 0 - Close successfully <br/>
	 * -1 - Error occurred or device is not open --%>
	 * @see PosPsamCardReader#open()
	 * @see PosPsamCardReader#open(int)
	 * @see PosPsamCardReader#open(int, byte[])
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
			// Only 0 closes the reader, and the slot then resets to DEFAULT_SLOT so the next
			// open() starts from slot 1.
			mDeviceOpened = (ret == 0) ? false : true;
			if (!mDeviceOpened) {
				mSlot = DEFAULT_SLOT;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * <%-- Switch to the specified PSAM slot in the Card Reader<br/>
	 * If it succeeds, the specified slot will be the current slot --%>
	 * 
	 * 
	 * @param slot <%-- index of SAM slot(the first slot is slot 1) --%>
	 * @param baudrate <%-- the baudrate parameter, valid values are 17, 18 and 19 --%>
	 * @return 0 successful
	 * -1	switch failed
	 */
	public int switchSlot(int slot, int baudrate) {
		if (!isValidBaudrate(baudrate)) {
			PosLog.e(TAG, "switchSlot:: invalid parameters: baudrate= " + baudrate);
			return -1;
		}

		// Builds the same tag 0x41 element that open uses.
		byte[] baudrV = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_BAUDRATE, (byte) (baudrate&0xFF));
		return switchSlot(slot, baudrV);
	}

	/**
	 * <%-- Switch to the specified PSAM slot in the Card Reader<br/>
	 * If it succeeds, the specified slot will be the current slot --%>
	 * 
	 * 
	 * @param slot <%-- index of SAM slot(the first slot is slot 1) --%>
	 * @param baudrate <%-- the baudrate parameter, valid values are 17, 18 and 19 --%>
	 * @param voltage <%-- the power voltage parameter, valid values are 0, 1 and 2 --%>
	 * @return 0 successful
	 * -1	switch failed
	 */
	public int switchSlot(int slot, int baudrate, int voltage) {
		if (!isValidBaudrate(baudrate) || !isValidPowerVol(voltage)) {
			PosLog.e(TAG, "switchSlot:: invalid parameters baudrate= " + baudrate + ", voltage= " + voltage);
			return -1;
		}

		// Same layout as open: the baudrate element first, then the voltage element.
		byte[] baudrV = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_BAUDRATE, (byte) (baudrate&0xFF));
		byte[] powerV = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_VOLTAGE, (byte) (voltage&0xFF));
		byte[] paramV = new byte[baudrV.length + powerV.length];
		System.arraycopy(baudrV, 0, paramV, 0, baudrV.length);
		System.arraycopy(powerV, 0, paramV, baudrV.length, powerV.length);

		return switchSlot(slot, paramV);
	}
	
	/**
	 * <%-- Switch to the specified PSAM slot in the Card Reader<br/>
	 * If it succeeds, the specified slot will be the current slot --%>
	 * 
	 * 
	 * @param slot <%-- index of SAM slot(the first slot is slot 1) --%>
	 * @param voltage <%-- the power voltage parameter, valid values are 0, 1 and 2 --%>
	 * @return 0 successful
	 * -1	switch failed
	 */
	public int switchSlotWithPowerVol(int slot, int voltage) {
		if (!isValidPowerVol(voltage)) {
			PosLog.e(TAG, "switchSlotWithPowerVol:: invalid parameters: voltage= " + voltage);
			return -1;
		}

		byte[] powerV = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_VOLTAGE, (byte) (voltage&0xFF));
		return switchSlot(slot, powerV);
	}
	
	/**
	 * <%-- Switch to the specified PSAM slot in the Card Reader<br/>
	 * If it succeeds, the specified slot will be the current slot --%>
	 * 
	 * 
	 * @param slot <%-- index of SAM slot(the first slot is slot 1) --%>
	 * @param paramBuf <%-- TLV encoded parameters such as baudrate and power voltage --%>
	 * @return 0 successful
	 * -1	switch failed
	 */
	public int switchSlot(int slot, byte[] paramBuf) {
		int ret = -1;
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		// Switching requires an open reader; it does not open one.
		if(mDeviceOpened == false) {
			PosLog.e(TAG, "switchSlot:: device is not opened!");
			return ret;
		}

		try {
			ret = mCardReader.switchSlot(slot, paramBuf);
			// mSlot moves to the new slot only on 0. A failed switch keeps the previous slot
			// current.
			if (ret == 0) {
				mSlot = slot;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;

	}

	/**
	 * <%-- Set up the baud rate of the current slot --%>
	 * 
	 * 
	 * @param baudrate <%-- the baudrate parameter, valid values are 17, 18 and 19 --%>
	 * @return <%-- 0   successful
	 * -1	setting failed --%>
	 * @see PosPsamCardReader#open(int, int, int)
	 * @see PosPsamCardReader#switchSlot(int, int, int)
	 */
	public int setBaudrate(int baudrate) {
		if (!isValidBaudrate(baudrate)) {
			PosLog.e(TAG, "setBaudrate:: invalid parameters: baudrate= " + baudrate);
			return -1;
		}

		byte[] baudrV = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_BAUDRATE, (byte) (baudrate&0xFF));
		// Switches again to the current slot carrying only the baudrate element, so it needs an
		// open reader and fails just as switchSlot does.
		return switchSlot(mSlot, baudrV);
	}

	/**
	 * <%-- Set up the power voltage of the current slot --%>
	 * 
	 * 
	 * @param voltage <%-- the power voltage parameter, valid values are 0, 1 and 2 --%>
	 * @return <%-- 0   successful
	 * -1	setting failed --%>
	 * @see PosPsamCardReader#open(int, int, int)
	 * @see PosPsamCardReader#switchSlot(int, int, int)
	 */
	public int setPowerVol(int voltage) {
		if (!isValidPowerVol(voltage)) {
			PosLog.e(TAG, "setPowerVol:: invalid parameters: voltage= " + voltage);
			return -1;
		}

		byte[] powerV = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_VOLTAGE, (byte) (voltage&0xFF));
		// Switches again to the current slot carrying only the voltage element, with the same
		// requirements as switchSlot.
		return switchSlot(mSlot, powerV);
	}

	/**
	 * Accepts exactly 17, 18 and 19. Every branch overwrites the initial true.
	 */
	private static boolean isValidBaudrate(int baudrate) {
		boolean ret = true;

		switch (baudrate) {
		case PosCardReaderManager.CARDREADER_BAUDRATE_9600:
		case PosCardReaderManager.CARDREADER_BAUDRATE_19200:
		case PosCardReaderManager.CARDREADER_BAUDRATE_38400:
			ret = true;
			break;
		default:
			ret = false;
			break;
		}

		return ret;
	}

	/**
	 * Accepts exactly 0, 1 and 2. Every branch overwrites the initial true.
	 */
	private static boolean isValidPowerVol(int voltage) {
		boolean ret = true;

		switch (voltage) {
		case PosCardReaderManager.CARDREADER_VOLTAGE_50V:
		case PosCardReaderManager.CARDREADER_VOLTAGE_18V:
		case PosCardReaderManager.CARDREADER_VOLTAGE_33V:
			ret = true;
			break;
		default:
			ret = false;
			break;
		}

		return ret;
	}

}

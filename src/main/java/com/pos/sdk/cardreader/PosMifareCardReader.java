package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosUtils;

/**
 * Client-side wrapper over the remote Mifare reader service. Every call except open needs a
 * successful open on this instance first. Without one it logs and returns -1 (or null) and never
 * reaches the service. A null service binder throws NullPointerException instead of returning -1.
 * A RemoteException is printed and leaves the -1 or null result in place.
 */
public class PosMifareCardReader {
	private static final String TAG = "PosMifareCardReader";
	
	/**
	 * Detect modes are character codes, so 'M' is the int 77, 'N' is 78 and 'X' is 88.
	 */
	public final static int CARDREADER_DETECT_MODE_M = 'M';
	public final static int CARDREADER_DETECT_MODE_N = 'N';
	public final static int CARDREADER_DETECT_MODE_X = 'X';

	/**
	 * Each card type is a single distinct bit (1, 2, 4, 8), and 0 means none.
	 */
	public static final int CARD_TYPE_NONE              = 0x00;
	public static final int CARD_TYPE_MIFARE_ULTRALIGHT = 0x01;
	public static final int CARD_TYPE_MIFARE_CLASSIC    = 0x02;
	public static final int CARD_TYPE_MIFARE_PLUS       = 0x04;
	public static final int CARD_TYPE_MIFARE_DESFIRE    = 0x08;

	public static final int OPERATE_BLK_TYPE_ADD      = '+'; //43
	public static final int OPERATE_BLK_TYPE_SUBSTRACT= '-'; //45
	public static final int OPERATE_BLK_TYPE_TRANSFER = '>'; //62
	
	/**
	 * Key types are character codes too: 'A' is 65, 'B' is 66, 'S' is 83 and 'T' is 84.
	 */
	public final static int AUTH_KEY_TYPE_CLASSIC_A = 'A';
	public final static int AUTH_KEY_TYPE_CLASSIC_B = 'B';
	public final static int AUTH_KEY_TYPE_AES = 'S';
	public final static int AUTH_KEY_TYPE_TDES = 'T';
	
	/**
	 * Open state is tracked only here, from this instance's own open and close results. The
	 * service is never asked for it.
	 */
	private IPosMifareCardReaderImpl mCardReader = null;
	private boolean mDeviceOpened = false;
	/**
	 * One token per instance, passed to both open and close so both calls carry the same object.
	 */
	private IBinder mCb;

	/**
	 * Create Mifare cardreader object
	 * @param cardReader
	 * @hide
	 */
	protected PosMifareCardReader(IBinder cardReader) {
		mCardReader = IPosMifareCardReaderImpl.Stub.asInterface(cardReader); 
		mDeviceOpened = false;
		mCb = new Binder();
	}

	
	/**
	 * Open Mifare cardreader
	 * @return  0  - Success, <br>
	 * 			-1 - Error or already opened <br>
	 * @see PosMifareCardReader#close()
	 */
	public int open() {
		// Defaults to Classic cards.
		return open(CARD_TYPE_MIFARE_CLASSIC);
	}

	/**
	 * Open Mifare cardreader
	 * @param cardType - mifare card type
	 * @return  0  - Success, <br>
	 * 			-1 - Error or already opened <br>
	 * @see PosMifareCardReader#close()
	 */
	public int open(int cardType) {
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		int ret = -1;

		// A second open on an already opened instance is refused without calling the service, so
		// opens do not stack.
		if (mDeviceOpened == true) {
			PosLog.e(TAG, "open:: device is already opened!");
			return ret;
		}

		try {
			ret = mCardReader.open(cardType, mCb);
			// Only a return of 0 marks the device open. Any other value, or a RemoteException,
			// leaves it closed.
			mDeviceOpened = (ret == 0) ? true : false;
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Detect whether mifare card is in the cardreader
	 * @return  0   - if haved mifare card, <br>
	 * 			-1  - if not mifare card, error or device is not open <br>
	 * @see PosMifareCardReader#removeCard()
	 */
	public int detect() {
		int ret = -1;

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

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
		PosCardReaderInfo cardReaderInfo = null;

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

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
	 * Transmit APDU
	 * @param reqBuf - the apdu command buffer to be transmitted
	 * @param rspBuf - the response data of the apdu command
	 * @return	0  - Transmit APDU successful, <br>
	 * 			-1 - Error or device is not open <br>
	 */
	public int transmitApdu(byte[] reqBuf, PosByteArray rspBuf) {
		int ret = -1;

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if(mDeviceOpened == false) {
			PosLog.e(TAG, "transmitApdu:: device is not opened!");
			return ret;
		}

		try {
			ret = mCardReader.transmitApdu(reqBuf, rspBuf);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Transmit raw command, sent through the APDU channel of the cardreader
	 * @param reqBuf  - the raw command to be transmitted
	 * @param rspBuf  - the response data of the raw command
	 * @return 	0  - Transmit raw command successful, <br>
	 * 			-1 - Error or device is not open <br>
	 */
	public int transmitRawCmd(byte[] reqBuf, PosByteArray rspBuf) {
		int ret = -1;

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}
		

		if (mDeviceOpened == false) {
			PosLog.e(TAG, "transmitRawCmd:: device is not opened!");
			return ret;
		}

		try {
			// Uses the same remote call as transmitApdu, so both methods pass the buffer over the
			// APDU channel unchanged.
			ret = mCardReader.transmitApdu(reqBuf, rspBuf);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Do authentication
	 * @param keyType  - the key type
	 * @param blkNo    - the block number
	 * @param keyBuf   - the key buffer
	 * @return	0  - Authenticated successfully, <br>
	 * 			-1 - Error or device is not open <br>
	 * @see	PosMifareCardReader#read(int, int, PosByteArray)
	 * @see	PosMifareCardReader#write(int, byte[])
	 * @see #AUTH_KEY_TYPE_CLASSIC_A
	 * @see #AUTH_KEY_TYPE_CLASSIC_B
	 * @see #AUTH_KEY_TYPE_AES
	 * @see #AUTH_KEY_TYPE_TDES
	 */
	public int auth(int keyType, int blkNo, byte[] keyBuf) {
		// The serial number is forwarded as null.
		return auth(keyType, blkNo, keyBuf, null);
	}


	/**
	 * Do authentication with the card serial number
	 * @param keyType   - the key type
	 * @param blkNo     - the block number
	 * @param keyBuf    - the key buffer
	 * @param serialNum - the card serial number, can be null
	 * @return	0  - Authenticated successfully, <br>
	 * 			-1 - Error or device is not open <br>
	 */
	public int auth(int keyType, int blkNo, byte[] keyBuf, byte[] serialNum) {
		int ret = -1;

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (mDeviceOpened == false) {
			PosLog.e(TAG, "auth:: device is not opened!");
			return ret;
		}

		try {
			ret = mCardReader.auth(keyType, blkNo, keyBuf, serialNum);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}
	
	/**
	 * Read 16 bytes from specified block
	 * @param blkNo  - the block number
	 * @param rspBuf - the read data buffer,at least 16 bytes <br>
	 * @return	0  - Read successful, <br>
	 * 			-1 - Error or device is not open <br>
	 * @see	PosMifareCardReader#auth(int, int, byte[])
	 * @see	PosMifareCardReader#read(int, int, int, PosByteArray)
	 */
	public int read(int blkNo, PosByteArray rspBuf) {
		// Uses index 0 and a fixed 16 bytes, which is one block. rspBuf must hold at least 16
		// bytes.
		return read(0, blkNo, 16, rspBuf);
	}

	/**
	 * Read specified blocks
	 * @param blkNo  - specified block number
	 * @param nBytes - number of bytes to be read
	 * @param rspBuf - the read data buffer
	 * @return	0  - Read successful, <br>
	 * 			-1 - Error or device is not open <br>
	 */
	public int read(int blkNo, int nBytes, PosByteArray rspBuf) {
		// Uses index 0.
		return read(0, blkNo, nBytes, rspBuf);
	}

	/**
	 * Read specified block with specified index
	 * @param index  - the index
	 * @param blkNo  - specified block number
	 * @param nBytes - number of bytes to be read
	 * @param rspBuf - the read data buffer,the buffer size should be large enough
	 * @return	0  - Read successful, <br>
	 * 			-1 - Error or device is not open <br>
	 */
	public int read(int index, int blkNo, int nBytes, PosByteArray rspBuf) {
		int ret = -1;

		if (mCardReader == null){
			throw new NullPointerException("mCardReader is null!!");
		}
		
		if(mDeviceOpened == false) {
			PosLog.e(TAG, "read:: device is not opened!");
			return ret;
		}

		try {
			ret = mCardReader.read(index, blkNo, nBytes, rspBuf);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret; 
	}
	
	/**
	 * Write data to the specified block
	 * @param blkNo   - the block number to be written
	 * @param dataBuf - the data buffer
	 * @return	0  - Write successful, <br>
	 * 			-1 - Error or device is not open <br>
	 * @see	PosMifareCardReader#auth(int, int, byte[])
	 * @see	PosMifareCardReader#write(int, int, byte[])
	 */
	public int write(int blkNo, byte[] dataBuf) {
		// Uses index 0. dataBuf is forwarded as given, with no length check here.
		return write(0, blkNo, dataBuf);
	}

	/**
	 * Write specified block with specified index
	 * @param index  - the index
	 * @param blkNo  - the block number to be written
	 * @param dataBuf - the data buffer
	 * @return	0  - Write successful, <br>
	 * 			-1 - Error or device is not open <br>
	 */
	public int write(int index, int blkNo, byte[] dataBuf) {
		int ret = -1;

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}
		
		if(mDeviceOpened == false) {
			PosLog.e(TAG, "write:: device is not opened!");
			return ret;
		}

		try {
			ret = mCardReader.write(index, blkNo, dataBuf);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * @param opType  - operate type, @see PosMifareCardReader#OPERATE_BLK_TYPE_ADD
	 * @param srcBlkNo - source block number
	 * @param dstBlkNo - destination block number
	 * @param value   - the integer value, passed as little-endian bytes
	 * @return	0  - Operate successful, <br>
	 * 			-1 - Error or device is not open <br>
	 * @see #OPERATE_BLK_TYPE_ADD
	 * @see #OPERATE_BLK_TYPE_SUBSTRACT
	 * @see #OPERATE_BLK_TYPE_TRANSFER
	 */
	public int operate(int opType, int srcBlkNo, int dstBlkNo, int value) {
		// The value becomes bytes with the lowest-order byte first, per the method doc, and is
		// sent with index 0.
		return operate(opType, 0, srcBlkNo, dstBlkNo, PosUtils.intToBytesLe(value));
	}

	/**
	 * @param opType  - operate type, @see PosMifareCardReader#OPERATE_BLK_TYPE_ADD
	 * @param srcBlkNo - source block number
	 * @param dstBlkNo - destination block number
	 * @param dataBuf - the data buffer to be added or subtracted or restored
	 * @return	0  - Operate successful, <br>
	 * 			-1 - Error or device is not open <br>
	 * @see #OPERATE_BLK_TYPE_ADD
	 * @see #OPERATE_BLK_TYPE_SUBSTRACT
	 * @see #OPERATE_BLK_TYPE_TRANSFER
	 */
	public int operate(int opType, int srcBlkNo, int dstBlkNo, byte[] dataBuf) {
		// Uses index 0.
		return operate(opType, 0, srcBlkNo, dstBlkNo, dataBuf);
	}

	/**
	 * operate block, such as increment or decrement or restore
	 * @param opType  - operate typ, @see PosMifareCardReader#OPERATE_BLK_TYPE_ADD
	 * @param index - the index
	 * @param srcBlkNo - source block number
	 * @param dstBlkNo - destination block number
	 * @param dataBuf - the data buffer to be added or subtracted or restored
	 * @return	0  - Operate successful, <br>
	 * 			-1 - Error or device is not open <br>
	 * @see #OPERATE_BLK_TYPE_ADD
	 * @see #OPERATE_BLK_TYPE_SUBSTRACT
	 * @see #OPERATE_BLK_TYPE_TRANSFER
	 */
	public int operate(int opType, int index, int srcBlkNo, int dstBlkNo, byte[] dataBuf) {
		int ret = -1;

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (mDeviceOpened == false) {
			PosLog.e(TAG, "operate:: device is not opened!");
			return ret;
		}

		try {
			// opType is expected to be one of the OPERATE_BLK_TYPE codes ('+' is 43, '-' is 45,
			// '>' is 62). It is not checked here.
			ret = mCardReader.operate(opType, index, srcBlkNo, dstBlkNo, dataBuf);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Remove card with default mode and channel
	 * @return	0  - Remove card successful, <br>
	 * 			-1 - Error or device is not open <br>
	 */
	public int removeCard() {
		// -1 selects the default for both mode and channel.
		return removeCard(-1, -1);
	}

	/**
	 * Remove card with the specified mode
	 * @param detectMode  - card detect mode, -1 for default <br>
	 * @return	0  - Remove card successful, <br>
	 * 			-1 - Error or device is not open <br>
	 */
	public int removeCard(int detectMode) {
		// Channel -1 selects the default.
		return removeCard(detectMode, -1);
	}

	/**
	 * Remove card with the specified mode and channel
	 * @param detectMode  - card detect mode, -1 for default <br>
	 * @param channel - the channel, -1 for default <br>
	 * @return	0  - Remove card successful, <br/>
	 * 			-1 - Error or device is not open <br/>
	 */
	public int removeCard(int detectMode, int channel) {
		int ret = -1;

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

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
	 * Close mifare card reader
	 * @return	0  - Close successfully, <br>
	 * 			-1 - Error or device is not open<br>
	 * @see PosMifareCardReader#open()
	 * @see PosMifareCardReader#open(int)
	 */
	public int close() {
		int ret = -1;

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (mDeviceOpened == false) {
			PosLog.e(TAG, "close:: device is not opened!");
			return ret;
		}

		try {
			ret = mCardReader.close(mCb);
			// Only a return of 0 marks the device closed. On any other value, or a
			// RemoteException, it stays open, so operations keep working and close can be called
			// again.
			mDeviceOpened = (ret == 0) ? false : true;
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}	

	/**
	 * Detect mifare card in the cardreader with the specified detect mode
	 * @param detectMode  - detect mode, @see CARDREADER_DETECT_MODE_M @see CARDREADER_DETECT_MODE_N
	 * @return	0  - Detect card successful, <br>
	 * 			-1 - Error or device is not open <br>
	 * 
	 * @see PosMifareCardReader#CARDREADER_DETECT_MODE_M
	 * @see PosMifareCardReader#CARDREADER_DETECT_MODE_N
	 */
	public int detectEx(int detectMode) {
		return detectEx(Integer.toString(detectMode));
	}
	

	/**
	 * The string is passed to the service unchanged, with no check of its content.
	 */
	public int detectEx(String detectMode) {
		int ret = -1;

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (mDeviceOpened == false) {
			PosLog.e(TAG, "detectEx:: device is not opened!");
			return ret;
		}

		try {
			ret = mCardReader.detectEx(detectMode);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}	
	
	/**
	 * Set request card types
	 * @param cardType  - card type to be requested, @see CARD_TYPE_MIFARE_CLASSIC
	 * @return	0  - Set successful, <br>
	 * 			-1 - Error or device is not open <br>
	 * 
	 * @see PosMifareCardReader#CARD_TYPE_MIFARE_CLASSIC
	 * @see PosMifareCardReader#CARD_TYPE_MIFARE_ULTRALIGHT
	 * @see PosMifareCardReader#CARD_TYPE_MIFARE_DESFIRE
	 * @see PosMifareCardReader#CARD_TYPE_MIFARE_PLUS
	 * 
	 */
	public int setCardType(int cardType){
		int ret = -1;

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (mDeviceOpened == false) {
			PosLog.e(TAG, "setCardType:: device is not opened!");
			return ret;
		}

		try {
			ret = mCardReader.setCardType(cardType);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}
}

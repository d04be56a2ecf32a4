/*
 * Wraps the remote Felica reader interface behind a binder and gates each card operation on an
 * open flag kept in this object. open() hands the service this instance's Binder token and marks
 * the reader opened only on a 0 result. close() passes the same token and clears the flag only on
 * 0. Every other operation logs and returns -1 (or null) while not opened; otherwise it forwards
 * its arguments unchanged to the service and turns a RemoteException into the same -1 or null.
 * Parameters values are flattened by PosParameters before sending and unflattened from the
 * service's reply.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosParameters;

import java.util.List;

public class PosFelicaCardReader {
	private static final String TAG = "PosFelicaCardReader";
	
	/**
	 * Byte lengths of Felica request and response fields, for callers sizing arrays; the methods
	 * below pass arrays through without checking them against these sizes.
	 */
	public static final int FELICA_REQ_DATA_SIZE = 2;	//REQUEST CODE/data
	public static final int FELICA_SYS_CODE_SIZE = 2;	//REQUEST SYSTEM CODE
	public static final int FELICA_CNT_SIZE = 1;		//TIME SLOT
	
	public static final int FELICA_ID_SIZE = 8; 
	public static final int FELICA_PM_SIZE = 8; 
	public static final int FELICA_SFLAG_SIZE = 1;
	
	public static final int FELICA_CODE_SIZE = 1;
	public static final int FELICA_NODE_SIZE = 2;
	
	public static final int FELICA_BLKN_SIZE_S = 2;
	public static final int FELICA_BLKN_SIZE_L = 3;
	public static final int FELICA_BLOCK_SIZE = 16;
	
	/**
	 * Built with Stub.asInterface, which yields null for a null binder; in that case every public
	 * method throws NullPointerException before doing anything else.
	 */
	private IPosFelicaCardReaderImpl mCardReader;
	/**
	 * Tracked only in this object, not queried from the service, so it reflects only calls made
	 * through this instance.
	 */
	private boolean mDeviceOpened;
	/**
	 * The same token object is given to open and close, so the service can match the release to
	 * the grant from this client.
	 */
	private IBinder mCb;
	
	protected PosFelicaCardReader(IBinder felicaCardReaderImplBinder) {
		mCardReader = IPosFelicaCardReaderImpl.Stub.asInterface(felicaCardReaderImplBinder);
		mDeviceOpened = false;
		mCb = new Binder();
	}
	
	/**
	 * 取得RF-Felica联机权
	 * @return 0成功，其他失败
	 */
	public int open() {
		if(mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}
        // Stays -1 when the reader is already opened or the remote call throws, so a repeated open
        // reports failure rather than success.
        int ret = -1;
		if(mDeviceOpened) {
			PosLog.e(TAG, "open:: device is already opened!");
		} else {
			try {
				ret = mCardReader.open(mCb);
				// Any non-zero result leaves the flag false, so open can simply be called again.
				mDeviceOpened = (ret == 0) ? true : false;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * 设置Felica参数
	 * @param params
	 * @return 0: 成功    其他：失败
	 * @see Parameters
	 */
	public int setParameters(Parameters params) {
		if(mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}
        int ret = -1;
		if(!mDeviceOpened) {
			PosLog.e(TAG, "setParameters:: device is not opened!");
		} else {
			try {
				// A null params throws NullPointerException here, and the exception is not caught,
				// because only RemoteException is handled.
				ret = mCardReader.setParameters(params.flatten());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * 获取Felica参数
	 * @return 可能为null
	 * @see #setParameters(Parameters)
	 */
	public Parameters getParameters() {
		if(mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}
		Parameters result = null;
		if(!mDeviceOpened) {
			PosLog.e(TAG, "getParameters:: device is not opened!");
		} else {
			try {
				// The object is created before the call so the reply can be unflattened into it;
				// if the call throws, it is dropped below so the caller never receives a
				// half-filled Parameters.
				result = new Parameters();
				result.unflatten(mCardReader.getParameters());
			} catch (RemoteException e) {
				e.printStackTrace();
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * 检测Felica卡，timeSlot为0
	 * @see #detect(int)
	 */
	public int detect() {
		// Chains detect() to detect(0) to detect({0xFF, 0xFF}, 1, 0).
		return detect(0);
	}
	
	/**
	 * 检测Felica卡，系统代码为FFFF，请求代码为1
	 * @param timeSlot  时间槽
	 * @see #detect(byte[], int, int)
	 */
	public int detect(int timeSlot) {
		// A new two-byte array is built on each call, so the service never shares an array with
		// the caller.
		byte[] sysCode = {(byte)0xff, (byte)0xff};
		return detect(sysCode, 1, timeSlot);
	}
	
	/**
	 * Act_Felica in the field.
	 * 
	 * @param sysCode    系统代码
	 * @param reqCode    请求代码
	 * @param timeSlot   时间槽
	 * @return 返回0：成功，其他失败
	 */
	public int detect(byte[] sysCode, int reqCode, int timeSlot) {
		if(mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}
        int ret = -1;
		if(!mDeviceOpened) {
			PosLog.e(TAG, "detect:: device is not opened!");
		} else {
			try {
				// sysCode is forwarded as given, with no length check against
				// FELICA_SYS_CODE_SIZE.
				ret = mCardReader.detect(sysCode, reqCode, timeSlot);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * 获取设备信息
	 * @return 可能为null
	 * @see PosCardReaderInfo
	 */
	public PosCardReaderInfo getCardReaderInfo() {
		if(mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}
		PosCardReaderInfo result = null;
		if(!mDeviceOpened) {
			PosLog.e(TAG, "getCardReaderInfo:: device is not opened!");
		} else {
			try {
				// Returns whatever the service hands back, which may itself be null even when the
				// call succeeds.
				result = mCardReader.getCardReaderInfo();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Reques service.
	 * 
	 * @param idIndex      卡面编号    inData first
	 * @param areaCode     服务区域编号inData second
	 * @param outData      响应数据
	 * @return 返回0：成功，其他失败
	 */
	public int requestService(byte[] idIndex, List<byte[]> areaCode, PosByteArray outData) {
		if(mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}
        int ret = -1;
		if(!mDeviceOpened) {
			PosLog.e(TAG, "requestService:: device is not opened!");
		} else {
			try {
                // outData is filled by the service; its contents are meaningful only when ret is
                // 0.
                ret = mCardReader.requestService(idIndex, areaCode, outData);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * Read Block Without Encryp
	 * 
	 * @param idIndex      卡面编号   inData first
	 * @param areaCode     服务区域编号 inData second
	 * @param blocks       块编号    inData third
	 * @param data         返回数据内容   
	 * @return 返回0：成功，其他失败
	 */ 
	public int readNoSecure(byte[] idIndex, List<byte[]> areaCode, List<byte[]> blocks, PosByteArray data) {
		if(mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}
        int ret = -1;
		if(!mDeviceOpened) {
			PosLog.e(TAG, "readNoSecure:: device is not opened!");
		} else {
			try {
                // The three input lists go to the service in their given order, and data receives
                // the block contents read from the card.
                ret = mCardReader.readNoSecure(idIndex, areaCode, blocks, data);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 *  Write Block Without Encryp
	 * 
	 * @param idIndex      卡面编号      inData first
	 * @param areaCode     服务区域编号    inData second
	 * @param blocks       块编号       inData third
	 * @param data         数据内容        
	 * @param blockCnt     响应数据
	 * @return 返回0：成功，其他失败
	 */ 
	public int writeNoSecure(byte[] idIndex, List<byte[]> areaCode, List<byte[]> blocks,
			List<byte[]> data, PosByteArray blockCnt) {
		if(mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}
        int ret = -1;
		if(!mDeviceOpened) {
			PosLog.e(TAG, "writeNoSecure:: device is not opened!");
		} else {
			try {
                // blockCnt is the output argument; data holds the block contents to write and
                // pairs with blocks by position.
                ret = mCardReader.writeNoSecure(idIndex, areaCode, blocks, data, blockCnt);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * transmit cmd
	 * 
	 * @param inData  命令数据
	 * @param outData 响应数据
	 * @return 返回0：成功，其他失败
	 */
	public int transmitCmd(byte[] inData, PosByteArray outData) {
		if(mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}
        int ret = -1;
		if(!mDeviceOpened) {
			PosLog.e(TAG, "transmitCmd:: device is not opened!");
		} else {
			try {
                // inData goes to the service unchanged, so the caller builds the entire command.
                ret = mCardReader.transmitCmd(inData, outData);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * transmit raw cmd
	 * 
	 * @param inData  命令数据
	 * @param outData 响应数据
	 * @return 返回0：成功，其他失败
	 */
	public int transmitRawCmd(byte[] inData, PosByteArray outData) {
		if(mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}
        int ret = -1;
		if(!mDeviceOpened) {
			PosLog.e(TAG, "transmitRawCmd:: device is not opened!");
		} else {
			try {
                ret = mCardReader.transmitRawCmd(inData, outData);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	
	/**
	 * remove the card.
	 * 
	 * @return 返回0：成功，其他失败
	 */
	public int removeCard() {
		if(mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}
        int ret = -1;
		if(!mDeviceOpened) {
			PosLog.e(TAG, "removeCard:: device is not opened!");
		} else {
			try {
                // Like every operation except open, this runs only while the flag is set, even
                // though the flag does not say whether a card is present.
                ret = mCardReader.removeCard();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * 释放RF-Felica联机权
	 * @return 0成功，其他失败
	 */
	public int close() {
		if(mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}
        int ret = -1;
		if(!mDeviceOpened) {
			PosLog.e(TAG, "close:: device is not opened!");
		} else {
			try {
				// A non-zero result keeps the flag true, and so does a RemoteException, which
				// skips the next line. Either way the caller can retry close, and open keeps
				// refusing until a close returns 0.
				ret = mCardReader.close(mCb);
				mDeviceOpened = (ret != 0) ? true : false;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * Felica参数
	 */
	public static class Parameters extends PosParameters {
		/**
		 * These strings are the keys under which the values travel in the flattened form exchanged
		 * with the service.
		 */
		public static final String KEY_TYPE = "felica-type";
		public static final String KEY_READER_RATE = "felica-reader-rate";
		public static final String KEY_CARD_RATE = "felica-card-rate";
		public static final String KEY_FRAME_MODE = "felica-frame-mode";
		public static final String KEY_FRAME_WAIT_TIME = "felica-frame-wait-time";
		public static final String KEY_FRAME_GUARD_TIME = "felica-frame-guard-time";
		public static final String KEY_FRAME_SIZE = "felica-frame-size";
		public static final String KEY_CRC_ENABLE = "felica-crc-enable";
		
		public void setType(int type) {
			set(KEY_TYPE, type);
		}
		
		public int getType() {
			return getInt(KEY_TYPE);
		}
		
		public void setReaderRate(int rate) {
			set(KEY_READER_RATE, rate);
		}
		
		public int getReaderRate() {
			return getInt(KEY_READER_RATE);
		}
		
		public void setCardRate(int rate) {
			set(KEY_CARD_RATE, rate);
		}
		
		public int getCardRate() {
			return getInt(KEY_CARD_RATE);
		}
		
		public void setFrameMode(int frameMode) {
			set(KEY_FRAME_MODE, frameMode);
		}
		
		public int getFrameMode() {
			return getInt(KEY_FRAME_MODE);
		}
		
		public void setFrameWaitTime(int frameWaitTime) {
			set(KEY_FRAME_WAIT_TIME, frameWaitTime);
		}
		
		public int getFrameWaitTime() {
			return getInt(KEY_FRAME_WAIT_TIME);
		}
		
		public void setFrameGuardTime(int frameGuardTime) {
			set(KEY_FRAME_GUARD_TIME, frameGuardTime);
		}
		
		public int getFrameGuardTime() {
			return getInt(KEY_FRAME_GUARD_TIME);
		}
		
		public void setFrameSize(int frameSizeMax) {
			set(KEY_FRAME_SIZE, frameSizeMax);
		}
		
		public int getFrameSize() {
			return getInt(KEY_FRAME_SIZE);
		}
		
		public void setCrcEnable(boolean crcEnable) {
			set(KEY_CRC_ENABLE, crcEnable);
		}
		
		public boolean getCrcEnable() {
			return getBoolean(KEY_CRC_ENABLE);
		}
	}
}

package com.pos.sdk.cardreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.pos.sdk.PosConstants;
import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosUtils;

/**
 * 读卡器管理类
 * 获取所有的读卡器设备，包括：<br />
 * <ul>
 * <li>接触式IC卡</li>
 * <li>非接触式逻辑加密卡（Mifrae系卡，即S50/S70）</li>
 * <li>非接触式逻辑CPU卡（A卡CPU卡）</li>
 * <li>非接触式视圈卡（VICC）</li>
 * <li>身份证卡</li>
 * </ul>
 */
public class PosCardReaderManager {
	private static final String TAG = "PosCardReaderManager";
	private static final boolean DEBUG = PosConstants.DEBUG;

	/**
	 * 不支持任何模块
	 */
	public static final int CARDREADER_TYPE_UNKNOW = 0;
	
	/**
	 * 支持PSAM卡
	 */
	public static final int CARDREADER_TYPE_PSAM = (0x00000001);
	
	/**
	 * 支持接触式 IC 卡
	 */
	public static final int CARDREADER_TYPE_ICC = (0x00000002);
	
	/**
	 * 支持接触式记忆卡
	 */
	public static final int CARDREADER_TYPE_MEMORY = (0x00000004);
	
	/**
	 * 支持非接触式CPU卡
	 */
	public static final int CARDREADER_TYPE_PICC = (0x00000008);
	
	/**
	 * 支持非接触式逻辑加密卡 M1/M2/M3/S50/S70
	 */
	public static final int CARDREADER_TYPE_MIFARE = (0x00000010);
	
	/**
	 * 支持非接触式视圈卡
	 */
	public static final int CARDREADER_TYPE_VICC = (0x00000020);
	
	/**
	 * 支持二代身份证
	 */
	public static final int CARDREADER_TYPE_SID = (0x00000040);
	
	/**
	 * 支持磁条卡
	 */
	public static final int CARDREADER_TYPE_MAG = (0x00000080);
	
	/**
	 * 支持FELICA卡
	 */
	public static final int CARDREADER_TYPE_FELICA = (0x00000100);
	
	/**
	 * 设置卡电压时，50v
	 */
	public static final int CARDREADER_VOLTAGE_50V = 0;
	
	
	/**
	 * 设置卡电压时，18v
	 */
	public static final int CARDREADER_VOLTAGE_18V = 1;
	
	
	/**
	 * 设置卡电压时，33v
	 */
	public static final int CARDREADER_VOLTAGE_33V = 2;
	
	/**
	 * 设置卡波特率时，波特率为9600
	 */
	public static final int CARDREADER_BAUDRATE_9600 = 0x11;
	/**
	 * 设置卡波特率时，波特率为19200
	 */
	public static final int CARDREADER_BAUDRATE_19200 = 0x12;
	/**
	 * 设置卡波特率时，波特率为38400
	 */
	public static final int CARDREADER_BAUDRATE_38400 = 0x13;
	
	/**
	 * 电压的tag，电压为50v，18v，33v
	 */
	public static final int CARDREADER_TLV_TAG_VOLTAGE = 0x42;
	
	/**
	 * 波特率的tag，波特率为9600，19200，38400
	 */
	public static final int CARDREADER_TLV_TAG_BAUDRATE = 0x41;
	
	/**
	 * 设置apdu获取响应数据的方式，手动
	 */
	public static final int CARDREADER_APDU_GET_RSP_TYPE_MANUAL = 0;
	/**
	 * 设置apdu获取响应数据的方式，自动
	 */
	public static final int CARDREADER_APDU_GET_RSP_TYPE_AUTO = 1;
	/**
	 * 设置apdu获取响应数据的方式，由SDK手动获取
	 */
	public static final int CARDREADER_APDU_GET_RSP_TYPE_MANUAL_BY_SDK = 2;
	/**
	 * picc 卡类型，A
	 */
	public static final int CARDREADER_PICC_CARD_TYPE_A = 1;
	
	/**
	 * picc 卡类型，B
	 */
	public static final int CARDREADER_PICC_CARD_TYPE_B = 2;
	
	/**
	 * picc 卡类型，Felica
	 */
	public static final int CARDREADER_PICC_CARD_TYPE_FELICA = 3;
	
	/**
	 * picc 卡类型，Mifare
	 */
	public static final int CARDREADER_PICC_CARD_TYPE_MIFARE = 4;
	
	/**
	 * picc 标准帧
	 */
	public static final int CARDREADER_PICC_FRAME_MODE_SHORT = 7;
	
	/**
	 * picc 扩展帧
	 */
	public static final int CARDREADER_PICC_FRAME_MODE_NORMAL = 9;
	
	/**
	 * picc presence检测模式,stop mode
	 */
	public static final int CARDREADER_PICC_REMOVE_MODE_STOP = 0x53;
	
	/**
	 * picc presence检测模式,remove mode
	 */
	public static final int CARDREADER_PICC_REMOVE_MODE_REMOVE = 0x52;
	
	/**
	 * picc presence检测模式,halt mode
	 */
	public static final int CARDREADER_PICC_REMOVE_MODE_HALT = 0x48;
	
	/**
	 * picc presence检测模式,emv mode
	 */
	public static final int CARDREADER_PICC_REMOVE_MODE_EMV = 0x45;
	
	/**
	 * 106kbit
	 */
	public static final int CARDREADER_PICC_RATE_106K = 106000;
	
	/**
	 * 212kbit
	 */
	public static final int CARDREADER_PICC_RATE_212K = 212000;
	
	/**
	 * 424kbit
	 */
	public static final int CARDREADER_PICC_RATE_424K = 424000;
	
	/**
	 * 848kbit
	 */
	public static final int CARDREADER_PICC_RATE_848K = 848000;
	
	/**
	 * There is one instance per process. It stays registered for the reconnect broadcast through
	 * the application Context of the first caller's Context.
	 */
	private static PosCardReaderManager mInstance;
	
	/**
	 * Each field is null when it has not been fetched yet, was unavailable on the last try, or was
	 * cleared by a reconnect.
	 */
	private PosPsamCardReader mPsamCardReader;
	private PosIccCardReader mIccCardReader;
	private PosMemoryCardReader mMemoryCardReader;
	private PosPiccCardReader mPiccCardReader;
	private PosMifareCardReader mMifareCardReader;
	private PosViccCardReader mViccCardReader;
	private PosSidCardReader mSidCardReader;
	private PosMagCardReader mMagCardReader;
	private PosFelicaCardReader mFelicaCardReader;
	
	private PosCardReaderManager(Context context) {
		resetCardReader();
		// When the service announces a reconnect, every cached reader is dropped, so the next
		// getter fetches a fresh binder instead of reusing one tied to the old service.
		context.getApplicationContext().registerReceiver(mReceiver, new IntentFilter("com.pos.action.RECONNECT_POS_SERVICE"));
		PosUtils.checkVersion(TAG);
	}
	
	/**
	 * The application Context of the Context from the first call is the one the receiver is
	 * registered with; Contexts passed on later calls are ignored. Class-level synchronization
	 * keeps two threads from building two instances and registering two receivers.
	 */
	public synchronized static PosCardReaderManager getDefault(Context context) {
		if( mInstance == null ) {
			mInstance = new PosCardReaderManager(context);
		}
		return mInstance;
	}
	
	/**
	 * 获得读卡器设备支持的模块
	 * @return 用位表示读卡器设备支持的模块，见 CARDREADER_TYPE_* 常量
	 */
	public int getSupportTypes() {
		// Stays 0, the same as CARDREADER_TYPE_UNKNOW, when the service is not registered or the
		// remote call fails, so a failure reads as no supported modules. Each module is one bit:
		// 0x8A means ICC (0x02), PICC (0x08) and magnetic stripe (0x80).
		int supportTypes = 0;
		try {
			IPosCardReaderService service = getService();
			if (service != null) {
				supportTypes = service.getSupportTypes();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return supportTypes;
	}
	
	
	/**
	 * 获取PsamCardReader
	 * @return 可能为null
	 * @see #CARDREADER_TYPE_PSAM
	 */
	public synchronized PosPsamCardReader getPsamCardReader() {
		// The binder is fetched once per type and then cached. A null result is not cached, so a
		// later call asks the service again.
		if(mPsamCardReader == null) {
			IBinder cardReaderBinder = getCardReaderByType(CARDREADER_TYPE_PSAM);
			if(cardReaderBinder != null) {
				mPsamCardReader = new PosPsamCardReader(cardReaderBinder);
			} else {
				PosLog.e(TAG, "getPsamCardReader failed!");
			}
		}
		return mPsamCardReader;
	}
	
	/**
	 * 获取接触式IcCardReader
	 * @return 可能为null
	 * @see #CARDREADER_TYPE_ICC
	 */
	public synchronized PosIccCardReader getIccCardReader() {
		if(mIccCardReader == null) {
			IBinder cardReaderBinder = getCardReaderByType(CARDREADER_TYPE_ICC);
			if(cardReaderBinder != null) {
				mIccCardReader = new PosIccCardReader(cardReaderBinder);
			} else {
				PosLog.e(TAG, "getIccCardReader failed!");
			}
		}
		return mIccCardReader;
	}
	
	/**
	 * 获取接触式 MemoryCardReader
	 * @return 可能为null
	 * @see #CARDREADER_TYPE_MEMORY
	 */
	public synchronized PosMemoryCardReader getMemoryCardReader() {
		if(mMemoryCardReader == null) {
			IBinder cardReaderBinder = getCardReaderByType(CARDREADER_TYPE_MEMORY);
			if(cardReaderBinder != null) {
				mMemoryCardReader = new PosMemoryCardReader(cardReaderBinder);
			} else {
				PosLog.e(TAG, "getMemoryCardReader failed!");
			}
		}
		return mMemoryCardReader;
	}
	
	/**
	 * 获取非接触式 PICC CpuCardReader
	 * @return 可能为null
	 * @see #CARDREADER_TYPE_PICC
	 */
	public synchronized PosPiccCardReader getPiccCardReader() {
		if(mPiccCardReader == null) {
			IBinder cardReaderBinder = getCardReaderByType(CARDREADER_TYPE_PICC);
			if(cardReaderBinder != null) {
				mPiccCardReader = new PosPiccCardReader(cardReaderBinder);
			} else {
				PosLog.e(TAG, "getPiccCardReader failed!");
			}
		}
		return mPiccCardReader;
	}
	
	/**
	 * 获取非接触式 Mifare CardReader
	 * @return 可能为null
	 * @see #CARDREADER_TYPE_MIFARE
	 */
	public synchronized PosMifareCardReader getMifareCardReader() {
		if(mMifareCardReader == null) {
			IBinder cardReaderBinder = getCardReaderByType(CARDREADER_TYPE_MIFARE);
			if(cardReaderBinder != null) {
				mMifareCardReader = new PosMifareCardReader(cardReaderBinder);
			} else {
				PosLog.e(TAG, "getMifareCardReader failed!");
			}
		}
		return mMifareCardReader;
	}
	
	/**
	 * 获取非接触式 VICC CardReader
	 * @return 可能为null
	 * @see #CARDREADER_TYPE_VICC
	 */
	public synchronized PosViccCardReader getViccCardReader() {
		if(mViccCardReader == null) {
			IBinder cardReaderBinder = getCardReaderByType(CARDREADER_TYPE_VICC);
			if(cardReaderBinder != null) {
				mViccCardReader = new PosViccCardReader(cardReaderBinder);
			} else {
				PosLog.e(TAG, "getViccCardReader failed!");
			}
		}
		return mViccCardReader;
	}
	
	/**
	 * 获取身份证CardReader
	 * @return 可能为null
	 * @see #CARDREADER_TYPE_SID
	 */
	public synchronized PosSidCardReader getSidCardReader() {
		if( mSidCardReader == null ) {
			IBinder cardReaderBinder = getCardReaderByType(CARDREADER_TYPE_SID);
			if(cardReaderBinder != null) {
				mSidCardReader = new PosSidCardReader(cardReaderBinder);
			} else {
				PosLog.e(TAG, "getSidCardReader failed!");
			}
		}
		
		return mSidCardReader;
	}
	
	/**
	 * 获取磁条卡CardReader
	 * @return 可能为null
	 * @see #CARDREADER_TYPE_MAG
	 */
	public synchronized PosMagCardReader getMagCardReader() {
		if( mMagCardReader == null ) {
			IBinder cardReaderBinder = getCardReaderByType(CARDREADER_TYPE_MAG);
			if(cardReaderBinder != null) {
				mMagCardReader = new PosMagCardReader(cardReaderBinder);
			} else {
				PosLog.e(TAG, "getMagCardReader failed!");
			}
		}
		
		return mMagCardReader;
	}
	
	/**
	 * 获取Felica卡CardReader
	 * @return 可能为null
	 * @see #CARDREADER_TYPE_FELICA
	 */
	public synchronized PosFelicaCardReader getFelicaCardReader() {
		if( mFelicaCardReader == null ) {
			IBinder cardReaderBinder = getCardReaderByType(CARDREADER_TYPE_FELICA);
			if(cardReaderBinder != null) {
				mFelicaCardReader = new PosFelicaCardReader(cardReaderBinder);
			} else {
				PosLog.e(TAG, "getFelicaCardReader failed!");
			}
		}
		
		return mFelicaCardReader;
	}
	
	/**
	 * The service is looked up by name on every call rather than cached, so calls reach a
	 * restarted service without a reset.
	 */
	private IPosCardReaderService getService() {
		return IPosCardReaderService.Stub.asInterface(ServiceManager.getService("com.pos.service.cardreader"));
	}

	
	/**
	 * Returns null when the service is not registered, when the remote call fails and when the
	 * service has no reader of this type. The getters treat each case as unavailable and log it.
	 */
	private IBinder getCardReaderByType(int cardReaderType) {
		IBinder cardReaderBinder = null;
		try {
			IPosCardReaderService service = getService();
			if (service != null) {
				cardReaderBinder = service.getCardReaderByType(cardReaderType);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return cardReaderBinder;
	}
	
	/**
	 * Only the reconnect action resets anything. Readers handed out before a reset keep their old
	 * binder and open state, so callers should fetch them again afterwards.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if(DEBUG) PosLog.d(TAG, "onReceive:: action= " + action);
    		if(action.equals("com.pos.action.RECONNECT_POS_SERVICE")) {
    			resetCardReader();
    		}
        }
	};
	
	/**
	 * Every cached reader field must be cleared here. A new reader type needs its own line here,
	 * or it would survive a reconnect with a stale binder.
	 */
	private synchronized void resetCardReader() {
		mPsamCardReader = null;
		mIccCardReader = null;
		mMemoryCardReader = null;
		mPiccCardReader = null;
		mMifareCardReader = null;
		mViccCardReader = null;
		mSidCardReader = null;
		mMagCardReader = null;
		mFelicaCardReader = null;
	}
	
}

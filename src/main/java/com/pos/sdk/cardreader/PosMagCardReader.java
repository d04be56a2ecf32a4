/*
 * Client-side wrapper that forwards magnetic stripe reader calls to a remote service obtained from
 * a binder. Open chooses plain or encrypted output. The no-argument form passes the plain type
 * with -1 for both security parameters, and the two-argument form passes the encrypt type with the
 * caller's values. A flag, set only when the service's open returns 0 and cleared only when close
 * returns 0, gates detect, getCardReaderInfo and getTraceData. While it is unset, those calls log
 * and return -1 or null without contacting the service.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;

public class PosMagCardReader {


    /**
     * Values passed as dataType to open; open(int,int,int) forwards any int without checking it
     * against these.
     */
    public static final int CARDREADER_DATA_TYPE_PLAIN =  1;
    public static final int CARDREADER_DATA_TYPE_ENCRYPT =  2;
    /**
     * Track index values for getTraceData, which forwards the index to the service without a range
     * check.
     */
    public static final int CARDREADER_TRACE_INDEX_0 = 0;
    public static final int CARDREADER_TRACE_INDEX_1 = 1;
    public static final int CARDREADER_TRACE_INDEX_2 = 2;
    public static final int CARDREADER_TRACE_INDEX_3 = 3;


    private static final String TAG = "PosMagCardReader";
    private IPosMagCardReaderImpl mCardReader;
    private boolean mDeviceOpened;
    /**
     * Per-instance Binder object passed to the service with both open and close.
     */
    private IBinder mCb;

    protected PosMagCardReader(IBinder binder) {
        mCardReader = IPosMagCardReaderImpl.Stub.asInterface(binder);
        mDeviceOpened = false;
        mCb = new Binder();
    }

    /**
     * 打开磁条卡读卡器,使用场景和{@link #close()}是成对的
     * <P>
     * eg:</p><pre class="prettyprint">
     * PosMagCardReader cardReader = PosPal.getPosDev().createMagCardReader(mContext);
     * cardReader.open(CARDREADER_DATA_TYPE_PLAIN, -1, -1);
     * // commit car
     * // get data
     * cardReader.close();
     * </pre>
     * @return 成功返回0，失败返回-1。
     * @see #close()
     */
    public int open() {
        return open(CARDREADER_DATA_TYPE_PLAIN, -1, -1);
    }


    /**
     * 解码类型为密文，获取密文磁条数据
     * <P>
     * eg:</p><pre class="prettyprint">
     * PosMagCardReader cardReader = PosPal.getPosDev().createMagCardReader(mContext);
     * cardReader.open(CARDREADER_DATA_TYPE_ENCRYPT, 0, 0);
     * // commit car
     * // get data
     * cardReader.close();
     * </pre>
     *
     * @param ttkidx 安全相关参数,解密编号
     * @param mode 安全相关参数,解密算法
     * @return   成功返回0，失败返回-1。
     * @see #close()
     */
    public int open(int ttkidx, int mode) {
        return open(CARDREADER_DATA_TYPE_ENCRYPT, ttkidx, mode);
    }

    /**
     * 打开磁条卡读卡器，并设置解码类型。
     * <P>
     * eg:</p><pre class="prettyprint">
     * PosMagCardReader cardReader = PosPal.getPosDev().createMagCardReader(mContext);
     * --CASE1:   cardReader.open(CARDREADER_DATA_TYPE_PLAIN, -1, -1);
     * --CASE2:   cardReader.open(CARDREADER_DATA_TYPE_ENCRYPT, 0, 0);
     * // commit car
     * // get data
     * cardReader.close();
     * </pre>
     *
     * @param dataType    明文OR密文,取值参见{@link #CARDREADER_DATA_TYPE_PLAIN},{@link #CARDREADER_DATA_TYPE_ENCRYPT}
     * @param ttkidx 安全相关参数,解密编号
     * @param mode 安全相关参数,解密算法
     * @return 成功返回0，失败返回-1。
     */
    public int open(int dataType, int ttkidx, int mode) {
        int ret = -1;
        if(mCardReader == null){
            throw new NullPointerException("mCardReader is null!!");
        }
        // Reopening without first calling close is refused locally with -1.
        if(mDeviceOpened == true){
            PosLog.e(TAG, "open:: device is already opened!");
            return ret;
        }
        try {
            // Only a result of 0 marks the reader open; on RemoteException, ret stays -1 and the
            // flag stays false.
            ret = mCardReader.open(dataType, ttkidx, mode, mCb);
            if(ret == 0)
                mDeviceOpened =  true;
            else
                mDeviceOpened = false;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * 检测是否已刷卡
     * @return 成功且已刷卡返回1，成功但未刷卡返回0，错误返回<0
     */

     public int detect() {
         int ret = -1;
        if(mCardReader == null){
            throw new NullPointerException("mCardReader is null!!");
        }
        // A closed reader returns -1, the same value as a failure, so 0 (no swipe) is reported
        // only after a successful open.
        if(mDeviceOpened == false){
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
     * 获取「磁条卡模块」状态信息
     * @return 模块状态信息
     * @see PosCardReaderInfo#getCardEvent()
     */

     public PosCardReaderInfo getCardReaderInfo() {
         // Null covers both a closed reader and a failed remote call.
         PosCardReaderInfo ret = null;
        {
            if(mCardReader == null){
                throw new NullPointerException("mCardReader is null!!");
            }
            if(mDeviceOpened == false){
                PosLog.e(TAG, "getCardReaderInfo:: device is not opened!");
                return ret;
            }
            try {
                ret = mCardReader.getCardReaderInfo();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return ret;
        }
    }


    /**
     * 获取磁条卡读取的数据
     * @param traceIndex 卡磁道索引值, 此值的取值参见{@linkplain #CARDREADER_TRACE_INDEX_0}。
     * @return  磁条卡数据
     *
     */

     public byte[] getTraceData(int traceIndex) {
         // Null is returned when the reader is not open or when the remote call throws; otherwise
         // the result is whatever array the service returns.
         byte[] ret = null;
        if(mCardReader == null){
            throw new NullPointerException("mCardReader is null!!");
        }
        if(mDeviceOpened == false){
            PosLog.e(TAG, "getTraceData:: device is not opened!");
            return ret;
        }
        try {
            ret = mCardReader.getTraceData(traceIndex);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * 关闭磁条卡读卡器，和{@link #open()}方法成对使用
     * @return 成功返回0，失败返回-1。
     * @see #open()
     */
    public int close() {
        int ret = -1;
        if(mCardReader == null){
            throw new NullPointerException("mCardReader is null!!");
        }
        if(mDeviceOpened == false){
            PosLog.e(TAG, "close:: device is not opened!");
            return ret;
        }

        try {
            ret = mCardReader.close(mCb);
            // A nonzero close result keeps the flag true, so close can be called again and reads
            // stay allowed.
            if(ret == 0)
                mDeviceOpened =  false;
            else
                mDeviceOpened = true;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }
}

/*
 * Client-side wrapper that forwards IC card reader operations to a remote service obtained from a
 * binder. A single flag gates every other call. It is set only when the service's open returns 0
 * and cleared only when its close returns 0. Until open succeeds, the detect, reset, info, APDU
 * and parameter calls log an error and return -1, null or nothing without contacting the service.
 * The baud rate and voltage variants first validate their argument against three accepted
 * constants. They then build a buffer of one zero byte followed by TLV entries and pass it to
 * open(byte[]) or setParameters(byte[]). Remote failures are printed and come back as the initial
 * -1 or null result.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosTlv;

public class PosIccCardReader
{

    private static final String TAG = "PosIccCardReader";
    /**
     * Proxy built from the binder, which is null only when the constructor got a null binder;
     * every method that gets as far as the service call throws NullPointerException in that case,
     * before checking the open state.
     */
    private IPosIccCardReaderImpl mCardReader;
    /**
     * Tracks only results this object has seen: true after open returns 0, false after close
     * returns 0; a RemoteException leaves it unchanged.
     */
    private boolean mDeviceOpened;
    /**
     * Per-instance Binder object passed with both open and close, so the service receives the same
     * object for the pair of calls made through this instance.
     */
    private IBinder mCb;


    protected PosIccCardReader(IBinder binder)
    {
        // Stub.asInterface returns null for a null binder, which is the case the null checks in
        // each method guard against.
        mCardReader = IPosIccCardReaderImpl.Stub.asInterface(binder);
        mDeviceOpened = false;
        mCb = new Binder();
    }

    /**
     * 以默认参数打开IC卡读卡器
     * @return
     * @see #close()
     */
    public int open() {
        // Sends only the leading zero byte with no TLV entries, so neither a baud rate nor a
        // voltage is specified.
        return this.open(new byte[]{0});
    }


    /**
     * 打开IC卡读卡器并设置波特率
     * @param baudrate 波特率值
     * @return
     */
    public int open(int baudrate) {
        int ret = -1;
        // An unsupported baud rate is logged and the method returns -1 without trying to open.
        if(!IS_VALID_ICCARDREADER_BAUDRATE(baudrate)){
            PosLog.e(TAG, "open:: invalid parameters: baudrate= " + baudrate);
        }
        else {
            // Masking with 0xff keeps only the low 8 bits, so the value must fit in one byte; the
            // check above admits only the three baud rate constants.
            byte[] tlv_baudrate = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_BAUDRATE, (byte)(baudrate&0xff));
            // The buffer holds one zero byte followed by the TLV entry, the same layout that
            // open(byte[]) documents, so the entry is copied in at offset 1.
            byte[] buf = new byte[1+tlv_baudrate.length];
            buf[0] = 0;
            System.arraycopy(tlv_baudrate, 0, buf, 1, tlv_baudrate.length);
            ret = this.open(buf);
        }

        return ret;
    }


    /**
     * 打开IC卡读卡器，配置IC卡驱动电压和波特率
     * @param baudrate  波特率值
     * @param voltage 配置驱动电压(5V或3.3V)，取值请参考{@link PosIccCardReaderConstant}中常量值
     * @return
     */
    public int open(int baudrate, int voltage) {
        int ret = -1;
        // Both values must pass; a single invalid argument fails the whole call with -1, and the
        // service is never called.
        if(!IS_VALID_ICCARDREADER_BAUDRATE(baudrate) || !IS_VALID_ICCARDREADER_POWERVOL(voltage)){
            PosLog.e(TAG, "open:: invalid parameters: baudrate= " + baudrate + ", voltage= " + voltage);
        }
        else {
            byte[] tlv_baudrate = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_BAUDRATE, (byte)(baudrate&0xff));
            byte[] tlv_voltage = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_VOLTAGE, (byte)(voltage&0xff));
            byte[] buf = new byte[1+tlv_baudrate.length+tlv_voltage.length];
            buf[0] = 0;
            System.arraycopy(tlv_baudrate, 0, buf, 1, tlv_baudrate.length);
            // The voltage entry is placed directly after the baud rate entry, at offset 1 plus the
            // length of the first entry.
            System.arraycopy(tlv_voltage, 0, buf, 1+tlv_baudrate.length, tlv_voltage.length);
            ret = this.open(buf);
        }

        return ret;
    }


    /**
     * 打开IC卡读卡器并设置IC卡驱动电压
     * @param voltage 配置驱动电压(5V或3.3V)，取值请参考{@link PosIccCardReaderConstant}中常量值
     * @return 成功返回0; 失败返回-1
     */
    public int openWithPowerVol(int voltage) {
        int ret = -1;
        if(!IS_VALID_ICCARDREADER_POWERVOL(voltage)){
            PosLog.e(TAG, "openWithPowerVol:: invalid parameters: voltage= " + voltage);
        }
        else {
            // Same layout as open(int), but carrying only the voltage entry, so no baud rate is
            // specified.
            byte[] tlv_powervol = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_VOLTAGE, (byte)(voltage&0xff));
            byte[] buf = new byte[1+tlv_powervol.length];
            buf[0] = 0;
            System.arraycopy(tlv_powervol, 0, buf, 1, tlv_powervol.length);
            ret = this.open(buf);
        }
        return ret;
    }

    /**
     * 打开IC卡读卡器，其原型为{@link #open(int)}
     * @param paramBuf 参数格式为TAG值+长度+数据，具体请参考{@link PosIccCardReaderConstant}常量值。
     *           举例：
     *            byte[] tlv_baudrate = PosTlv.constructTlvObject(TAG_ICCARDREADER_BAUDRATE, 0x11);
     *            byte[] tlv_voltage = PosTlv.constructTlvObject(TAG_ICCARDREADER_POWERVOL, 0x01);
     *            byte[] paramBuf = new byte[1+tlv_baudrate.length+tlv_voltage.length];
     *            paramBuf[0] = 0;
     *           System.arraycopy(tlv_baudrate, 0, paramBuf, 1, tlv_baudrate.length);
     *           System.arraycopy(tlv_voltage, 0, paramBuf, 1+tlv_baudrate.length, tlv_voltage.length);
     * @return 成功返回0, 失败返回-1.
     */
    public int open(byte [] paramBuf) {
        int ret = -1;
        if(mCardReader == null){
            throw new NullPointerException("mCardReader is null!!");
        }
        // A second open on an instance that is already open is refused locally with -1 rather than
        // passed to the service; call close first.
        if(mDeviceOpened == true){
            PosLog.e(TAG, "open:: device is already opened!");
            return ret;
        }
        try {
            // Only a result of 0 marks the reader open; any other return value, including a
            // positive one, leaves it closed.
            ret = mCardReader.open(paramBuf, mCb);
            if(ret == 0)
                mDeviceOpened =  true;
            else
                mDeviceOpened = false;
        } catch (RemoteException e) {
            // On RemoteException, ret keeps its initial -1 and the flag stays false, its value on
            // entry here.
            e.printStackTrace();
        }
        return ret;

    }


    /**
     * 检测IC卡是否插入IC卡模块
     * @return 成功且插卡返回1, 成功但未插卡返回0, 失败返回<0.
     */

     public int detect() {
         int ret = -1;
        if(mCardReader == null){
            throw new NullPointerException("mCardReader is null!!");
        }
        // A reader that is not open is reported with the same -1 as a service failure, so the
        // return value alone cannot tell the two apart.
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
     *
     * Call this before transmit the first apdu command.
     * IC卡复位，比如上电初始化动作。
     * @return 成功返回0; 失败返回<0
     */

    public int reset() {
        int ret = -1;
        if(mCardReader == null){
            throw new NullPointerException("mCardReader is null!!");
        }
        if(mDeviceOpened == false){
            PosLog.e(TAG, "reset:: device is not opened!");
            return ret;
        }

        try {
            // Needs a prior successful open; the result is the service's value, or -1 if the
            // remote call throws.
            ret = mCardReader.reset();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * 获取「IC卡读卡器」信息。比如IC卡信息(ATR),IC卡模块的状态。
     * @return 模块信息
     * @see PosCardReaderInfo
     */

    public PosCardReaderInfo getCardReaderInfo() {
        // Null is returned both when the reader is not open and when the remote call fails.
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
     * 设置APDU传输的超时时间
     * @param timeout 超时时间
     */


     public void setTransmitApduTimeout(long timeout) {
        if(mCardReader == null){
            throw new NullPointerException("mCardReader is null!!");
        }
        // Because the method is void, a closed reader or a remote failure shows up only in the log
        // or stack trace; the caller gets no signal.
        if(mDeviceOpened == false){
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
      * 设置APDU传输时获取响应的方式
      * @param type 响应获取类型
      */
     public void setTransmitApduGetRspType(int type) {
        if(mCardReader == null){
            throw new NullPointerException("mCardReader is null!!");
        }
        // As with the timeout setter, failures here are visible only in the log or stack trace.
        if(mDeviceOpened == false){
            PosLog.e(TAG, "setTransmitApduGetRspType:: device is not opened!");
            return;
        }

        try {
            // The type value is forwarded to the service without any local validation.
            mCardReader.setTransmitApduGetRspType(type);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
     }


    /**
     * 以APDU格式向IC卡发送命令并允许IC卡响应。
     * @param inBuf 发向「IC卡」的APDU命令
     * @param outOprData IC卡的APDU响应(除去SW1||SW2而外)
     * @param outStatus 2字节格式信息。代表APDU响应的Status。
     * <P> 格式：outStatus[0]=SW1可用，outStatus[1]=SW2可用。</p>
     *
     * @return 成功返回0; 失败返回<0. 比如-5是IC LRC check失败。
     */

    public int transmitApdu(byte[] inBuf, PosByteArray outOprData,
            PosByteArray outStatus) {
        int ret = -1;
        if(mCardReader == null){
            throw new NullPointerException("mCardReader is null!!");
        }
        if(mDeviceOpened == false){
            PosLog.e(TAG, "transmitApdu:: device is not opened!");
            return ret;
        }

        try {
            // The two PosByteArray arguments are handed to the service as given; when the reader
            // is not open the service is not called, and this method leaves them untouched.
            ret = mCardReader.transmitApdu(inBuf, outOprData, outStatus);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 关闭IC卡读卡器，和{@link #open()}方法成对使用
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
            // Uses the same mCb that was given to open; a nonzero result keeps the flag true, so
            // close can be retried and the other methods stay usable.
            ret = mCardReader.close(mCb);
            if(ret == 0)
                mDeviceOpened =  false;
            else
                mDeviceOpened = true;
        } catch (RemoteException e) {
            // A RemoteException leaves the reader marked open.
            e.printStackTrace();
        }
        return ret;
    }




    /**
     * 设置读卡器的波特率
     * @param baudrate  波特率值
     * @return 成功返回0；失败返回-1.
     */

    public int setBaudrate(int baudrate) {
        int ret = -1;
        // The argument is checked before the open state, so an invalid baud rate fails with -1
        // even on a closed reader, while a valid one on a closed reader fails inside
        // setParameters.
        if(!IS_VALID_ICCARDREADER_BAUDRATE(baudrate)){
            PosLog.e(TAG, "setBaudrate:: invalid parameters: voltage= " + baudrate);
        }
        else {
            byte[] tlv_baudrate = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_BAUDRATE, (byte)(baudrate&0xff));
            byte[] buf = new byte[1+tlv_baudrate.length];
            buf[0] = 0;
            System.arraycopy(tlv_baudrate, 0, buf, 1, tlv_baudrate.length);
            // Goes through setParameters rather than open, so the reader must already be open for
            // the change to reach the service.
            ret = this.setParameters(buf);
        }

        return ret;
    }



    /**
     * 配置读卡器IC卡驱动电压信息
     * <P>注意</p>
     * <p> 配置了IC卡驱动电压之后，需要重新复位IC卡才能生效</p>
     * @param voltage 配置驱动电压(5V或3.3V)，取值请参考{@link PosIccCardReaderConstant}中常量值
     * @return 成功返回0，失败返回负值。
     */

     public int setPowerVol(int voltage) {
         int ret = -1;
         if(!IS_VALID_ICCARDREADER_POWERVOL(voltage)){
             PosLog.e(TAG, "setPowerVol:: invalid parameters: voltage= " + voltage);
         }
         else {
             byte[] tlv_powervol = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_VOLTAGE, (byte)(voltage&0xff));
             byte[] buf = new byte[1+tlv_powervol.length];
             buf[0] = 0;
             System.arraycopy(tlv_powervol, 0, buf, 1, tlv_powervol.length);
             // Needs an open reader, because setParameters refuses otherwise.
             ret = this.setParameters(buf);
         }

         return ret;
     }


    /**
     * 配置IC卡读卡器的一些设备运行参数。其原型为{@link #setBaudrate(int)}和{@link #setPowerVol(int)}
     * @param paramBytes 设备参数数组。格式为TAG值+长度+数据，具体请参考{@linkplain PosIccCardReaderConstant}常量值。
     * <P>举例：</p>
     *                     byte[] tlv_baudrate = PosTlv.constructTlvObject(TAG_ICCARDREADER_BAUDRATE, 0x11);
     *                     byte[] tlv_voltage = PosTlv.constructTlvObject(TAG_ICCARDREADER_POWERVOL, 0x01);
     *                     byte[] paramBuf = new byte[1+tlv_baudrate.length+tlv_voltage.length];
     *                     paramBuf[0] = 0;
     *                     System.arraycopy(tlv_baudrate, 0, paramBuf, 1, tlv_baudrate.length);
     *                     System.arraycopy(tlv_voltage, 0, paramBuf, 1+tlv_baudrate.length, tlv_voltage.length);
     * @return
     * @see #setBaudrate(int baudrate);
     * @see #setPowerVol(int voltage);
     */

     public int setParameters(byte[] paramBytes) {
         int ret = -1;
         if(mCardReader == null){
             throw new NullPointerException("mCardReader is null!!");
         }
         if(mDeviceOpened == false){
             PosLog.e(TAG, "setParameters:: device is not opened!");
             return ret;
         }

         try {
             // paramBytes is forwarded without checks; setBaudrate and setPowerVol build it as a
             // leading zero byte followed by TLV entries.
             ret = mCardReader.setParameters(paramBytes);
         } catch (RemoteException e) {
             e.printStackTrace();
         }
         return ret;
     }

        /**
         * 判断波特率信息是否合法
         * @param baudrate 波特率value
         * @return true==合法; false==非法
         */
        private static boolean IS_VALID_ICCARDREADER_BAUDRATE (int baudrate) {

            // Accepts exactly the three baud rate constants listed; any other value, including 0
            // or a negative number, gives false.
            boolean bRet = false;
            // 合法波特率取值为0x11~0x13
            switch (baudrate)
            {
                case PosCardReaderManager.CARDREADER_BAUDRATE_9600 :
                case PosCardReaderManager.CARDREADER_BAUDRATE_19200 :
                case PosCardReaderManager.CARDREADER_BAUDRATE_38400 :
                    bRet = true;
                    break;
                default:
                    break;
            }

            return bRet;
        }


        /**
         * 判断IC卡驱动电压配置信息是否合法
         * @param voltage 驱动电压分类值。5v or 3.3v...
         * @return true == 合法; false == 非法
         */
        private static boolean IS_VALID_ICCARDREADER_POWERVOL (int voltage) {
            // Exactly three voltage constants are accepted, and CARDREADER_VOLTAGE_18V counts as
            // valid along with the other two.
            boolean bRet = false;

            // 合法驱动电压取值为0~2
            switch (voltage)
            {
                case PosCardReaderManager.CARDREADER_VOLTAGE_50V :
                case PosCardReaderManager.CARDREADER_VOLTAGE_18V :
                case PosCardReaderManager.CARDREADER_VOLTAGE_33V :
                    bRet = true;
                    break;
                default:
                    break;
            }

            return bRet;

        }

}

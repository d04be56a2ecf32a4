/*
 * Drives the printer through PosAccessoryManager by turning queued text and bitmaps into numbered
 * raw command packets. The add methods fill PrintPrepareService. print runs doWork and then starts
 * a thread that pulls line chunks from the shared PrintStack and sends each one. Replies reach
 * PrintEventListener, which counts them against the packets sent and reports finish, paper,
 * overheat or other errors to the OnPrinterListener. A watchdog thread can also report finish when
 * replies stop. The volatile flags and counters are shared by these threads; only cleanCache
 * resets them, and print does not.
 */
package com.tormerix.printService;

import android.graphics.Bitmap;

import com.tormerix.aidl.OnPrinterListener;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.print.DataCollecter;
import com.tormerix.utils.BCDHelper;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.printer.PosPrinterInfo;
import com.pos.sdk.utils.PosByteArray;

public class PrintService {
    /**
     * Created lazily by getInstance, so every caller shares the same job state.
     */
    private static PrintService instance = null;

    private PosAccessoryManager mPosAccessoryManager = PosAccessoryManager.getDefault();
    private PrintEventListener printEventListener = new PrintEventListener();
    private PosPrinterInfo posPrinterInfo = new PosPrinterInfo();

    int position = 0;
    /**
     * Set by any error reply or onError; it stops the sending loop in print.
     */
    volatile boolean exit = false;

    private PrintPrepareService service = null;
    private PrintParams printParams = null;
    private OnPrinterListener listener = null;
    private int printIndex = 0;
    /**
     * Becomes true just before the last packet is sent, so success is only reported once the final
     * chunk is out.
     */
    volatile boolean printFinish = false;
    /**
     * Allows at most one onFinish or onError per job; the reply handler and the watchdog both
     * check it and set it.
     */
    volatile boolean ifcallback = false;
    /**
     * printTime counts packets sent by print, and callbacktime counts replies longer than one
     * byte; success means the two are equal.
     */
    volatile int printTime = 0;
    volatile int callbacktime = 0;
    /**
     * Sequence number passed to PrintCmd.getCmd for each packet; it restarts at 1 per job and,
     * being a byte, goes negative after 127.
     */
    byte pkgNum = 1;
    public static final int NORMALPRINTER = 1;
    public static final int DOCPRINTER = 4;
    int printerType = NORMALPRINTER;

    /**
     * Registered by cleanCache and print, and unregistered by setPrintGray and printRowData, so
     * replies to those direct sends are neither counted nor reported.
     */
    public class PrintEventListener implements PosAccessoryManager.EventListener {
        /**
         * 设备运行状态信息回调
         */
        @Override
        public void onInfo(final PosAccessoryManager who, final int infoType, final int infoDetail) {
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "onInfo " + infoType + " " + infoDetail);
        }

        /**
         * 设备错误回调
         */
        @Override
        public void onError(final PosAccessoryManager who, final int errorType, final int errorDetail) {
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "onError " + errorType + " " + errorDetail);
            // Only stops the send loop; the OnPrinterListener is not told here.
            exit = true;
        }

        @Override
        public void onTransmitRawCmdRet(PosAccessoryManager who, byte[] rawCmdRet) {
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "onTransmitRawCmdRet " + BCDHelper.hex2DebugHexString(rawCmdRet, rawCmdRet.length));
            // Replies of one byte or less are ignored and not counted.
            if (rawCmdRet.length > 1) {
                callbacktime++;
                LogUtil.si(getClass(), LogUtil.LOG_PRINT, "printTime " + printTime);
                LogUtil.si(getClass(), LogUtil.LOG_PRINT, "callbacktime " + callbacktime);
                // The status is read from the bytes at index 5 and 6; both zero means the packet
                // was accepted.
                if (rawCmdRet[5] == 0x00 && rawCmdRet[6] == 0x00) {
                    //打印成功
                    if (callbacktime == printTime && printFinish && !ifcallback) {
                        // With 9 packets sent and printFinish set, the 9th accepted reply fires
                        // onFinish; earlier replies only raise the count.
                        ifcallback = true;
                        mPosAccessoryManager.getSpVersion();
                        listener.onFinish();
                    }
                } else if (rawCmdRet[5] == (byte) 0xFD && rawCmdRet[6] == (byte) 0xA7) {
                    // Paper-out stops sending and reports -40002 once per job.
                    if (!ifcallback) {
                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "缺纸");
                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "Paper deficiency");
                        exit = true;
                        ifcallback = true;
                        listener.onError(-40002, "Printer needs paper");
                    }
                    //没有打印纸
                } else if (rawCmdRet[5] == (byte) 0xFD && rawCmdRet[6] == (byte) 0xA6) {
                    //打印机过热
                    if (!ifcallback) {
                        LogUtil.si(getClass(), LogUtil.LOG_PRINT,
                                "过热");
                        LogUtil.si(getClass(), LogUtil.LOG_PRINT,
                                "overheating");
                        exit = true;
                        ifcallback = true;
                        listener.onError(-40003, "The printer is overheating");
                    }
                } else {
                    // Any other status pair is reported as -40005.
                    if (!ifcallback) {
                        //打印失败（原因未知）
                        exit = true;
                        ifcallback = true;
                        listener.onError(-40005, "Other errors");
                    }
                }
            }
        }

    }

    /**
     * Default parameters used by the one-argument add methods until setPrintParams replaces them.
     */
    private PrintService() {
        service = new PrintPrepareService();
        printParams = new PrintParams(1, 0, 10);
    }

    public static PrintService getInstance() {
        if (instance == null) {
            instance = new PrintService();
        }
        return instance;
    }

    /**
     * 清空缓冲区
     */
    public void cleanCache() {
        // Clears both the prepare buffer and the shared PrintStack, resets every job counter and
        // flag, and registers the listener again after a direct send removed it.
        service.clean();
        PrintStack.getInstance().clear();
        printTime = 0;
        callbacktime = 0;
        exit = false;
        printFinish = false;
        ifcallback = false;
        mPosAccessoryManager.registerListener(printEventListener);
    }

    /**
     * 设置灰度
     */
    public void setPrintGray(int gray) {
        // Gray is packed as two big-endian bytes after two fixed header bytes; for example, 300
        // gives 0x01 and 0x2C.
        byte[] data = new byte[]{0x41, 0x02, (byte) (gray / 256), (byte) (gray % 256)};
        // The listener is removed so this reply is not counted as a print packet.
        mPosAccessoryManager.unregisterListener(printEventListener);
        // When the SP-number API exists, each send in this class uses transmitRawCmdEx with index
        // spNum - 1; otherwise it uses plain transmitRawCmd.
        if (Property.getInstance().isGetSpNumApiExist()) {
            mPosAccessoryManager.transmitRawCmdEx(Property.getInstance().spNum - 1, true, PrintCmd.getCmdGray((byte) 0x31, data, (byte) 1), new PosByteArray());
        } else {
            mPosAccessoryManager.transmitRawCmd(true, PrintCmd.getCmdGray((byte) 0x31, data, (byte) 1), new PosByteArray());
        }
    }

    /**
     * 设置打印参数（影响之后开始的打印，不影响当前打印队列的打印内容）
     */
    public void setPrintParams(PrintParams param) {
        // Kept by reference, but each add clones it at call time, so items already queued keep
        // their own settings.
        this.printParams = param;
    }

    /**
     * 添加文本到缓冲区（按设置参数打印）
     */
    public void addTextToCurCache(String text) {
        // Clones the parameters so a later setPrintParams leaves this item unchanged.
        service.addText(text, printParams.DeepClone());
    }

    /**
     * 添加图片到缓冲区（按设置参数打印）
     */
    public void addBmpToCurCache(Bitmap bitmap) {
        service.addBitmap(bitmap, printParams.DeepClone());
    }

    /**
     * 添加文本到缓冲区（不影响默认打印参数，一次性效果）
     *
     * @param param （一次性参数使用，不影响全局）
     */
    public void addTextToCurCache(String text, PrintParams param) {
        // Uses the one-off parameters for this item only; the stored defaults are not touched.
        service.addText(text, param.DeepClone());
    }

    /**
     * 添加图片到缓冲区（不影响默认打印参数，一次性效果）
     *
     * @param param  （一次性参数使用，不影响全局）
     */
    public void addBmpToCurCache(Bitmap bitmap, PrintParams param) {
        service.addBitmap(bitmap, param.DeepClone());
    }

    /**
     * 打印队列中的内容
     */
    public void print(OnPrinterListener listen) {
        // onStart is called at once, so listen must be non-null.
        listener = listen;
        listener.onStart();
        // Prepared content is handed over before the sending thread starts polling PrintStack.
        service.doWork();
        mPosAccessoryManager.registerListener(printEventListener);
        // Packet numbering restarts at 1 for each job.
        pkgNum = 0x01;
        new Thread(new Runnable() {
            @Override
            public void run() {
                printIndex = 0;
                // Status 0 (not enough lines yet) does nothing, and the loop polls again at once
                // without sleeping.
                while (!exit) {
                    PrintStatusBean printData = PrintStack.getInstance().getPrintData();
                    LogUtil.si(getClass(), LogUtil.LOG_PRINT, "获取打印队列状态  " + printData.getStatus());
                    // Status 1 is a full chunk of DataCollecter.ONETIME lines, and more data
                    // follows.
                    if (printData.getStatus() == 1) {//get cmd data
                        printTime++;
                        if (Property.getInstance().isGetSpNumApiExist()) {
                            mPosAccessoryManager.transmitRawCmdEx(Property.getInstance().spNum - 1, false, PrintCmd.getCmd((byte) 0x32, printData.getData(), pkgNum), new PosByteArray());
                        } else {
                            mPosAccessoryManager.transmitRawCmd(false, PrintCmd.getCmd((byte) 0x32, printData.getData(), pkgNum), new PosByteArray());
                        }
                        pkgNum++;
                    } else if (printData.getStatus() == 2) {
                        // Status 2 is the last chunk. If it is null because the entries ran out,
                        // nothing is sent and this thread gives no callback.
                        if (printData.getData() != null) {
                            printTime++;
                            // Must be set before the final send so that the reply to it can pass
                            // the finish check.
                            printFinish = true;
                            // The watchdog checks every 500 ms. If no new reply arrives within one
                            // interval, it reports the job finished, unless a result was already
                            // reported. For example, with 9 packets sent and callbacktime still 7
                            // on two checks in a row, onFinish is called.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    int callbacktimeOld = callbacktime;
                                    while (true) {
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // Every reply has arrived, so the reply handler has
                                        // already judged the result and the watchdog quits.
                                        if (callbacktime == printTime) {
                                            return;
                                        }
                                        if (callbacktime == callbacktimeOld) {
                                            break;
                                        }
                                        callbacktimeOld = callbacktime;

                                    }
                                    if (ifcallback) {
                                        return;
                                    }
                                    ifcallback = true;
                                    mPosAccessoryManager.getSpVersion();
                                    listener.onFinish();
                                }
                            }).start();
                            // The final packet is sent only after the watchdog has started, so it
                            // always watches this last reply.
                            if (Property.getInstance().isGetSpNumApiExist()) {
                                mPosAccessoryManager.transmitRawCmdEx(Property.getInstance().spNum - 1, false, PrintCmd.getCmd((byte) 0x32, printData.getData(), pkgNum), new PosByteArray());
                            } else {
                                mPosAccessoryManager.transmitRawCmd(false, PrintCmd.getCmd((byte) 0x32, printData.getData(), pkgNum), new PosByteArray());
                            }
                            pkgNum++;
                        }
                        // After the last chunk the sending thread ends for good.
                        return;
                    }

                }
            }
        }).start();
    }

    /**
     * 直接打印文本（不需要添加到缓冲区）
     *
     * @param param 设置打印格式（文字大小）
     */
    public void printText(String text, PrintParams param) {
        // Sends directly, without PrintStack, printTime or listener callbacks: printRowData takes
        // the listener off, and cleanCache or print registers it again.
        byte[] rowData = DataCollecter.getTextPrintData(text, param);
        /*
        每次DataCollecter.ONETIME行，每行数据48byte
         */
        printRowData(rowData);
    }


    /**
     * 直接打印图片（不需要添加到缓冲区）
     *
     * @param param 设置打印格式（文字大小）
     */
    public void printBmp(Bitmap bmp, PrintParams param) {
        // Sent at once like printText, with no queue, counting or callbacks.
        byte[] rowData = DataCollecter.getBmpPrintData(bmp, param);
        /*
        每次DataCollecter.ONETIME行，每行数据48byte
         */
        printRowData(rowData);
    }

    /**
     * 被printtext和printBmp调用
     */
    private void printRowData(byte[] rowData) {
        // The listener is removed so that these packets produce no print callbacks.
        mPosAccessoryManager.unregisterListener(printEventListener);
        // Chunks are ONETIME*48 bytes (C). A length of 2.5C gives 3 chunks: two full and one of
        // 0.5C. An exact 2C also gives 3, the last with zero bytes.
        int onetimeCount = rowData.length / (DataCollecter.ONETIME * 48) + 1;
        pkgNum = 0x01;
        for (int i = 0; i < onetimeCount; i++) {
            byte[] RowByte;
            if (i == (onetimeCount - 1)) {
                RowByte = new byte[rowData.length - DataCollecter.ONETIME * 48 * (onetimeCount - 1)];
            } else {
                RowByte = new byte[DataCollecter.ONETIME * 48];
            }
            // Copies the slice that starts at i*C into the packet buffer.
            System.arraycopy(rowData, DataCollecter.ONETIME * 48 * i, RowByte, 0, RowByte.length);
            if (Property.getInstance().isGetSpNumApiExist()) {
                mPosAccessoryManager.transmitRawCmdEx(Property.getInstance().spNum - 1, false, PrintCmd.getCmd((byte) 0x32, RowByte, pkgNum), new PosByteArray());
            } else {
                mPosAccessoryManager.transmitRawCmd(false, PrintCmd.getCmd((byte) 0x32, RowByte, pkgNum), new PosByteArray());
            }
            pkgNum++;
        }
    }
}

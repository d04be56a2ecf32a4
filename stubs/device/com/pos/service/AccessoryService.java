// Stand-in for the terminal's accessory service "com.pos.service.accessory" (firmware of a device
// not to be had here): versions, LEDs and beeper, RF registers, system info, cashbox, factory flags,
// clock, properties, parameters, and the SP raw command channel with the thermal printer behind it.
//
// Raw channel frames (built by com.tormerix.printService.PrintCmd):
//   02 | len(2, BE) | cmd | pkg | payload | 03 | xor of the bytes from len to 03
// where len counts cmd, pkg and payload. Each frame is answered to the registered listeners (and
// into rspData when sync) with 02 00 04 cmd pkg s1 s2 03 lrc: s1 s2 = 00 00 done, FD A7 out of
// paper, FD A6 overheated, FD A0 a command or payload the printer does not know.
// Printer commands: 0x31 settings (41 02 gray(2, BE)), 0x32 rows (rows(2, BE) then 48 bytes a row).
// One instance, INSTANCE, lives as long as the process, as the device's service does: the SDK
// client's singletons keep their listener registered on it across installs.
// Host API: setPrinterStatus(), printedRows(), printGray().
package com.pos.service;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.pos.sdk.accessory.IPosAccessoryListener;
import com.pos.sdk.accessory.IPosAccessoryService;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.servicemanager.PosServiceManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosTlv;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccessoryService extends IPosAccessoryService.Stub {

    public static final String NAME = "com.pos.service.accessory";
    public static final int PRINTER_OK = 0x0000;
    public static final int PRINTER_PAPER_OUT = 0xFDA7;
    public static final int PRINTER_OVERHEATED = 0xFDA6;
    private static final int PRINTER_UNKNOWN = 0xFDA0;
    private static final int ROW_BYTES = 48;

    private final Map<Integer, String> versions = new TreeMap<>();
    private final List<IPosAccessoryListener> listeners = new CopyOnWriteArrayList<>();
    private final Rf rf = new Rf();
    private final Rf rfTemp = new Rf();
    private final Map<Integer, byte[]> parameters = new TreeMap<>();
    private final SimpleDateFormat clockFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private long clockOffset;
    int ledsOn;
    int[] ledFlash = new int[3];
    int beeps;
    boolean scannerLed;
    boolean i2cInteractive;
    int cashboxOpened;
    int factoryFlags;
    int batteryMillivolts = 7400;
    private int gray = 1;
    private int printStatus = PRINTER_OK;
    private int printedRows;

    public static final AccessoryService INSTANCE = new AccessoryService();

    private AccessoryService() {
        versions.put(PosAccessoryManager.VERSION_TYPE_SP, "V1.0.9_20180315");
        versions.put(PosAccessoryManager.VERSION_TYPE_MP, "V1.0.2");
        versions.put(PosAccessoryManager.VERSION_TYPE_AP, "V2.3.1_20180402");
        versions.put(PosAccessoryManager.VERSION_TYPE_HW, "H1.2");
        versions.put(PosAccessoryManager.VERSION_TYPE_SDK, "2.1.40_20180315");
        versions.put(PosAccessoryManager.VERSION_TYPE_PSN, "PSN0000000001");
        versions.put(PosAccessoryManager.VERSION_TYPE_DSN, "DSN0000000001");
        versions.put(PosAccessoryManager.VERSION_TYPE_KERNEL, "3.10.65");
        rf.put(PosAccessoryManager.RF_REGISTER_TYPE_A, PosAccessoryManager.RF_REGISTER_ADDR, 0x90);
        rf.put(PosAccessoryManager.RF_REGISTER_TYPE_B, PosAccessoryManager.RF_REGISTER_ADDR, 0x84);
        rfTemp.apply(rf.toTlv());
    }

    /** Puts the printer in a state: PRINTER_OK, PRINTER_PAPER_OUT or PRINTER_OVERHEATED. */
    public void setPrinterStatus(int status) {
        printStatus = status;
    }

    public int printedRows() {
        return printedRows;
    }

    public int printGray() {
        return gray;
    }

    @Override
    public void setDateTime(byte[] timeStr) {
        try {
            clockOffset = clockFormat.parse(new String(timeStr)).getTime() - System.currentTimeMillis();
        } catch (ParseException e) {
            throw new IllegalArgumentException("date and time must be yyyyMMddHHmmss", e);
        }
    }

    @Override
    public byte[] getDateTime() {
        return clockFormat.format(new Date(System.currentTimeMillis() + clockOffset)).getBytes();
    }

    @Override
    public String getSpVersion() {
        return versions.get(PosAccessoryManager.VERSION_TYPE_SP);
    }

    @Override
    public String getApVersion() {
        return versions.get(PosAccessoryManager.VERSION_TYPE_AP);
    }

    @Override
    public String getSdkVersion() {
        return versions.get(PosAccessoryManager.VERSION_TYPE_SDK);
    }

    @Override
    public String getVersion(int type) {
        return versions.get(type);
    }

    @Override
    public void setLed(int color, boolean onOff) {
        ledsOn = onOff ? ledsOn | color : ledsOn & ~color;
    }

    @Override
    public void setLedFlash(int flags, int ontimeInterval, int offtimeInterval) {
        ledFlash = new int[]{flags, ontimeInterval, offtimeInterval};
    }

    @Override
    public void setBeep(boolean onOff, int times, int millisonDuration) {
        if (onOff) {
            beeps += times;
        }
    }

    @Override
    public void setRFRegister(int slotType, int addr, int data) {
        rf.put(slotType, addr, data);
    }

    @Override
    public int getRFRegister(byte[] reqData, PosByteArray rspData) {
        return fill(rspData, PosTlv.constructTlvObject(0xE1, rf.toTlv()));
    }

    @Override
    public int getAttackedLogs(byte[] reqData, PosByteArray rspData) {
        // This terminal has never been tampered with: its log is empty.
        return fill(rspData, new byte[0]);
    }

    @Override
    public int switchI2CInteractive(byte[] reqData, PosByteArray rspData) {
        i2cInteractive = reqData != null && reqData.length > 0 && reqData[0] != 0;
        return fill(rspData, new byte[]{(byte) (i2cInteractive ? 1 : 0)});
    }

    @Override
    public int transmitRawCmd(boolean sync, byte[] reqData, PosByteArray rspData) {
        return transmitRawCmdEx(0, sync, reqData, rspData);
    }

    @Override
    public int getRFRegisterValue(int slotType, int addr) {
        Map<Integer, Integer> regs = rf.pairs.get(slotType);
        Integer value = regs == null ? null : regs.get(addr);
        return value == null ? -1 : value;
    }

    @Override
    public int setFactoryFlag(int flag) {
        factoryFlags |= flag;
        return 0;
    }

    @Override
    public int getFactoryFlag(int flag) {
        return factoryFlags & flag;
    }

    @Override
    public int clearFactoryFlag(int flag) {
        factoryFlags &= ~flag;
        return 0;
    }

    @Override
    public int setRFRegisterRaw(byte[] data) {
        return rf.apply(data);
    }

    @Override
    public int setRFTempRegisterRaw(byte[] data) {
        return rfTemp.apply(data);
    }

    @Override
    public int getRFTempRegisterValueRaw(byte[] data, PosByteArray rspData) {
        return fill(rspData, rfTemp.toTlv());
    }

    @Override
    public int setParameters(byte[] data, PosByteArray rspData) {
        return setParametersEx(0, data, rspData);
    }

    @Override
    public int setProperty(String key, String value) {
        SystemProperties.set(key, value);
        return 0;
    }

    @Override
    public int getSystemInfo(byte[] reqData, PosByteArray rspData) {
        return fill(rspData, PosTlv.constructTlvObject(PosAccessoryManager.SYSTEM_INFO_TAG_BATTERY_VOLTAGE, (short) batteryMillivolts));
    }

    @Override
    public int setScannerLed(boolean onOff) {
        scannerLed = onOff;
        return 0;
    }

    @Override
    public int openCashbox() {
        cashboxOpened++;
        return 0;
    }

    @Override
    public String getSpVersionEx(int spID) {
        return validSp(spID) ? versions.get(PosAccessoryManager.VERSION_TYPE_SP) : null;
    }

    @Override
    public int setParametersEx(int spID, byte[] reqData, PosByteArray rspData) {
        if (!validSp(spID) || reqData == null) {
            return -1;
        }
        for (PosTlv tlv = new PosTlv(reqData); tlv.isValidObject(); tlv.nextObject()) {
            parameters.put(tlv.getTag(), tlv.getData());
        }
        return fill(rspData, new byte[0]);
    }

    @Override
    public int transmitRawCmdEx(int spId, boolean sync, byte[] reqData, PosByteArray rspData) {
        if (!validSp(spId) || reqData == null || reqData.length < 7 || reqData[0] != 0x02
                || ((reqData[1] & 0xFF) << 8 | (reqData[2] & 0xFF)) != reqData.length - 5
                || reqData[reqData.length - 2] != 0x03 || lrc(reqData, reqData.length - 1) != reqData[reqData.length - 1]) {
            return -1;
        }
        int status = printer(reqData[3], reqData, 5, reqData.length - 7);
        byte[] reply = {0x02, 0x00, 0x04, reqData[3], reqData[4], (byte) (status >> 8), (byte) status, 0x03, 0};
        reply[8] = lrc(reply, 8);
        if (sync && rspData != null) {
            fill(rspData, reply);
        }
        for (IPosAccessoryListener listener : listeners) {
            try {
                listener.onTransmitRawCmdRet(reply);
            } catch (RemoteException e) {
                listeners.remove(listener);
            }
        }
        return 0;
    }

    @Override
    public void registerListener(IPosAccessoryListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void unregisterListener(IPosAccessoryListener listener) {
        listeners.remove(listener);
    }

    /** The printer's answer to one command: its status word. */
    private synchronized int printer(byte cmd, byte[] frame, int off, int len) {
        if (cmd == 0x31 && len == 4 && frame[off] == 0x41 && frame[off + 1] == 0x02) {
            gray = (frame[off + 2] & 0xFF) << 8 | (frame[off + 3] & 0xFF);
            return PRINTER_OK;
        }
        if (cmd != 0x32 || len < 2 || ((frame[off] & 0xFF) << 8 | (frame[off + 1] & 0xFF)) * ROW_BYTES != len - 2) {
            return PRINTER_UNKNOWN;
        }
        if (printStatus == PRINTER_OK) {
            printedRows += (len - 2) / ROW_BYTES;
        }
        return printStatus;
    }

    private boolean validSp(int spId) {
        return spId >= 0 && spId < PosServiceManager.getDefault().getNumberOfSp();
    }

    private static byte lrc(byte[] buf, int end) {
        byte x = 0;
        for (int i = 1; i < end; i++) {
            x ^= buf[i];
        }
        return x;
    }

    private static int fill(PosByteArray rsp, byte[] data) {
        if (rsp != null) {
            rsp.buffer = data;
            rsp.len = data.length;
        }
        return 0;
    }

    /**
     * RF registers: tags 0x3D and 0x3E (and any slot type set by address) hold (address, value)
     * pairs; the other tags hold one value of 1, 2 or 4 bytes.
     */
    private static class Rf {
        final Map<Integer, TreeMap<Integer, Integer>> pairs = new TreeMap<>();
        final Map<Integer, byte[]> values = new TreeMap<>();

        void put(int tag, int addr, int value) {
            pairs.computeIfAbsent(tag, t -> new TreeMap<>()).put(addr, value & 0xFF);
        }

        int apply(byte[] data) {
            PosTlv tlv = new PosTlv(data);
            if (!tlv.isValidObject()) {
                return -1;
            }
            for (; tlv.isValidObject(); tlv.nextObject()) {
                byte[] d = tlv.getData();
                if (tlv.getTag() == PosAccessoryManager.RF_REGISTER_TYPE_A || tlv.getTag() == PosAccessoryManager.RF_REGISTER_TYPE_B) {
                    for (int i = 0; i + 1 < d.length; i += 2) {
                        put(tlv.getTag(), d[i] & 0xFF, d[i + 1]);
                    }
                } else {
                    values.put(tlv.getTag(), d);
                }
            }
            return 0;
        }

        byte[] toTlv() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Map.Entry<Integer, TreeMap<Integer, Integer>> e : pairs.entrySet()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                for (Map.Entry<Integer, Integer> r : e.getValue().entrySet()) {
                    data.write(r.getKey());
                    data.write(r.getValue());
                }
                out.writeBytes(PosTlv.constructTlvObject(e.getKey(), data.toByteArray()));
            }
            for (Map.Entry<Integer, byte[]> e : values.entrySet()) {
                out.writeBytes(PosTlv.constructTlvObject(e.getKey(), e.getValue()));
            }
            return out.toByteArray();
        }
    }
}

/*
 * A single shared list of PrintStackBean entries, each holding some 48-byte lines, which
 * PrintService drains in chunks. add tracks how many entries and lines there are, and treats a
 * null entry as the end-of-input marker. getPrintData uses the lines left and that marker to
 * choose status 0 (wait), 1 (full ONETIME chunk) or 2 (final remainder). CopyData walks a cursor
 * of nowIndex and nowLine and advances usedLine, so lines come out in order, each only once.
 */
package com.tormerix.printService;

import com.tormerix.log.LogUtil;
import com.tormerix.print.DataCollecter;
import com.tormerix.utils.BCDHelper;

import java.util.ArrayList;

public class PrintStack extends ArrayList<PrintStackBean> {
    private static PrintStack instance = null;
    /**
     * nowIndex and nowLine form the read cursor: the entry, and the line within it, where the next
     * copy starts.
     */
    private int nowIndex = 0;
    private int nowLine = 0;
    private int totalIndex = 0;
    /**
     * totalLine is the sum of lines added; usedLine counts the lines already copied out.
     */
    private int totalLine = 0;
    private int usedLine = 0;
    int ReadyLine = 0;
    /**
     * Set when a null entry is added; from then on the remaining lines are released as a final
     * chunk.
     */
    boolean TransmitFinish = false;

    private PrintStack() {
        super();
    }

    public static PrintStack getInstance() {
        if (instance == null) {
            instance = new PrintStack();
        }
        return instance;
    }

    @Override
    public void clear() {
        // Resets the cursor, the counters and the end marker for a new job; ReadyLine is
        // overwritten on each fetch instead.
        super.clear();
        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "初始化打印队列");
        nowIndex = 0;
        nowLine = 0;
        totalIndex = 0;
        usedLine = 0;
        totalLine = 0;
        TransmitFinish = false;
    }

    @Override
    public boolean add(PrintStackBean e) {
        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "打印队列收到数据添加请求");
        // The null marker is still appended to the list below, but it does not count toward
        // totalIndex or totalLine.
        if (e == null) {
            TransmitFinish = true;
        } else {
            totalIndex++;
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "添加" + e.getLine());
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "添加" + BCDHelper.hex2DebugHexString(e.getData(), e.getData().length));
            totalLine += e.getLine();
        }
        return super.add(e);
    }

    /**
     * Synchronized so that a chunk fetch and its cursor update happen as one step.
     */
    public synchronized PrintStatusBean getPrintData() {
        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "getPrintData");
        PrintStatusBean printdata;
        if (!TransmitFinish) {
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "TransmitFinish "+TransmitFinish);
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "usedLine "+usedLine);
            //未打印完，取数据
            if ((totalLine - usedLine) < DataCollecter.ONETIME || size() < 1) {//剩下的行数不够DataCollecter.ONETIME
                LogUtil.si(getClass(), LogUtil.LOG_PRINT, "所有行数减去使用行数不满足返回条件，返回PRE状态");
                printdata = new PrintStatusBean(null, 0);
            } else {
                LogUtil.si(getClass(), LogUtil.LOG_PRINT, "返回打印数据及状态");
                ReadyLine = DataCollecter.ONETIME;
                printdata = new PrintStatusBean(CopyData(ReadyLine), 1);
            }
        } else {
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "TransmitFinish "+TransmitFinish);
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "totalLine "+totalLine);
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "usedLine "+usedLine);
            // After the marker, a remainder of exactly ONETIME lines is already final. A remainder
            // of 0 gives an empty, non-null status 2 chunk.
            if ((totalLine - usedLine) <= DataCollecter.ONETIME) {
                LogUtil.si(getClass(), LogUtil.LOG_PRINT, "打印完成，返回最后数据");
                ReadyLine = totalLine - usedLine;
                printdata = new PrintStatusBean(CopyData(ReadyLine), 2);
            } else {
                LogUtil.si(getClass(), LogUtil.LOG_PRINT, "返回一次打印的数据");
                ReadyLine = DataCollecter.ONETIME;
                printdata = new PrintStatusBean(CopyData(ReadyLine), 1);
            }
        }
        return printdata;
    }

    /**
     * Fills a copyLine*48 buffer across as many entries as needed; it returns null if the entries
     * run out first.
     */
    private byte[] CopyData(int copyLine) {
        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "CopyData");
        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "copyLine " + copyLine);
        byte[] PrintReady = new byte[copyLine * 48];
        int copyedLine = 0;
        PrintStackBean entry;
        while (true) {
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "nowIndex " + nowIndex);
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "nowLine " + nowLine);
            if (copyedLine == copyLine) {
                return PrintReady;
            }
            if (size() <= nowIndex) {
                return null;
            }
            entry = get(nowIndex);
            int leftLine = entry.getLine() - nowLine;

            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "leftLine " + leftLine);
            // Entries that are used up, or that have no lines, are skipped by moving the cursor to
            // the next entry.
            if (leftLine <= 0) {
                LogUtil.si(getClass(), LogUtil.LOG_PRINT, "leftLine == 0 ");
                nowIndex++;
                nowLine = 0;
                continue;
            } else {
                // This entry can finish the chunk, so the cursor stays inside it at the next
                // unread line.
                if (leftLine >= copyLine - copyedLine) {//数据足够
                    LogUtil.si(getClass(), LogUtil.LOG_PRINT, "leftLine >= copyedLine");
                    LogUtil.si(getClass(), LogUtil.LOG_PRINT, "copyLine " + copyLine);
                    LogUtil.si(getClass(), LogUtil.LOG_PRINT, "copyedLine " + copyedLine);
                    System.arraycopy(entry.getData(), nowLine * 48, PrintReady, copyedLine * 48, (copyLine - copyedLine) * 48);
                    usedLine += copyLine - copyedLine;
                    nowLine += copyLine - copyedLine;
                    return PrintReady;
                } else if (leftLine < copyLine - copyedLine) {//数据不够，继续取下一条
                    LogUtil.si(getClass(), LogUtil.LOG_PRINT, "leftLine < copyedLine");
                    LogUtil.si(getClass(), LogUtil.LOG_PRINT, "copyLine " + copyLine);
                    LogUtil.si(getClass(), LogUtil.LOG_PRINT, "copyedLine " + copyedLine);
                    System.arraycopy(entry.getData(), nowLine * 48, PrintReady, copyedLine * 48, (leftLine) * 48);
                    usedLine += leftLine;
                    copyedLine += leftLine;
                    LogUtil.si(getClass(), LogUtil.LOG_PRINT, "totalIndex " + totalIndex);
                    // The cap keeps nowIndex on the last real entry, never on the null marker that
                    // add appends after it.
                    if (nowIndex < totalIndex - 1) nowIndex++;
                    nowLine = 0;
                }
            }
        }
    }
}

package com.cydaza.tty;

import android.util.Log;

public class TtyDevice {

	private static final String TAG = "TtyDevice";

	static {
		try {
			// If loading fails, only a log line is written. The first native call later throws
			// UnsatisfiedLinkError.
			System.loadLibrary("ttyjni");
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "WARNING: Could not load libttyjni.so");
		}
	}

	/**
	 * Device flag to open "/dev/xxx" read-only
	 */
	public final static int O_RDONLY		= 00000000;
	/**
	 * Device flag to open "/dev/xxx" write-only
	 */
	public final static int O_WRONLY		= 00000001;
	/**
	 * Device flag to open "/dev/xxx" read-write
	 */
    public final static int O_RDWR			= 00000002;
    /**
	 * Device flag to open "/dev/xxx" no control tty
	 */
    public final static int O_NOCTTY		= 00000400;
    /**
	 * Device flag to open "/dev/xxx" with nonblock mode
	 */
    public final static int O_NONBLOCK	= 00004000;
    /**
	 * Device flag to open "/dev/xxx" with appending mode
	 */
    public final static int O_APPEND		= 00002000;

    /**
     * Tty baudrate: 0bps
     */
    public final static int TTY_B0 		= 0;
    /**
     * Tty baudrate: 1200bps
     */
    public final static int TTY_B1200 	= 1200;
    /**
     * Tty baudrate: 2400bps
     */
    public final static int TTY_B2400 	= 2400;
    /**
     * Tty baudrate: 4800bps
     */
    public final static int TTY_B4800 	= 4800;
    /**
     * Tty baudrate: 9600bps
     */
    public final static int TTY_B9600 	= 9600;
    /**
     * Tty baudrate: 19200bps
     */
    public final static int TTY_B19200	 	= 19200;
    /**
     * Tty baudrate: 38400bps
     */
    public final static int TTY_B38400	 	= 38400;
    /**
     * Tty baudrate: 57600bps
     */
    public final static int TTY_B57600	 	= 57600;
    /**
     * Tty baudrate: 115200bps
     */
    public final static int TTY_B115200 	= 115200;
    /**
     * Tty baudrate: 230400bps
     */
    public final static int TTY_B230400 	= 230400;
    /**
     * Tty baudrate: 460800bps
     */
    public final static int TTY_B460800 	= 460800;
    /**
     * Tty baudrate: 921600bps
     */
    public final static int TTY_B921600 	= 921600;

    /**
     * Tty data bits: 5 bits
     */
    public final static int TTY_CS5		= 5;
    /**
     * Tty data bits: 6 bits
     */
    public final static int TTY_CS6		= 6;
    /**
     * Tty data bits: 7 bits
     */
    public final static int TTY_CS7		= 7;
    /**
     * Tty data bits: 8 bits
     */
    public final static int TTY_CS8		= 8;

    /**
     * Tty stop bits: 1 bit
     */
    public final static int TTY_STOPB_1	= 1;
    /**
     * Tty stop bits: 2 bits
     */
    public final static int TTY_STOPB_2	= 2;

    /**
     * Tty parity: none (無奇偶修正)
     */
    public final static int TTY_PAR_NONE	= 0;
    /**
     * Tty parity: Even (偶修正)
     */
    public final static int TTY_PAR_EVEN	= 1;
    /**
     * Tty parity: Odd (奇修正)
     */
    public final static int TTY_PAR_ODD	= 2;

    /**
     * 預設的無限區塊讀取模式,TTY驅動程式不得使用VTIME(c_cc[VTIME])
     */
    public final static int NOBLOCK_VMIN = 0;
    /**
     * With VMIN and VTIME both 0, a termios read returns at once with whatever is buffered,
     * possibly 0 bytes.
     */
    public final static int NOBLOCK_VTIME = 0;
    /**
     * 預設的block區讀取模式,TTY驅動程式會使用VTIME(c_cc[VTIME])
     */
    public final static int BLOCK_VMIN = 1;
    /**
     * Read waits for at least one byte. VTIME counts tenths of a second, so 10 means 1 second.
     */
    public final static int BLOCK_VTIME = 10;

    /**
     * 預設的設備裝置Open方式為:RDWR
     */
    public final static int DEF_OPEN_STATUS	= O_RDWR;
    /**
     * 預設的設備Open Block讀取狀態:false,無限制的區塊讀取
     */
    public final static boolean DEF_READ_BLOCK			= false;
    /**
     * 預設的設備Data Bits:8-bits
     */
    public final static int DEF_DATABITS	= TTY_CS8;
    /**
     * 預設的設備Stop Bits:1-bits
     */
    public final static int DEF_STOPBITS	= TTY_STOPB_1;
    /**
     * 預設的設備Parity:無同位元
     */
    public final static int DEF_PARITY	= TTY_PAR_NONE;

    private String mDevName = null;
    private int mSpeed = TTY_B0;
    /**
     * -1 means not open. Every native call receives this value as it is, including before ttyOpen.
     */
    private int mFd = -1;
    /**
     * Passed to every read call. It is set by ttyInit and ttyUsbInit, not by ttyOpen.
     */
    private boolean mReadBlock = false;
    private boolean mRtsCts = false;

    /**
     * @param devName The tty device name and path
     */
	public TtyDevice(String devName){
		mDevName = devName;
	}

	/**
	 * Device file descriptor
	 */
	public int getFd(){
		// Returns -1 when closed, or a non-positive native result after a failed open.
		return mFd;
	}

	/**
	 * Tty device name
	 */
	public String getName(){
		return mDevName;
	}

	/**
	 * get current tty baudrate
	 */
    public int getSpeed() {
        return mSpeed;
    }

    /**
     * check tty device if opened
     */
    public boolean isOpened(){
    	boolean ret = false;

    	// Only a positive descriptor counts as open, so fd 0 is treated as closed. ttyOpen and
    	// ttyClose use the same rule, so all three agree.
    	if( mFd > 0 )
    		ret = true;

    	return ret;
    }

    /**
	 * check tty read function if block:blocking (or non-blocking)
	 */
    public boolean isReadBlock() {
    	return mReadBlock;
    }

    /**
     * check tty RTS/CTS enabled or not
     */
    public boolean isRtsCtsEn(){
    	return mRtsCts;
    }

    /**
     * Open tty device with default-statue (ttyOpen(DEF_OPEN_STATUS))
     * @return The tty device file descriptor
     */
    public int ttyOpen(){
    	return ttyOpen(DEF_OPEN_STATUS);
    }

    /**
     * open tty device
     * @param openStatus
     * @return The tty device file descriptor
     */
    public int ttyOpen(int openStatus){

    	// Opens only when no descriptor is held, so a second call returns the existing fd and
    	// ignores openStatus. A null or empty name leaves mFd at -1. A non-positive native result
    	// is stored, and the next call tries again.
    	if( mFd <= 0  && mDevName != null && mDevName.length() > 0 )
    		mFd = nativeTtyOpen(mDevName, openStatus);

    	return mFd;
    }

    /**
     * close tty device
     * @return the native close result, or -1 if the device was not opened
     */
    public int ttyClose(){
    	int ret = -1;

    	if( mFd > 0 ){
    		ret =  nativeTtyClose( mFd );
    		// The descriptor is dropped even if the native close reports an error, so a failed
    		// close is not retried.
    		mFd = -1;
    	}
    	return ret;
    }

    /**
     * <br>Polling read method(Read mode is no-block)</br>
     * <br>Baudrate:speed</br>
     * <br>Data bits:8</br>
     * <br>Parity:None</br>
     * <br>Stop bits:1</br>
     * @param speed
     */
    public int ttyInit(int speed){
    	// The default is non-blocking, so this passes VMIN=0 and VTIME=0.
    	return ttyInit(speed, DEF_DATABITS, DEF_STOPBITS, DEF_PARITY, DEF_READ_BLOCK);
    }

    /**
     * <br>Read method(block or no-block)</br>
     * <br>Baudrate:speed</br>
     * <br>Data bits:8</br>
     * <br>Parity:None</br>
     * <br>Stop bits:1</br>
     * @param speed
     * @param readBlock block or non-block read mode
     */
    public int ttyInit(int speed, boolean readBlock){
    	if( readBlock )
    		return ttyInit(speed, DEF_DATABITS, DEF_STOPBITS, DEF_PARITY, BLOCK_VMIN, BLOCK_VTIME);
    	else
    		return ttyInit(speed, DEF_DATABITS, DEF_STOPBITS, DEF_PARITY, NOBLOCK_VMIN, NOBLOCK_VTIME);
    }

    /**
     * <br>Polling read method(Read mode is no-block)</br>
     * <br>Baudrate:speed</br>
     * <br>Data bits:dataBits</br>
     * <br>Parity:0=None, 1=EVEN, 2=ODD</br>
     * <br>Stop bits:stopBits</br>
     * @param speed
     * @param dataBits
     * @param stopBits
     * @param parity
     */
    public int ttyInit(int speed, int dataBits, int stopBits, int parity)
    {
    	return ttyInit(speed, dataBits, stopBits, parity, DEF_READ_BLOCK);
    }

    /**
     * <br>Read method(block or no-block)</br>
     * <br>Baudrate:speed</br>
     * <br>Data bits:dataBits</br>
     * <br>Parity:0=None, 1=EVEN, 2=ODD</br>
     * <br>Stop bits:stopBits</br>
     * @param speed
     * @param dataBits
     * @param stopBits
     * @param parity
     * @return 0 is successful, others is fail(errno) to initialized TTY serial port
     */
    public int ttyInit(int speed, int dataBits, int stopBits, int parity, boolean readBlock)
    {
    	if( readBlock )
    		return ttyInit(speed, dataBits, stopBits, parity, BLOCK_VMIN, BLOCK_VTIME);
    	else
    		return ttyInit(speed, dataBits, stopBits, parity, NOBLOCK_VMIN, NOBLOCK_VTIME);
    }

    /**
     * <pre>
     *  Initialize the TTY Serial Port
     *  to normalization, raw data
     * </pre>
     * @param speed : TTY_Bxxxx, ex:TTY_B115200
     * @param dataBits : TTY_CSx, ex:TTY_CS8
     * @param stopBits : TTY_STOPB_x, ex:TTY_STOPB_1
     * @param parity : TTY_PAR_xxxx, ex:TTY_PAR_NONE
     * @param rtscts is enabled(true) or disabled(false)
     * @param readBlock block read mode
     */
    public int ttyInit(int speed, int dataBits, int stopBits, int parity, boolean readBlock, boolean rtscts)
	{
    	if( readBlock )
    		return ttyInit(speed, dataBits, stopBits, parity, BLOCK_VMIN, BLOCK_VTIME, rtscts);
    	else
    		return ttyInit(speed, dataBits, stopBits, parity, NOBLOCK_VMIN, NOBLOCK_VTIME, rtscts);
	}

    /**
     * Initialize the TTY Serial Port To normalization, raw data
     * @param speed : initialize the TTY data baudrate
     * @param dataBits : initialize the TTY data-bits(8, 7, 6 or 5-bits)
     * @param stopBits : initialize the TTY stop-bits(1 or 2-bits)
     * @param parity : 0=None, 1=EVEN, 2=ODD
     * @param vmin : If vmin is 0 then read() function will be non-blocking
     * @param vtime : Set the timeouts for the terminal (if no data in "vtime" and "vmin" is not 0, timeout)
     * @return 0 is successful, others is fail(errno) to initialized TTY serial port
     * error code:
     * EBADF:Bad file descriptor, EFAULT:Bad address, EINTR:Interrupted system call
     */
    public int ttyInit(int speed, int dataBits, int stopBits, int parity, int vmin, int vtime)
    {
    	// Reuses the stored mRtsCts, so flow control set by an earlier init stays in force.
    	return ttyInit(speed, dataBits, stopBits, parity, vmin, vtime, mRtsCts);
    }

    /**
     * Initialize the TTY Serial Port to normalization, raw data
     * @param speed : initialize the TTY data baudrate
     * @param dataBits : initialize the TTY data-bits(8, 7, 6 or 5-bits)
     * @param stopBits : initialize the TTY stop-bits(1 or 2-bits)
     * @param parity : 0=None, 1=EVEN, 2=ODD
     * @param vmin : If vmin is 0 then read() function will be non-blocking
     * @param vtime : Set the timeouts for the terminal (if no data in "vtime" and "vmin" is not 0, timeout)
     * @param rtscts is enabled(true) or disabled(false)
     * @return 0 is successful, others is fail(errno) to initialized TTY serial port
     * error code:
     * EBADF:Bad file descriptor, EFAULT:Bad address, EINTR:Interrupted system call
     */
    public int ttyInit(int speed, int dataBits, int stopBits, int parity, int vmin, int vtime, boolean rtscts)
	{
    	int ret = -1;

    	// Validation failures return -1 without touching any stored state or calling native code.
    	// Speed is only checked for being non-negative, so values outside the TTY_Bxxxx list still
    	// reach nativeTtyInit.
    	if( speed < 0 ||
    		(vmin < 0) || (vtime < 0) ||
    	    ((dataBits != TTY_CS8) && (dataBits != TTY_CS7) && (dataBits != TTY_CS6) && (dataBits != TTY_CS5)) ||
	        ((stopBits != TTY_STOPB_1) && (stopBits != TTY_STOPB_2)) ||
	        ((parity != TTY_PAR_EVEN) && (parity != TTY_PAR_ODD) && (parity != TTY_PAR_NONE)) )
    		return 	ret;

    	// save baudrate
    	mSpeed = speed;
    	mRtsCts = rtscts;
    	// set tty read operation method(block or non-block)
    	if( (vmin > 0) && (vtime > 0) )
    		mReadBlock = true;
    	else
    		mReadBlock = false;

    	// mFd is passed as it is, so calling this before ttyOpen hands -1 to the native layer.
    	ret = nativeTtyInit(mFd, speed, dataBits, stopBits, parity, vmin, vtime, rtscts);

		return ret;
    }

    /**
     * Initialize a USB tty: blocking read (VMIN=1, VTIME=10) or polling read (VMIN=0, VTIME=0)
     * @param readBlock block or non-block read mode
     */
    public int ttyUsbInit(boolean readBlock){
    	int ret = -1;

    	// The mode is recorded before the native call, so it changes even if the USB init fails.
    	mReadBlock = readBlock;
    	if( readBlock )
    		ret = nativeTtyUsbInit(mFd, BLOCK_VMIN, BLOCK_VTIME);
    	else
    		ret = nativeTtyUsbInit(mFd, NOBLOCK_VMIN, NOBLOCK_VTIME);

    	return ret;
    }

    /**
     * Initialize a USB tty: blocking read with the given timeout, or polling read
     * @param readBlock block or non-block read mode
     * @param timeout millisecond, used only in blocking mode (converted to VTIME tenths of a second)
     */
    public int ttyUsbInit(boolean readBlock, int timeout){
    	int ret = -1;

    	// As above, the read mode is stored whether or not the native call succeeds.
    	mReadBlock = readBlock;
    	if( readBlock )
    		ret = nativeTtyUsbInit(mFd, BLOCK_VMIN, timeout/100);
    	else
    		ret = nativeTtyUsbInit(mFd, NOBLOCK_VMIN, NOBLOCK_VTIME);

    	return ret;
    }

    /**
     * <br>Reads data using the current read mode (see isReadBlock()).</br>
     * @return received data length; 0 - timeout or no data, -1 - fail or error
     */
    public int ttyRead(byte[] readBuf){
    	// readBuf must be non-null. The whole array is offered to the native read.
    	return nativeTtyRead(mFd, mReadBlock, readBuf, 0, readBuf.length);
    }

    public int ttyRead(byte[] readBuf, int bufLen){
    	// bufLen is not checked against readBuf.length here.
    	return nativeTtyRead(mFd, mReadBlock, readBuf, 0, bufLen);
    }

    public int ttyRead(byte[] readBuf, int offset, int bufLen){
    	// offset and bufLen go to the native read unchecked. Keeping offset + bufLen within
    	// readBuf is up to the caller.
    	return nativeTtyRead(mFd, mReadBlock, readBuf, offset, bufLen);
    }

    /**
     * <br>Reads data through the native block read function, passing the current read mode (see isReadBlock()).</br>
     * @return received data length; 0 - timeout or no data, -1 - fail or error
     */
    public int ttyReadBlock(byte[] readBuf)
    {
    	// Same arguments as ttyRead, but routed to the separate native block-read entry.
    	return nativeTtyReadBlock(mFd, mReadBlock, readBuf, 0, readBuf.length);
    }

    public int ttyReadBlock(byte[] readBuf, int bufLen)
    {
    	return nativeTtyReadBlock(mFd, mReadBlock, readBuf, 0, bufLen);
    }

    public int ttyReadBlock(byte[] readBuf, int offset, int bufLen)
    {
    	// offset and bufLen are not checked here.
    	return nativeTtyReadBlock(mFd, mReadBlock, readBuf, offset, bufLen);
    }

    /**
     * <br> Write data to the Serial Port. The data is being written thought the file descripter 'fd'.</br>
     * @param data
     * @return The method returns the number of bytes successful written, 0 - no character written, -1 - fail or error
     */
    public int ttyWrite(byte[] data)
    {
    	// data must be non-null. The whole array is written.
    	return nativeTtyWrite(mFd, data, 0, data.length);
    }

    public int ttyWrite(byte[] data, int dataLen)
    {
    	return nativeTtyWrite(mFd, data, 0, dataLen);
    }

    public int ttyWrite(byte[] data, int offset, int dataLen)
    {
    	// offset and dataLen are not checked against data.length here.
    	return nativeTtyWrite(mFd, data, offset, dataLen);
    }

    /**
     * The method check if there is available data to read
     * @param fd file descriptor to check
     * @return 1:Data Available, 0:timeout or not available data, -1:Serial port fail or Error
     */
    public int ttySelect(int fd)
    {
    	// Uses the given fd, not mFd, so it can poll a descriptor this object does not own.
    	return nativeTtySelect(fd);
    }
    
    public int ttySelectTimeout(int fd, int s32Seconds) {
    	// s32Seconds is a count of whole seconds.
    	return nativeTtySelectTimeout(fd, s32Seconds);
    }

    /**
     * The method check if there is available data to read
     * @return 1:Data Available, 0:timeout or not available data, -1:Serial port fail or Error
     */
    public int ttySelect()
    {
    	return ttySelect(mFd);
    }

    /**
     * The method check if there is available data to read
     * @param timeout waitting receiving data time(second)
     * @return 1:Data Available, 0:timeout or not available data, -1:Serial port fail or Error
     */
    public int ttySelectTimeout(int timeout) {
    	// Polls this object's own descriptor. The timeout is in seconds, not milliseconds as in
    	// ttyUsbInit.
    	return ttySelectTimeout(mFd, timeout);
    }

    /**
     * Clear internal buffer
     */
    public int ttyClrBuffer() {
    	return nativeTtyClrBuffer(mFd);
    }

    private native static int nativeTtyOpen(String devName, int flags);
    private native static int nativeTtyClose(int fd);
    private native static int nativeTtyInit(int fd, int speed, int dataBits, int stopBits, int parity, int vmin, int vtime, boolean rtscts);
    private native static int nativeTtyUsbInit(int fd, int vmin, int vtime);
    private native static int nativeTtyRead(int fd, boolean readBlock, byte[] buf, int offset, int len);
    private native static int nativeTtyReadBlock(int fd, boolean readBlock, byte[] buf, int offset, int len);
    private native static int nativeTtyWrite(int fd, byte[] buf, int offset, int len);
    private native static int nativeTtySelect(int fd);
    private native static int nativeTtySelectTimeout(int fd, int secs);
    private native static int nativeTtyClrBuffer(int fd);
}

/*
 * Drives a PosPrinter through static state. initPrinter opens the device and attaches a listener,
 * printString and printBitMap load the printer cache and start a print, and stopPrinter releases
 * the device. The listener writes currentStatus and currentError from its callbacks. Each print
 * first resets both through initStatus, then waitStatus polls them every 10 ms, so a print call
 * blocks its caller until the printer reports finished, reports an error, or 60 seconds pass.
 * Results are 0 on success, the listener's error code, 100 on timeout, and 17 when no printer is
 * open or the wait throws. createQrCode separately renders a barcode into a packed bit buffer.
 */
package ru.quaralix.cachboxtouch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.pos.sdk.printer.PosPrinter;

import java.nio.ByteBuffer;
import java.util.Arrays;

import ru.quaralix.common.AndroidBmpUtil;
import ru.quaralix.common.GhLogger;

public class LimonBankPrinterHelper {
    private static final int PRINTER_ERROR_NO_PAPER		= 1;
    private static final int PRINTER_ERROR_OVER_HEAT	= 2;
    private static final int PRINTER_STATE_CHANGED 		= 3;
    private static final int PRINTER_ERROR_NO_BATTERY	= 4;
    private static int PRINT_TIMEOUT = 140;
	private static String[] mCharsets =  {
    	"CP437", "CP850", "CP860", "CP863", "CP865", "CP857",
    	"CP737", "CP928", "Windows-1252", "CP866", "CP852", "CP858",
    	"CP874", "Windows-775", "CP855", "CP862", "CP864", "GB18030",
    	"BIG5", "KSC5601","utf-8"};
	
	private static Context context_=null;
	private static PosPrinter mPosPrinter = null;
	private static PosPrinter.EventListener mListener=null;
	/**
	 * Written by the listener callback and read by the polling loop in waitStatus, hence volatile;
	 * -1 means no error has been reported since the last initStatus.
	 */
	private static volatile int currentError=-1;
	/**
	 * Holds the last INFO_STATE value from onInfo; it stays -1 until the printer reports a state
	 * after initStatus.
	 */
	private static volatile int currentStatus=-1;
	private static String targerStr="";
	private static boolean firstString=true;
	private static int lastStringCount=0;
	private static boolean isPortConnected = false;
	
	
    private static void saveBitmap(Bitmap bmp,int cnt)
    {
    }
	
    // Result: 4-byte width, 4-byte height (big-endian), then 1-bit rows packed MSB first
    public static byte[] createQrCode(String targetStr, int targetWidth, int targetHeight, int targetType)
    {
        byte[] res;
        // targetType is an ordinal into BarcodeFormat.values(); an out-of-range value throws here,
        // before the try, so the exception reaches the caller instead of producing the 8-byte zero
        // result.
        BarcodeFormat type = BarcodeFormat.values()[targetType];
		try
		{
			BitMatrix bitMatrix = new MultiFormatWriter().encode(targetStr, type, targetWidth, targetHeight);
		    int w = bitMatrix.getWidth();
		    int h = bitMatrix.getHeight();
		    
		    int byteLineWidth=0;
		    
		    Log.v("GH_TOZED_TAGET_SIZE",String.format("%dx%d", w,h));
		    
		    // Rows are rounded up to whole bytes, e.g. w=21 gives 21/8=2 plus 1 = 3 bytes per row,
		    // with the last 3 bits of each row left zero.
		    if ((w%8)==0) byteLineWidth=w/8;
		    else byteLineWidth=(w/8)+1;
		    
		    // The first 8 bytes are kept for the size header written after the loop, so every row
		    // offset below adds 8.
		    res=new byte[byteLineWidth*h+8];
		    
		    Arrays.fill(res, (byte)0);
		    
		    for (int y = 0; y < h; ++y)
		    {
		        for (int x = 0; x < w; ++x)
		        {
		        	if(bitMatrix.get(x, y))
		        	{
		        		byte temp=res[byteLineWidth*y+8+(x/8)];
		        		// Sets bit x%8 counted from the most significant end, e.g. x=10 lands in
		        		// byte 1 of the row with mask 0x80>>2 = 0x20.
		        		temp=(byte) (0x80 >>(x%8)| temp);
		        		res[byteLineWidth*y+8+(x/8)]=temp;
		            }
		        }
		    }
		    // ByteBuffer is big-endian by default, so w=21 becomes the bytes 00 00 00 15.
		    byte[] w_bytes = ByteBuffer.allocate(4).putInt(w).array();
		    byte[] h_bytes = ByteBuffer.allocate(4).putInt(h).array();
		    res[0]=w_bytes[0];
		    res[1]=w_bytes[1];
		    res[2]=w_bytes[2];
		    res[3]=w_bytes[3];
		    res[4]=h_bytes[0];
		    res[5]=h_bytes[1];
		    res[6]=h_bytes[2];
		    res[7]=h_bytes[3];
		}
		catch(Exception e)
		{
			// On any encoding failure the caller gets only a header with width 0 and height 0 and
			// no pixel rows.
			res=new byte[8];
			Arrays.fill(res, (byte)0);
			GhLogger.addLogString("lbpr", "QR create error: "+e.toString());
		}
	    return res;
    }

    
    /**
     * Maps small integer codes to bytes by range: 1 to 4 add one (2 gives 3), 5 to 11 add 8 (5
     * gives 0x0D), 17 to 19 subtract 17 (18 gives 1), 12 to 16 and 20 have fixed values, and every
     * other code, negatives included, gives 0.
     */
    private static byte codeParse(int code)
    {
    	byte res=0;
        switch (code) {
            case 12:
                res=0x15;
                break;
            case 13:
                res=0x21;
                break;
            case 14:
                res=0x22;
                break;
            case 15:
                res=0x24;
                break;
            case 16:
                res=0x25;
                break;
            case 17:
            case 18:
            case 19:
                res=(byte)(code-17);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                res=(byte)(0x08+code);
                break;
            case 20:
                res=(byte)(0xFF);
                break;	
            case 0:
                res=0;
                break;	
            case 1: 
            case 2: 
            case 3: 
            case 4: 
                res=(byte)(0x01+code);
                break;	
        }
    	
    	return res;
    }
    
    
    
    public static int printFeed()
    {
    	GhLogger.addLogString("lbpr","PRINT_FEED_REQUESTED");
    	// printString splits on newline, so this feeds four lines that each hold a single space,
    	// and the result is that print's return code.
    	return printString(" \n \n \n \n");
    }
    
    private static void createPrinterListener()
    {
    	
    	// The callbacks only record state; they do not wake the waiting thread, which sees a
    	// change on its next 10 ms check.
    	mListener=new PosPrinter.EventListener() {
			
			@Override
			public void onInfo(PosPrinter printer, int what, int extra) {
				GhLogger.log("lbpr", "onInfo: what= " +what+", extra= "+extra);
				if (PosPrinter.INFO_STATE==what) 
				{
					// Only INFO_STATE updates the status; all other info events are just logged.
					currentStatus=extra;
				}
			}
			
			@Override
			public void onError(PosPrinter printer, int what, int extra) {
				GhLogger.log("lbpr", "onError: what= " +what+", extra= "+extra);
				
                // Any what other than -1 ends the current waitStatus, which returns this value as
                // the print result.
                currentError=what;

                // The switch only picks the log text; the recorded error is the same in every
                // case.
                switch (what) {
                case 1:
                    GhLogger.log("lbpr",  "PRINTER_ERROR_OVER_HEAT");
                    break;

                case 2:
                    break;

                case 4:
                    GhLogger.log("lbpr",  "PRINTER_ERROR_STATE");
                    break;

                default :
                    GhLogger.log("lbpr",  "PRINTER_ERROR: "+what);
                    break;
                }				
			}
			
			@Override
			public void onCursorChanged(PosPrinter printer, int x, int y, int lastX,int lastY) {
				GhLogger.log("lbpr", "onCursorChanged: x= " + x+", y= "+y+", lastX= "+lastX+", lastY="+lastY);
			}
		};
		
		GhLogger.addLogString("lbpr", "Before set listener");
    	// Dereferences mPosPrinter, so this must run only after PosPrinter.open returned non-null,
    	// which initPrinter checks first.
    	mPosPrinter.setOnEventListener(mListener);
    	GhLogger.addLogString("lbpr", "After set listener");
    }
    
    public static void initPrinter(Context ctx)
    {
    	GhLogger.addLogString("lbpr","INIT_PRINTER_REQUESTED");
    	// If open fails, mPosPrinter stays null and every printString and printBitMap returns 17
    	// until the next successful init.
    	context_=ctx;
		mPosPrinter = PosPrinter.open();
		if (mPosPrinter!=null)
		{
			try
			{
			// If attaching the listener throws, the printer stays open without callbacks, so
			// waitStatus never sees a state change and each print returns 100 after the timeout.
			createPrinterListener();
			GhLogger.addLogString("lbpr","All objects created");
			}
			catch (Exception e)
			{
				GhLogger.addLogString("lbpr","objects create exception: "+e.toString());	
			}
		}
		else
		{
			GhLogger.addLogString("lbpr","Cant create printer object");
		}
    }
    
    
    public static void stopPrinter()
    {
    	GhLogger.addLogString("lbpr","STOP_PRINTER_REQUESTED");
    	if (mPosPrinter!=null)
    	{
    		// The listener is detached before release; afterwards printString and printBitMap return
    		// 17 until initPrinter runs again.
    		mPosPrinter.setOnEventListener(null);
    		mPosPrinter.release();
        	mPosPrinter=null;
        	mListener=null;
    	}
    }
    
    
    /**
     * Returns a fixed name; data is not read.
     */
    public static String getPrinterVersion(String data)
    {
    	String res="";
    	
    	GhLogger.addLogString("lbpr","PRINTER_VERSION_REQUESTED");
    	res="LIMON_BANK_PRINTER";
    	
    	
    	return res;
    }
    
    
    /**
     * With no error recorded and a state already reported, this returns 0 without touching the
     * printer. When nothing has been reported yet, or an error is pending, it prints a single
     * space and returns that print's result; that print also resets the recorded state.
     */
    public static int getPrinterStatus()
    {
    	int res=0;
    	if (currentStatus==-1 && currentError==-1) res=printString(" ");
    	else
    		if (currentError!=-1) res=printString(" ");
    		else
    			if (currentStatus==PosPrinter.STATE_FINISHED) res=0;
    			else res = 0;
    	// Nonzero results also go to the separate log2 file.
    	if (res!=0) GhLogger.log2("lbpr_errors","PRINTER_STATUS_ERROR: "+String.format("%d", res));
    	GhLogger.log("lbpr","PRINTER_STATUS_REQUESTED: "+String.format("%d", res));
    	return res;
    }
    
    private static void initStatus()
    {
    	// Must run before print() starts, or a FINISHED state or error left over from the previous
    	// job would end waitStatus at once.
    	currentStatus=-1;
    	currentError=-1;
    }
    
    // Polls the listener state until print finishes, an error arrives or 60 s pass
    private static int waitStatus()
    {
    	int res=0;
    	try
    	{
    	long timeStart = System.currentTimeMillis();
    	while (true)
    	{
    		// The sleep comes first, so the earliest return is after about 10 ms.
    		Thread.sleep(10);
    		long elapsed = System.currentTimeMillis() - timeStart;
    		// Finished is checked before errors, so if both are set within one 10 ms window the
    		// print counts as successful.
    		if (currentStatus==PosPrinter.STATE_FINISHED) {GhLogger.addLogString("lbpr","PRNIT_FINISH_DETECTED");break;}
    		if (currentError!=-1) {GhLogger.addLogString("lbpr",String.format("PRNIT_ERROR detected %d",currentError));res=currentError;break;}
    		// A printer that never calls back yields 100 after just over 60000 ms.
    		if (elapsed>60000) {GhLogger.addLogString("lbpr",String.format("PRNIT_ERROR printer answer tomeout detected"));res=100;break;}
    	}
    	}
    	catch (Exception ex)
    	{
    		// An InterruptedException from sleep, or any other exception, maps to 17, the same
    		// code as a missing printer.
    		res=17;
    		GhLogger.addLogString("lbpr","PRINT_STRING wait status exception: "+ex.toString());
    	}
    	
    	return res; 
    }
    
    public static int printString(String text)
    {
    	int res=0;
    	GhLogger.addLogString("lbpr","PRINT_STRING_REQUESTED: "+text);
    	
    	if (mPosPrinter==null) 
    	{
    		GhLogger.addLogString("lbpr","PRINT_SKIP printer==null");	
    		res=17;
    	}
    	else
    	{
    	initStatus();	
    	// The cache is cleared and the parameters are reapplied on every call, so each print
    	// carries only this text, at font size 20 with align 0.
    	mPosPrinter.cleanCache();
    	PosPrinter.Parameters param = mPosPrinter.getParameters();
    	param.setFontSize(20);
    	param.setPrintAlign(0);
    	param.setFontName(Environment.getRootDirectory().toString()+"/fonts/DroidSansMono.ttf");
    	mPosPrinter.setParameters(param);
    	// split drops trailing empty strings, so newlines at the end of text add no blank lines,
    	// while an empty text still gives one empty line.
    	String [] strings=text.split("\n");
    	
    	for (String line:strings)
    	{
    		mPosPrinter.addTextToCurCache(line);
    	}
    	// print() only starts the job; completion is reported later through the listener.
    	mPosPrinter.print();
    	
    	res=waitStatus();
    	}
    	return res;
    }
    
    
    public static int printBitMap(Context ctx,byte[] bitmapArray,int walkSize)
    {
    	int res=0;
    	GhLogger.log("lbpr","PRINT_BITMAP_REQUESTED");
    	if (mPosPrinter==null)
    	{
    		GhLogger.addLogString("lbpr","PRINT_SKIP printer==null");
    		return 17;
    	}
    	
    	PosPrinter.Parameters param = mPosPrinter.getParameters();
    	// Align 1 holds only until the next printString, which sets align 0 again.
    	param.setPrintAlign(1);
    	mPosPrinter.setParameters(param);
		
    	initStatus();
		// The bytes go through a file: decoded by BitmapFactory, saved as BMP to the fixed path
		// quaralix/qr_code.bmp, which each call overwrites, then added to the printer by path.
		Bitmap srcBmp=BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
		String qrPath=Environment.getExternalStorageDirectory().toString()+"/quaralix/qr_code.bmp";
		AndroidBmpUtil bmpUtil=new AndroidBmpUtil();
		bmpUtil.save(srcBmp, qrPath);
		mPosPrinter.addBmpToCurCache(qrPath);
		mPosPrinter.print();
		res=waitStatus();
    	return res;
    }
}

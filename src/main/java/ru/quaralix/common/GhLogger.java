/*
 * Writes log lines to logcat and to per-prefix text files on external storage, opening the file in
 * append mode and closing it on each call. addLogString, log and baLog honour the logOn switch and
 * write log_java_<prefix>.txt in the storage root; log2 always writes, into quaralix/logs.
 * Exceptions while writing are swallowed, so a failed write only loses that line.
 * byteArrayToString turns bytes into uppercase hex for baLog.
 */
package ru.quaralix.common;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GhLogger {
	
	private static boolean logOn=true;
	public static void addLogString(String prefix,String txt)
	{
		if (logOn) {
			try {
			Log.v(prefix, "GH_LOGGER: "+txt);
			// The timestamp has no date part, so lines from different days in one file are told
			// apart only by their order.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
			String datetimeString= sdf.format(new Date());
            String path = Environment.getExternalStorageDirectory().toString();
            FileOutputStream fOut = new FileOutputStream(path + "/log_java_"+prefix+".txt",true);
            BufferedWriter bw=new BufferedWriter(new OutputStreamWriter(fOut));
            bw.write(datetimeString+": "+txt);
            bw.newLine();
            bw.close();
            fOut.close();
			}
			catch (Exception e)
			{
			}
		}
		
	}
	
	public static String byteArrayToString(byte [] mas)
	{
		// When logging is off this returns an empty string even for a null array, because this
		// check runs before the null check.
		if (logOn==false) return "";
		String res="";
		
		if (mas==null) return null;
		if (mas.length==0) return "";
		
		for (int i=0;i<mas.length;++i)
		{
			String tempStr=byteToString(mas[i]);
			// Pads each byte to two digits: 0x0A gives "A", then "0A".
			if (tempStr.length()==1) tempStr="0"+tempStr;
			res=res+tempStr;	
		}
		// В верхний регистр
		res=res.toUpperCase();
		
		return res;
	}
	
	public static void baLog(String prefix,byte [] mas)
	{
		log(prefix,byteArrayToString(mas));
	}
	
	public static void log(String prefix,String txt)
	{
		addLogString(prefix, txt);
	}
	
	private static String byteToString( byte buf )
	{
		// Adding 256 maps negative bytes into 128..255, e.g. -1 becomes 255, which prints as "ff"
		// before upper-casing.
		String str=Integer.toHexString( buf>=0?buf:buf+256 );
		return str.toUpperCase();
	}
	
	/**
	 * Ignores logOn and writes under quaralix/logs. If that directory does not exist, opening the
	 * file throws and the line is silently lost.
	 */
	public static void log2(String prefix,String txt)
	{
		try {
			Log.v(prefix, "GH_LOGGER: "+txt);
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
			String datetimeString= sdf.format(new Date());
            String path = Environment.getExternalStorageDirectory().toString();
            FileOutputStream fOut = new FileOutputStream(path + "/quaralix"+"/logs/log_java_"+prefix+".txt",true);
            BufferedWriter bw=new BufferedWriter(new OutputStreamWriter(fOut));
            bw.write(datetimeString+": "+txt);
            bw.newLine();
            bw.close();
            fOut.close();
		}
		catch (Exception e)
		{
		}
	}
}

/*
 * Starts barcode scans on behalf of JavaScript-exposed callers and routes each result back through
 * a broadcast receiver. Every start method validates the timeout and callback, stores the timeout
 * in the GlobalTransData singleton, and registers a new BarcodeBroadcastReceiver for the action
 * held in ScanBroadCast. It then reads system properties to choose a route: a broadcast to a
 * system scan service (a special or a ZXing action), or a local capture activity. setScanBroadCast
 * and setContinueScanTimeout only change fields read by later start calls, so they must be called
 * before the start call they should affect.
 */
package com.tormerix.services;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnBarcodeCallBack;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.verify.DataVerify;
import com.tormerix.zbar.ZbarScanActivity;
import com.tormerix.zxing.MipcaActivityCapture;

/**
 * Each start method repeats the same sequence. They differ only in which receiver flag is set,
 * which extras go into the service broadcast, and which local activity is launched.
 */
public class ScanBinder extends BaseService {

	/**
	 * Holds the callback from the most recent start call; each start call overwrites it.
	 */
	private OnBarcodeCallBack barcode_callback= null;
	/**
	 * Holds the receiver built by the most recent start call. Each start call replaces it with a
	 * newly registered instance.
	 */
	private BarcodeBroadcastReceiver receiver= null;
	/**
	 * Action string used for the receiver's IntentFilter. It is read when a start method builds
	 * its filter, so changing it affects only receivers registered afterwards.
	 */
	private String ScanBroadCast="BarcodeResultAction";
	
	/**
	 * Sent as the continueTimeout extra by the two uninterrupted start methods. It stays 0 unless
	 * setContinueScanTimeout is called first.
	 */
	private int continueTimeout=0;
		

	/**
	 * Stores the context in the androidContext field, which every registration, broadcast and
	 * activity launch in this class goes through.
	 */
	public ScanBinder(@NonNull Context context){
		LogUtil.si(getClass(), "创建扫码句柄");
		LogUtil.si(getClass(), "Create the scan handle");
		this.androidContext = context;
	}
	/**
	 * Single-shot scan with no extra options. The special-scan broadcast carries only the scan
	 * type, the ZXing broadcast carries no extras, and the local path opens MipcaActivityCapture.
	 */
	@JavascriptInterface
	public void startScan(long timeout,@NonNull OnBarcodeCallBack barcodeCallBack) throws Exception {
		LogUtil.si(getClass(), "跳转到扫码界面");
		LogUtil.si(getClass(), "Jump to the scan interface");
		// Both validations run before any field or global is written. If either one throws, the
		// previous callback, timeout and receiver are left untouched.
		validateMinNumber(timeout, "timeout", 0L);
		validateNull(barcodeCallBack, "barcodeCallBack");
		barcode_callback=barcodeCallBack;
		// The timeout goes into a shared singleton rather than into the intent. Any reader of
		// GlobalTransData sees the value from the latest start call.
		GlobalTransData.getInstance().ScanTimeout=timeout;
		receiver=new BarcodeBroadcastReceiver(barcode_callback,this.androidContext);
		IntentFilter filter=new IntentFilter(ScanBroadCast);
		// These checks only log and never return. A null androidContext therefore still reaches
		// registerReceiver below and fails there.
		if(receiver==null)
		{
			LogUtil.si(getClass(), "receiver为空");
			LogUtil.si(getClass(), "receiver is empty");
			
		}
		if(filter==null)
		{
			LogUtil.si(getClass(), "filter为空");
			LogUtil.si(getClass(), "filter is empty");
		}
		if(androidContext==null)
		{
			LogUtil.si(getClass(), "mContext为空");
			LogUtil.si(getClass(), "mContext is empty");
		}
		// The permission argument means only broadcasters holding
		// BarcodeBroadcastReceiver.PERMISSION reach this receiver. The null scheduler runs
		// onReceive on the main thread.
		androidContext.registerReceiver(receiver, filter, BarcodeBroadcastReceiver.PERMISSION, null);
		// Only the exact string "true" selects the system-service path. A missing property (null)
		// or any other value, such as "false" or "TRUE", falls through to the local activity.
		String scanServiceSupport=AppUtil.getProp("ro.scan.ifscanservicesupport", null);
		if(scanServiceSupport!=null&&scanServiceSupport.equals("true"))
		{
			LogUtil.si(getClass(), "存在扫码服务，不使用本地资源");
			LogUtil.si(getClass(), "There is a scan service，do not use local resources");
			// The persist.sys fallback is read only when the ro property is absent, not when it
			// holds "false". For example, ro unset and persist "true" gives the special scan,
			// while ro "false" and persist "true" gives ZXing.
			String ifusespecial=AppUtil.getProp("ro.scan.ifusespecialscan", null);
			if(ifusespecial==null)
			{
				ifusespecial=AppUtil.getProp("persist.sys.usespecialscan", null);
			}
			if(ifusespecial!=null&&ifusespecial.equals("true"))
			{
				LogUtil.si(getClass(), "系统配置使用特殊扫码！");
				LogUtil.si(getClass(), "Special scan code for system configuration!");
				// The same ro-then-persist fallback applies to the type. When both properties are
				// unset, the type defaults to "1".
				String type=AppUtil.getProp("ro.scan.specialscantype", null);
				if(type==null)
				{
					type=AppUtil.getProp("persist.sys.specialscantype", "1");
				}
				LogUtil.si(getClass(), "扫码编码"+type);
				LogUtil.si(getClass(), "Sweep code coding "+type);
				Intent intent=new Intent("android.intent.action.SPECIAL_SCAN");
				intent.putExtra("ro.scan.specialscantype", type);
				androidContext.sendBroadcast(intent);
			}
			else
			{
				Intent intent=new Intent("android.intent.action.ZXING_SCAN");
				androidContext.sendBroadcast(intent);
			}
		}
		else
		{
			// verifyScan runs only on the local path, before the activity starts.
			// FLAG_ACTIVITY_NEW_TASK is needed because Android rejects startActivity from a
			// non-Activity context without it.
			DataVerify.getInstance().verifyScan();
			Intent intent=new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(androidContext, MipcaActivityCapture.class);
			androidContext.startActivity(intent);
		}
		
	}
	/**
	 * The ifneedSwich value is added only to the SPECIAL_SCAN broadcast. The ZXing broadcast and
	 * the local activity path never receive it.
	 */
	@JavascriptInterface
	public void startScan(long timeout, boolean ifneedSwich,@NonNull OnBarcodeCallBack barcodeCallBack) throws Exception {
		LogUtil.si(getClass(), "跳转到扫码界面");
		LogUtil.si(getClass(), "Jump to the scan interface");
		validateMinNumber(timeout, "timeout", 0L);
		validateNull(barcodeCallBack, "barcodeCallBack");
		barcode_callback=barcodeCallBack;
		GlobalTransData.getInstance().ScanTimeout=timeout;
		receiver=new BarcodeBroadcastReceiver(barcode_callback,this.androidContext);
		IntentFilter filter=new IntentFilter(ScanBroadCast);
		if(receiver==null)
		{
			LogUtil.si(getClass(), "receiver为空");
			LogUtil.si(getClass(), "receiver is empty");
			
		}
		if(filter==null)
		{
			LogUtil.si(getClass(), "filter为空");
			LogUtil.si(getClass(), "filter is empty");
		}
		if(androidContext==null)
		{
			LogUtil.si(getClass(), "mContext为空");
			LogUtil.si(getClass(), "mContext is empty");
		}
		androidContext.registerReceiver(receiver, filter, BarcodeBroadcastReceiver.PERMISSION, null);
		String scanServiceSupport=AppUtil.getProp("ro.scan.ifscanservicesupport", null);
		if(scanServiceSupport!=null&&scanServiceSupport.equals("true"))
		{
			LogUtil.si(getClass(), "存在扫码服务，不使用本地资源");
			LogUtil.si(getClass(), "There is a scan service，do not use local resources");
			String ifusespecial=AppUtil.getProp("ro.scan.ifusespecialscan", null);
			if(ifusespecial==null)
			{
				ifusespecial=AppUtil.getProp("persist.sys.usespecialscan", null);
			}
			if(ifusespecial!=null&&ifusespecial.equals("true"))
			{
				LogUtil.si(getClass(), "系统配置使用特殊扫码！");
				LogUtil.si(getClass(), "Special scan code for system configuration!");
				String type=AppUtil.getProp("ro.scan.specialscantype", null);
				if(type==null)
				{
					type=AppUtil.getProp("persist.sys.specialscantype", "1");
				}
				LogUtil.si(getClass(), "扫码编码"+type);
				LogUtil.si(getClass(), "Sweep code coding "+type);
				Intent intent=new Intent("android.intent.action.SPECIAL_SCAN");
				intent.putExtra("ro.scan.specialscantype", type);
				intent.putExtra("ifneedswitch", ifneedSwich);
				androidContext.sendBroadcast(intent);
			}
			else
			{
				Intent intent=new Intent("android.intent.action.ZXING_SCAN");
				androidContext.sendBroadcast(intent);
			}
		}
		else
		{
			DataVerify.getInstance().verifyScan();
			Intent intent=new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(androidContext, MipcaActivityCapture.class);
			androidContext.startActivity(intent);
		}
		
	}
	/**
	 * Only broadcasts the stop action. It does not unregister the receiver, clear barcode_callback
	 * or reset the global timeout.
	 */
	@JavascriptInterface
	public void stopScan() {
		LogUtil.e(getClass(), "准备关闭扫码");
		Intent intent=new Intent("android.intent.action.STOP_SCAN");
		androidContext.sendBroadcast(intent);
	}
	/**
	 * Continuous variant: the receiver is built with the extra true flag. Both service broadcasts
	 * carry ifContinue=true and the current continueTimeout, while the local path launches the
	 * same capture activity without those extras.
	 */
	@JavascriptInterface
	public void startScanUninterrupt(long timeout, @NonNull OnBarcodeCallBack barcodeCallBack) throws Exception {
		LogUtil.si(getClass(), "跳转到扫码界面");
		LogUtil.si(getClass(), "Jump to the scan interface");
		validateMinNumber(timeout, "timeout", 0L);
		validateNull(barcodeCallBack, "barcodeCallBack");
		barcode_callback=barcodeCallBack;
		GlobalTransData.getInstance().ScanTimeout=timeout;
		// The third constructor argument is the only difference in receiver setup from startScan.
		receiver=new BarcodeBroadcastReceiver(barcode_callback,this.androidContext,true);
		IntentFilter filter=new IntentFilter(ScanBroadCast);
		if(receiver==null)
		{
			LogUtil.si(getClass(), "receiver为空");
			LogUtil.si(getClass(), "receiver is empty");
			
		}
		if(filter==null)
		{
			LogUtil.si(getClass(), "filter为空");
			LogUtil.si(getClass(), "filter is empty");
		}
		if(androidContext==null)
		{
			LogUtil.si(getClass(), "mContext is empty");
		}
		androidContext.registerReceiver(receiver, filter, BarcodeBroadcastReceiver.PERMISSION, null);
		String scanServiceSupport=AppUtil.getProp("ro.scan.ifscanservicesupport", null);
		if(scanServiceSupport!=null&&scanServiceSupport.equals("true"))
		{
			LogUtil.si(getClass(), "存在扫码服务，不使用本地资源");
			LogUtil.si(getClass(), "There is a scan service，do not use local resources");
			String ifusespecial=AppUtil.getProp("ro.scan.ifusespecialscan", null);
			if(ifusespecial==null)
			{
				ifusespecial=AppUtil.getProp("persist.sys.usespecialscan", null);
			}
			if(ifusespecial!=null&&ifusespecial.equals("true"))
			{
				LogUtil.si(getClass(), "系统配置使用特殊扫码！");
				LogUtil.si(getClass(), "Special scan code for system configuration!");
				String type=AppUtil.getProp("ro.scan.specialscantype", null);
				if(type==null)
				{
					type=AppUtil.getProp("persist.sys.specialscantype", "1");
				}
				LogUtil.si(getClass(), "扫码编码"+type);
				LogUtil.si(getClass(), "Sweep code coding "+type);
				Intent intent=new Intent("android.intent.action.SPECIAL_SCAN");
				intent.putExtra("ro.scan.specialscantype", type);
				intent.putExtra("ifContinue", true);
				// continueTimeout is read at call time. After setContinueScanTimeout(5000) this
				// extra is 5000; without that call it is 0.
				intent.putExtra("continueTimeout", continueTimeout);
				androidContext.sendBroadcast(intent);
			}
			else
			{
				// Unlike the single-shot methods, the ZXing route here also carries the
				// continuation extras, so the service receives them whether or not the special
				// scan is configured.
				Intent intent=new Intent("android.intent.action.ZXING_SCAN");
				intent.putExtra("ifContinue", true);
				intent.putExtra("continueTimeout", continueTimeout);
				androidContext.sendBroadcast(intent);
			}
		}
		else
		{
			DataVerify.getInstance().verifyScan();
			Intent intent=new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(androidContext, MipcaActivityCapture.class);
			androidContext.startActivity(intent);
		}
		
	}
	/**
	 * Combines the target selector with continuous scanning. Both service broadcasts carry target,
	 * ifContinue=true and continueTimeout, while the local path passes none of them.
	 */
	@JavascriptInterface
	public void startTargetScanUninterrupt(int target,long timeout, @NonNull OnBarcodeCallBack barcodeCallBack) throws Exception {
		LogUtil.si(getClass(), "跳转到扫码界面");
		LogUtil.si(getClass(), "Jump to the scan interface");
		validateMinNumber(timeout, "timeout", 0L);
		validateNull(barcodeCallBack, "barcodeCallBack");
		barcode_callback=barcodeCallBack;
		GlobalTransData.getInstance().ScanTimeout=timeout;
		// Built with the true flag as in startScanUninterrupt, so results are handled the same way
		// as in that continuous variant.
		receiver=new BarcodeBroadcastReceiver(barcode_callback,this.androidContext,true);
		IntentFilter filter=new IntentFilter(ScanBroadCast);
		if(receiver==null)
		{
			LogUtil.si(getClass(), "receiver为空");
			LogUtil.si(getClass(), "receiver is empty");
			
		}
		if(filter==null)
		{
			LogUtil.si(getClass(), "filter为空");
			LogUtil.si(getClass(), "filter is empty");
		}
		if(androidContext==null)
		{
			LogUtil.si(getClass(), "mContext为空");
			LogUtil.si(getClass(), "mContext is empty");
		}
		androidContext.registerReceiver(receiver, filter, BarcodeBroadcastReceiver.PERMISSION, null);
		String scanServiceSupport=AppUtil.getProp("ro.scan.ifscanservicesupport", null);
		if(scanServiceSupport!=null&&scanServiceSupport.equals("true"))
		{
			LogUtil.si(getClass(), "存在扫码服务，不使用本地资源");
			LogUtil.si(getClass(), "There is a scan service，do not use local resources");
			String ifusespecial=AppUtil.getProp("ro.scan.ifusespecialscan", null);
			if(ifusespecial==null)
			{
				ifusespecial=AppUtil.getProp("persist.sys.usespecialscan", null);
			}
			if(ifusespecial!=null&&ifusespecial.equals("true"))
			{
				LogUtil.si(getClass(), "系统配置使用特殊扫码！");
				LogUtil.si(getClass(), "Special scan code for system configuration!");
				String type=AppUtil.getProp("ro.scan.specialscantype", null);
				if(type==null)
				{
					type=AppUtil.getProp("persist.sys.specialscantype", "1");
				}
				LogUtil.si(getClass(), "扫码编码"+type);
				LogUtil.si(getClass(), "Sweep code coding "+type);
				Intent intent=new Intent("android.intent.action.SPECIAL_SCAN");
				intent.putExtra("ro.scan.specialscantype", type);
				intent.putExtra("target", target);
				intent.putExtra("ifContinue", true);
				intent.putExtra("continueTimeout", continueTimeout);
				androidContext.sendBroadcast(intent);
			}
			else
			{
				Intent intent=new Intent("android.intent.action.ZXING_SCAN");
				intent.putExtra("ifContinue", true);
				intent.putExtra("target", target);
				intent.putExtra("continueTimeout", continueTimeout);
				androidContext.sendBroadcast(intent);
			}
		}
		else
		{
			DataVerify.getInstance().verifyScan();
			Intent intent=new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(androidContext, MipcaActivityCapture.class);
			androidContext.startActivity(intent);
		}
		
	}
	/**
	 * Single-shot scan with a target. The target extra is added to both service broadcasts but not
	 * to the local activity launch.
	 */
	@JavascriptInterface
	public void startTargetScan(int target,long timeout,@NonNull OnBarcodeCallBack barcodeCallBack) throws Exception {
		LogUtil.si(getClass(), "跳转到扫码界面");
		LogUtil.si(getClass(), "Jump to the scan interface");
		validateMinNumber(timeout, "timeout", 0L);
		validateNull(barcodeCallBack, "barcodeCallBack");
		barcode_callback=barcodeCallBack;
		GlobalTransData.getInstance().ScanTimeout=timeout;
		// Uses the two-argument receiver constructor, as startScan does, not the continuous one.
		receiver=new BarcodeBroadcastReceiver(barcode_callback,this.androidContext);
		IntentFilter filter=new IntentFilter(ScanBroadCast);
		
		if(receiver==null)
		{
			LogUtil.si(getClass(), "receiver为空");
			LogUtil.si(getClass(), "receiver is empty");
			
		}
		if(filter==null)
		{
			LogUtil.si(getClass(), "filter为空");
			LogUtil.si(getClass(), "filter is empty");
		}
		if(androidContext==null)
		{
			LogUtil.si(getClass(), "mContext为空");
			LogUtil.si(getClass(), "mContext is empty");
		}
		androidContext.registerReceiver(receiver, filter, BarcodeBroadcastReceiver.PERMISSION, null);
		String scanServiceSupport=AppUtil.getProp("ro.scan.ifscanservicesupport", null);
		if(scanServiceSupport!=null&&scanServiceSupport.equals("true"))
		{
			LogUtil.si(getClass(), "存在扫码服务，不使用本地资源");
			LogUtil.si(getClass(), "There is a scan service，do not use local resources");
			String ifusespecial=AppUtil.getProp("ro.scan.ifusespecialscan", null);
			if(ifusespecial==null)
			{
				ifusespecial=AppUtil.getProp("persist.sys.usespecialscan", null);
			}
			if(ifusespecial!=null&&ifusespecial.equals("true"))
			{
				LogUtil.si(getClass(), "系统配置使用特殊扫码！");
				LogUtil.si(getClass(), "Special scan code for system configuration!");
				String type=AppUtil.getProp("ro.scan.specialscantype", null);
				if(type==null)
				{
					type=AppUtil.getProp("persist.sys.specialscantype", "1");
				}
				LogUtil.si(getClass(), "扫码编码"+type);
				LogUtil.si(getClass(), "Sweep code coding "+type);
				Intent intent=new Intent("android.intent.action.SPECIAL_SCAN");
				intent.putExtra("ro.scan.specialscantype", type);
				intent.putExtra("target", target);
				androidContext.sendBroadcast(intent);
			}
			else
			{
				Intent intent=new Intent("android.intent.action.ZXING_SCAN");
				intent.putExtra("target", target);
				androidContext.sendBroadcast(intent);
			}
		}
		else
		{
			DataVerify.getInstance().verifyScan();
			Intent intent=new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(androidContext, MipcaActivityCapture.class);
			androidContext.startActivity(intent);
		}
		
	}
	/**
	 * Zbar variant. The service path always sends the plain ZXing action without checking the
	 * special-scan properties, and the local path opens ZbarScanActivity. Unlike the other start
	 * methods, it skips DataVerify.verifyScan and the null-check logging.
	 */
	@JavascriptInterface
	public void startScanZbar(long timeout, @NonNull OnBarcodeCallBack barcodeCallBack)
			throws Exception {
		LogUtil.si(getClass(), "跳转到扫码界面");
		LogUtil.si(getClass(), "Jump to the scan interface");
		validateMinNumber(timeout, "timeout", 0L);
		validateNull(barcodeCallBack, "barcodeCallBack");
		barcode_callback=barcodeCallBack;
		GlobalTransData.getInstance().ScanTimeout=timeout;
		receiver=new BarcodeBroadcastReceiver(barcode_callback,this.androidContext);
		IntentFilter filter=new IntentFilter(ScanBroadCast);
		// Registered with the same permission and main-thread delivery as the other start methods,
		// so results reach barcode_callback through the same receiver path.
		androidContext.registerReceiver(receiver, filter, BarcodeBroadcastReceiver.PERMISSION, null);
		String scanServiceSupport=AppUtil.getProp("ro.scan.ifscanservicesupport", null);
		if(scanServiceSupport!=null&&scanServiceSupport.equals("true"))
		{
			LogUtil.si(getClass(), "存在扫码服务，不使用本地资源");
			LogUtil.si(getClass(), "There is a scan service，do not use local resources");
			Intent intent=new Intent("android.intent.action.ZXING_SCAN");
			androidContext.sendBroadcast(intent);
		}
		else
		{
			Intent intent=new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(androidContext, ZbarScanActivity.class);
			androidContext.startActivity(intent);
		}
	}
	
	/**
	 * Takes effect only in the filter built by the next start call. A receiver registered earlier
	 * keeps listening for the previous action.
	 */
	public void setScanBroadCast(String msg)
	{
		ScanBroadCast=msg;
	}
	/**
	 * Stores the value sent as the continueTimeout extra by startScanUninterrupt and
	 * startTargetScanUninterrupt. Call it before those methods for the value to be included.
	 */
	public void setContinueScanTimeout(int timeout)
	{
		continueTimeout=timeout;
	}
}

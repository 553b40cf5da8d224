/*
 * Exposes device-level and app-level actions to page script. Each method takes a sid, which
 * getActivity resolves to the calling window's activity. The methods launch system intents
 * (settings, dialer, SMS, browser, APK installer), report whether notifications are enabled, set
 * or clear the JPush alias, build storage paths, unzip archives, and restart or exit the app.
 * getDeviceIDin keeps a device identifier in the "pexStorage" service, so once it is stored, later
 * calls read it back instead of generating a new one.
 */
package com.dorvotra.powerapp.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.JavascriptInterface;

import cn.jpush.android.api.JPushInterface;

import com.dorvotra.powerapp.AppDefine;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.powerapp.core.PowerAssetManager;
import com.dorvotra.powerapp.utils.ZipUtils;

import java.io.File;
import java.util.UUID;

public class PowerWidgetOne extends BaseService {
		
	@JavascriptInterface
	public String isPushEnabled(int sid) {
		// Script gets the answer as the string "1" or "0" rather than a boolean.
		if (NotificationsUtils.isNotificationEnabled(getActivity(sid))) {
			return "1";
		} else {
			return "0";
		}
	}
	
	@JavascriptInterface
	public String openSysSetting(int sid) {
		Intent intent = new Intent("android.settings.SETTINGS");
		getActivity(sid).startActivity(intent);
		return "1";
	}
	
	@JavascriptInterface
	public void exit(int sid) {
		// Finishes each activity the service manager tracks, then ends the process with
		// System.exit(0), so nothing after this call runs.
		for (Activity activity : PowerApplication.getInstance().getServiceManagerInstance().getAllActivity()) {
			activity.finish();
		}
		System.exit(0);
	}
	
	@JavascriptInterface
	public String getBasePath(int sid, String dir) {
		// Each mkdir creates a single level and its result is ignored, so an existing folder is
		// not an error. For dir "img" the result is <external storage>/dorvotra/img/ with a
		// trailing separator, so script can append a file name directly.
		File dirFile = Environment.getExternalStorageDirectory();
		dirFile = new File(dirFile, "dorvotra");
		dirFile.mkdir();
		dirFile = new File(dirFile, dir);
		dirFile.mkdir();
		return dirFile.toString() + File.separator;
	}
	
	@JavascriptInterface
	public String getAppBasePath(int sid) {
		// Run mode 0 gives an empty base path; any other mode uses the run directory from
		// PowerAssetManager.
		if (AppDefine.getmRunMode() == 0) {
			return "";
		}
		else {
			return PowerAssetManager.getRunDir(getActivity(sid));
		}
	}
	
	@JavascriptInterface
	public int unzip(int sid, String path){
		// Returns 1 on success and 0 when decompress throws; the error is only logged.
		int nRet = 1;
		try {
			ZipUtils.decompress(path);
		} catch (Exception e) {
			nRet = 0;
			Log.e("unzip error", "解压缩：" + path + " 失败：" + e.getMessage() );
		}
		return nRet;
	}
	
	@JavascriptInterface
	public void reboot(int sid) {
		// Restarts through the package's own launch intent, with CLEAR_TOP so activities above an
		// existing instance are removed.
		Intent intent = getActivity(sid).getPackageManager().getLaunchIntentForPackage(getActivity(sid).getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		getActivity(sid).startActivity(intent);
	}
	
	/**
	 * 安装并打开未安装的APK文件
	 */
	@JavascriptInterface
	public void installApp(int sid, final String fileName) {
		WindowActivity activity = (WindowActivity) getActivity(sid);
		File file = new File(fileName);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 兼容android7.0安装apk问题
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Log.e("----===========", PowerApplication.getInstance().getPackageName());
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
			// 如果APK安装包与您的目标SDK之间的版本为Android 7.0及以上，则必须提供一个FileProvider为您的包装网址
			Uri contentUri = FileProvider.getUriForFile(PowerApplication.getInstance(),
					PowerApplication.getInstance().getPackageName() + ".fileprovider", file);
			i.setDataAndType(contentUri, "application/vnd.android.package-archive");
		} else {
			i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		}
		activity.startActivity(i);
	}
	
	@JavascriptInterface
	public String getDeviceID(int sid) {
		WindowActivity activity = (WindowActivity) getActivity(sid);
		return this.getDeviceIDin(activity);
	}
	
	public String getDeviceIDin(Context context) {
		PowerStorage storage = (PowerStorage) PowerApplication.getInstance().getServiceManagerInstance().getService("pexStorage");
		String deviceID = storage.getItemEx(context, "USER_DEVICE_ID");
		// A new ID is needed when none is stored, when the stored value is empty or only spaces ("
		// *" also matches ""), or when it is all zeros.
		if (null ==deviceID || deviceID.matches(" *") || deviceID.matches("[0]+") ) {
			TelephonyManager phoneMgr=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			try {
			    // A null, blank or all-zero telephony ID is turned into an exception, so those
			    // cases and any failure of getDeviceId fall through to a random UUID.
			    deviceID = phoneMgr.getDeviceId();
			    if (null == deviceID) {
			    	throw new Exception();
			    }
			    deviceID = deviceID.trim();
			    if ("".equals(deviceID)|| deviceID.matches("[0]+")) {
			    	throw new Exception();
			    }
			}
			catch (Exception e) {
				deviceID = UUID.randomUUID().toString();
		    }
			// Persisting the chosen value lets later calls return the same ID without querying the
			// phone again.
			storage.setItemEx(context, "USER_DEVICE_ID", deviceID);
		}
		return deviceID;
	}
	
	@JavascriptInterface
	public void dial(int sid, String phoneNum) {
		Uri uri = Uri.parse("tel:" + phoneNum);
		Intent intent = new Intent(Intent.ACTION_DIAL, uri);
		getActivity(sid).startActivity(intent);
	}
	
	@JavascriptInterface
	public void sendSms(int sid, String phoneNum, String content) {
		// An empty number opens the messaging app by MIME type with only the body filled in;
		// otherwise an smsto: URI also preselects the recipient.
		if ("".equals(phoneNum)) {
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.putExtra("sms_body", content);
			it.setType("vnd.android-dir/mms-sms");   
			getActivity(sid).startActivity(it);  
		} else {
			Uri uri = Uri.parse("smsto:" + phoneNum);   
			Intent intent = new Intent(Intent.ACTION_SENDTO,uri);   
			intent.putExtra("sms_body", content);   
			getActivity(sid).startActivity(intent);   
		}
	}
	
	@JavascriptInterface
	public void openUrl(int sid, String strUrl){
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri url = Uri.parse(strUrl);
		intent.setData(url);
		getActivity(sid).startActivity(intent);
	}
	
	@JavascriptInterface
	public void regPushUser(int sid, String userAlias) {
		WindowActivity activity = (WindowActivity) getActivity(sid);
		// Binds the JPush alias to this device; unRegPushUser passes null instead.
		JPushInterface.setAlias(activity, userAlias, null);
	}
	
	@JavascriptInterface
	public void unRegPushUser(int sid) {
		WindowActivity activity = (WindowActivity) getActivity(sid);
		JPushInterface.setAlias(activity, null, null);
	}
	
	@JavascriptInterface
	public String getPlatform(int sid) {
		// Script uses this constant to tell the platform apart.
		return "1"; // 1为Android
	}
}

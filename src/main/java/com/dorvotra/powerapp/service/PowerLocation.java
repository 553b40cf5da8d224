/*
 * Bridges the location client to page script: openLocation starts periodic fixes for one sid, each
 * fix is pushed to that page as a PowerGPS.onChange call, and closeLocation stops the client. The
 * sid and the open flag are shared fields, so only the most recently opened sid receives results.
 */
package com.dorvotra.powerapp.service;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;

public class PowerLocation extends BaseService implements BDLocationListener {
	// 定位相关
	public LocationClient mLocationClient;
	private boolean mBopened = false;
	private int mSid = -1;
	
	/**
	 * Does nothing until openLocation has set a sid, then drops the fix if the activity or WebView
	 * for that sid is gone. The script gets latitude and longitude as numbers and the address,
	 * city and city code as quoted strings.
	 */
	public void onReceiveLocation(BDLocation location){
		if (mSid == -1) return;
		Log.i("", "city is :" + location.getCity());
		WindowActivity winAct = (WindowActivity) getActivity(mSid);
		if (winAct == null)return;
		WebView webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(mSid);				
		if (webView == null) return;
		winAct.execScript(webView, "javascript:PowerGPS.onChange(" + location.getLatitude() +
				"," + location.getLongitude() + ",'" + 
				location.getAddrStr() + "','" + location.getCity() + "','" + location.getCityCode()
				+"');");
	}
	
	/**
	 * 打开定位
	 */
	@JavascriptInterface
	public void openLocation(int sid) {
		// The running client is stopped before its field is replaced, so the earlier client does
		// not keep reporting into this listener.
		if (mBopened) {
			closeLocation(sid);
		}
		mSid = sid;
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setCoorType("gcj02");// 设置坐标类型为gcj02
		// With a 5000 ms span the client keeps reporting, so onChange fires repeatedly until
		// closeLocation is called.
		option.setScanSpan(5000);// 设置发起定位请求的间隔时间为5000ms
		option.setIsNeedAddress(true);// 返回的定位结果包含地址信息

		mLocationClient = new LocationClient(getActivity(sid));
		mLocationClient.setLocOption(option);
		mLocationClient.registerLocationListener(this); // 注册监听函数
		mLocationClient.start();
		mBopened = true;

	}

	/**
	 * 关闭定位
	 */
	@JavascriptInterface
	public void closeLocation(int sid) {
		// The flag keeps a call made before any openLocation from touching a null client.
		if (mBopened) {
			mLocationClient.stop();
			mBopened = false;
		}
	}

}

/*
 * Bridges XMLHttpRequest-style calls from page JavaScript to native HTTP. Script first calls open
 * to register a request record under an op id, then fills it with setHeaders and setPostData. send
 * runs the request on a new thread, and close drops the record. The page's PowerNet.onData
 * callback reports 1 for success or -1 for failure, after which getData reads the response body.
 * The worker thread gets a fresh instance holding the sid, the op id and the same record object
 * from mMapData, so the body the thread writes is the one getData later reads.
 */
package com.dorvotra.powerapp.service;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.powerapp.service.utils.NetClient;

import java.util.HashMap;
import java.util.Map;

public class PowerXmlHttpMgr extends BaseService implements Runnable {
	/**
	 * Request records keyed by the op id that script passes to open; every other script call looks
	 * its record up here by that id.
	 */
	private Map<Integer,HttpData> mMapData = new HashMap<Integer,HttpData>(); 

	/**
	 * Set only on the per-send instance that send creates; run reads these fields because
	 * Runnable.run takes no arguments.
	 */
	private int mCurrentOpIDForThread = 0;
	private int mCurrentSidForThread = 0;
	private HttpData mHttpDataForThread = null;
	 
	
	public PowerXmlHttpMgr()
	{

	}
	//JavaScript
	/**
	 * 打开一个http连接
	 * @param id 连接id
	 * @param method 请求类型
	 * @param url url地址
	 * @param timeout 请求超时的时间
	 */
	@JavascriptInterface
	public void open(int sid,int id, String method, String url, int timeout )
	{

		HttpData httpData = new HttpData();
		httpData.method = method;
		httpData.url	= url;
		// A timeout of 0 means none was given and becomes 20000. The value becomes the Apache
		// client's socket read timeout, which is in milliseconds.
		if(timeout == 0)
			timeout = 20000;
		httpData.timeout = timeout;
		// Reusing an id replaces the earlier record, along with its headers, post data and
		// response.
		mMapData.put(id, httpData);

	}

	/**
	 * 关闭一个连接
	 */
	@JavascriptInterface
	public void close(int sid,int id)
	{
		mMapData.remove(id);
	}

	/**
	 * 设置http的header值
	 * @param value header的json字符串
	 */
	@JavascriptInterface
	public void setHeaders(int sid,int opid,String value)
	{
		HttpData httpData = mMapData.get(opid);
		// An unknown id is ignored, so calls made before open or after close have no effect.
		if (httpData == null)
			return;
		httpData.headerJsonString = value;
	}

	/**
	 * 设置一个请求post的值
	 * @param key key值
	 * @param value value值
	 */
	@JavascriptInterface
	public void setPostData(int sid,int opid, String encode, String key, String value)
	{
		HttpData httpData = mMapData.get(opid);
		if (httpData == null)
			return;
		// Fields are held in a map, so repeating a key keeps only the last value.
		httpData.mapPostData.put(key, value);
	}
	
	/**
	 * 执行请求 开启一个线程请求
	 */
	@JavascriptInterface
	public void send(int sid,int opid)
	{
		//send get/post
		PowerXmlHttpMgr httpMgr = new PowerXmlHttpMgr();
		// Each send gets its own instance, so several requests can run at once; only the record
		// itself is shared, by reference.
		httpMgr.mCurrentOpIDForThread = opid;
		httpMgr.mCurrentSidForThread = sid;
		httpMgr.mHttpDataForThread = mMapData.get(opid);
		new Thread(httpMgr).start();
	}


	/**
	 * 获取返回的数据
	 * @param opid
	 * @return
	 */
	@JavascriptInterface
	public String getData(int sid,int opid)
	{
		HttpData httpData = mMapData.get(opid);
		if (httpData == null)
		{
			Log.e("error", "错误，PowerXmlHttpMgr getData找不到数据，id:"+opid);
			// An unknown or closed id gives an empty string rather than null, after logging.
			return "";
		}
	
		// run swaps in a new empty buffer before the request starts, so a read made before
		// PowerNet.onData reports 1 may see an empty string.
		return httpData.sbRet.toString();
	}

	
	@Override
	public void run() {
		//这里进行网络请求
		int opid = mCurrentOpIDForThread;
		int sid  = mCurrentSidForThread;
		NetClient client = new NetClient();
		// The sid selects which WebView and activity receive the completion callback.
		WebView webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid);
		WindowActivity ctx = (WindowActivity) getActivity(sid);

		StringBuffer sb = new StringBuffer();
        try
		{
			// A fresh buffer per send stops a resent request from appending to the previous body.
			mHttpDataForThread.sbRet = new StringBuffer();
			// Only a case-insensitive "get" takes the GET path. Every other method string,
			// including null, is sent as a form POST.
			if ("get".equalsIgnoreCase(mHttpDataForThread.method))
			{
				client.doGet(mHttpDataForThread.url, mHttpDataForThread.getMapHeader(), mHttpDataForThread.timeout, mHttpDataForThread.sbRet);
			}
			else {
				client.doPost(mHttpDataForThread.url, mHttpDataForThread.getMapHeader(), mHttpDataForThread.mapPostData, mHttpDataForThread.timeout, mHttpDataForThread.sbRet);
			}

			// For op id 7 this builds javascript:PowerNet.onData(7,1);. The body is not passed
			// here; script fetches it with getData.
			sb.append("javascript:PowerNet.onData(");
			sb.append(opid);
			sb.append(",");
			sb.append(1);
			sb.append(");");
			ctx.execScript(webView, sb.toString());
		}
		catch (RuntimeException e)
		{
			// NetClient turns any request failure, including a non-200 status, into a
			// RuntimeException, so this branch reports -1 to script.
			sb.append("javascript:PowerNet.onData(");
			sb.append(opid);
			sb.append(",");
			sb.append(-1);
			sb.append(");");
			
			// If the error callback itself throws, that exception is swallowed and the worker
			// thread ends.
			try{
				ctx.execScript(webView, sb.toString());
			}
			catch (Exception ee)
			{
				
			}

		}

	}

}

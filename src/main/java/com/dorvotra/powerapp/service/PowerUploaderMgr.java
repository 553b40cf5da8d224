/*
 * Uploads a file for page script on a background thread: upload parses the JSON headers and
 * parameters, gathers the sid's activity and WebView into an UploadTask, optionally shows a
 * progress dialog, and starts an UploadJob. The job passes the task to NetClient.uploadFile, feeds
 * progress into the dialog and lets the dialog's cancel button stop the transfer through the
 * shared bNeedStop flag. The outcome goes back as PowerNet.onUploadRet with the caller's operID,
 * status '1' with the server response or '2' with an empty string.
 */
package com.dorvotra.powerapp.service;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.powerapp.service.utils.NetClient;

import java.util.Map;

public class PowerUploaderMgr extends BaseService {
	
	/**
	 * Holds everything one upload needs, shared between the calling thread, the dialog's button
	 * and the worker thread.
	 */
	private class UploadTask {
		public WindowActivity activity;
		public WebView webView;
		public int operID;
		public String url = "";
		public String filePath = "";
		public ProgressDialog progressDialog;
		public Thread thread = null;
		/**
		 * Set from the dialog's cancel button and polled by NetClient through needStop.
		 */
		public boolean bNeedStop = false;
		public Map paramMap = null;
		public Map headerMap = null;
	}
	
	private class UploadJob implements Runnable {
		private UploadTask mTask = null;
		
		public UploadJob(UploadTask task) {
			mTask = task;			
		}

		public void run() {
			NetClient netClient = new NetClient();
			NetClient.FileProcess process = new NetClient.FileProcess() {
				@Override
				public void onProcess(int pro) {
					if (mTask.progressDialog != null) {
						mTask.progressDialog.setProgress(pro);
					}
				}

				@Override
				public boolean needStop() {
					return mTask.bNeedStop;
				}
	        };
        	// Collects the server response body for the success callback.
        	StringBuffer ret = new StringBuffer();
        	if (netClient.uploadFile(mTask.url, mTask.filePath, mTask.headerMap, mTask.paramMap,0, ret, process)) {
        		// 上传成功，返回服务器的响应内容
        		mTask.activity.execScript(mTask.webView, "javascript:PowerNet.onUploadRet(" + 
        				mTask.operID + ",'1'," 
        				+ new Gson().toJson(ret.toString()) + ");");
        	} else {// 失败
        		mTask.activity.execScript(mTask.webView, "javascript:PowerNet.onUploadRet(" + 
        				mTask.operID + ",'2','');");
        	}
        	if (mTask.progressDialog != null) {
        		mTask.progressDialog.dismiss();
        	}
		}
		
	}
	
	/**
	 * 开始上传
	 * @param sid
	 * @param operID
	 */
	@JavascriptInterface
	public void upload(int sid, int operID, String url, String filePath, 
			String tokenStr, String paramStr,
			String title, boolean showProgress) {
		final UploadTask task = new UploadTask();
		
		Map paramMap = null;
		try {
			// A malformed or null paramStr leaves paramMap null instead of failing the upload;
			// tokenStr below is handled the same way.
			paramMap = new Gson().fromJson(paramStr, Map.class);
		} catch (Exception e) {
		}

		Map headerMap = null;
		try {
			headerMap = new Gson().fromJson(tokenStr, Map.class);
		} catch (Exception e) {
		}

		task.url = url;
		task.filePath = filePath;
		task.activity = (WindowActivity) getActivity(sid);
		task.webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid);
		task.operID = operID;
		task.paramMap = paramMap;
		task.headerMap = headerMap;
		
		if (showProgress) {
			task.progressDialog = new ProgressDialog(task.activity);
			task.progressDialog.setTitle(title); 
			task.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);			
			// With a maximum of 100, the values passed to onProcess are shown as percent.
			task.progressDialog.setMax(100);
	        task.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "取消",
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog,int whichButton)  
	                    {  
	                    	// Sets the flag the worker polls; the job still reports a result and
	                    	// dismisses the dialog when uploadFile returns.
	                    	task.bNeedStop = true;
	                    }
	                }
	             );		
	        task.progressDialog.show();	
		}
		
		task.thread = new Thread(new UploadJob(task));
		task.thread.start();
		
	}
}

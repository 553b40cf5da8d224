/*
 * Runs file downloads for page scripts, one thread per call, each keyed by a caller-chosen operID.
 * download records a task and can show a progress dialog with a cancel button. It also creates
 * parent folders and starts a DownloadJob. The job downloads through NetClient, feeds progress to
 * the dialog, and polls the task's stop flag. When it finishes, it calls PowerNet.onDownloadRet
 * with '1' for success or '2' for failure, then dismisses the dialog. Both the cancel button and
 * closeDownload only raise the stop flag.
 */
package com.dorvotra.powerapp.service;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.powerapp.service.utils.NetClient;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public class PowerDownloaderMgr extends BaseService {
	/**
	 * State for one download, shared by the script thread, the dialog's button and the job thread.
	 */
	private class DownloadTask{
		public String url = "";
		public String savePath = "";
		public ProgressDialog progressDialog = null;
		public WindowActivity activity = null;
		public WebView webView = null;
		public int operID = 0;
		public Thread thread = null;
		/**
		 * Volatile, so a stop set from the dialog or from closeDownload is seen by the download
		 * thread on its next poll.
		 */
		public volatile boolean bNeedStop = false;		
	}
	private class DownloadJob implements Runnable {
		private DownloadTask mTask;
		public DownloadJob(DownloadTask task) {
			this.mTask = task;
		}

		@Override
		public void run() {
			NetClient netClient = new NetClient();
			NetClient.FileProcess handler = new NetClient.FileProcess() {
				@Override
				public void onProcess(int val) {					
					// The dialog's maximum is 100, so the value is shown as a percentage.
					if(mTask.progressDialog != null)
						mTask.progressDialog.setProgress(val);
				}

				@Override
				public boolean needStop() {
					// NetClient asks this to decide whether to abort the transfer.
					return mTask.bNeedStop;
				}
			};
			if(netClient.downloadFile(mTask.url, mTask.savePath, handler)){
				mTask.activity.execScript(mTask.webView, "javascript:PowerNet.onDownloadRet(" + mTask.operID + ",'1');");
			}else{
				mTask.activity.execScript(mTask.webView, "javascript:PowerNet.onDownloadRet(" + mTask.operID + ",'2');");
			}
			if(mTask.progressDialog != null)
				mTask.progressDialog.dismiss();
		}		
	}
	/**
	 * Maps operID to its task; download adds entries, and only closeDownload removes them.
	 */
	private ConcurrentHashMap<Integer, DownloadTask> mMapTask = new ConcurrentHashMap<Integer, DownloadTask>();
	@JavascriptInterface
	public void download(int sid, int operID, String url, String savePath, String title, boolean showProgress){
		final DownloadTask task = new DownloadTask();
		synchronized (mMapTask) {
			// A duplicate operID is only logged; the new task replaces the old one in the map, so
			// closeDownload then stops only the newer one.
			if( mMapTask.containsKey(operID) )
			{
				Log.e("error", "error: PowerDowloaderMgr.download函数调用时传入了已经存在的operID:"+operID);
			}
			mMapTask.put(operID, task);
		}	
		task.url = url;
		task.savePath = savePath;
		task.activity = (WindowActivity) super.getActivity(sid);
		task.webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid);
		task.operID = operID;
		if(showProgress){
			// The dialog is built on the session's activity and shown before the thread starts.
			task.progressDialog = new ProgressDialog(task.activity);
			task.progressDialog.setTitle(title);
			task.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			task.progressDialog.setMax(100);
			task.progressDialog.setCanceledOnTouchOutside(false);
			task.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE  , "取消" , new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,	int which) {
					task.bNeedStop = true;					
				}
			});
			task.progressDialog.show();
		}
			
		// Creates each folder up to the last separator, leaving the file name itself to the
		// download.
		int fileSeparatorIndex = savePath.indexOf(File.separator);
		while(fileSeparatorIndex >= 0){
			String tempStr = savePath.substring(0, fileSeparatorIndex + 1);
			File tempFolder = new File(tempStr);
			if(!tempFolder.isDirectory()){
				tempFolder.mkdir();
			}
			fileSeparatorIndex = savePath.indexOf(File.separator, fileSeparatorIndex + 1);
		}	
	    task.thread = new Thread(new DownloadJob(task));

	    task.thread.start();
	}
	
	@JavascriptInterface
	public void closeDownload(int sid, int operID){
		synchronized (mMapTask) {
			DownloadTask task = mMapTask.remove(operID);
			if (task != null)
				task.bNeedStop = true;
		}	
	}
}

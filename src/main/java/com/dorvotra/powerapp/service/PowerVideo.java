/*
 * Starts a recording activity for page script and sends the recorded file path back, and plays a
 * video file through the system viewer. open remembers the sid so that onActivityResult, given the
 * recording screen's result intent, can find the page to call PowerVideo.onGetVideo on.
 */
package com.dorvotra.powerapp.service;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.RecordVideoActivity;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;

import java.io.File;

/**
 * 录像功能实现
 *
 */
public class PowerVideo extends BaseService {
	
	private int mCurrentSid = -1;
	
	@JavascriptInterface
	public void open(int sid, int quality, int timeLimit) {
		mCurrentSid = sid;
		Intent intent = new Intent(getActivity(sid), RecordVideoActivity.class);
		intent.putExtra("quality", quality);
		intent.putExtra("timeLimit", timeLimit);
		
		// The request code RESULT_GET_VIDEO marks this result, and the extras carry quality and
		// timeLimit for the recording screen.
		getActivity(sid).startActivityForResult(intent, WindowActivity.RESULT_GET_VIDEO);
	}

	/**
	 * 处理录像返回
	 * @param data
	 */
	public void onActivityResult(Intent data) {
		// Expects the result intent to carry a videopath extra.
		String path = data.getExtras().getString("videopath");
		WindowActivity activity = (WindowActivity) getActivity(mCurrentSid);
		WebView webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid);
		activity.execScript(webView, "javascript:PowerVideo.onGetVideo(\"" + path + "\");");
	}
	
	
	@JavascriptInterface
	@SuppressLint("NewApi")
	public void play(int sid, String path) {
		Intent intent=new Intent(Intent.ACTION_VIEW);
		File file = new File(path);
		file.getTotalSpace();
		
		// Hands the file URI to whichever app handles video/mp4 through ACTION_VIEW.
		intent.setDataAndType(Uri.fromFile(file), "video/mp4");
		getActivity(sid).startActivity(intent);
	}
}

/*
 * A WebChromeClient that shows page alerts and confirms as native dialogs and drives loading
 * feedback for http and https pages. At progress 0 it asks the "pexWindow" service to show toast
 * id 0 with this client as cancel callback, and at 100 it closes that toast. A thin horizontal
 * ProgressBar is lazily added to the top of the WebView. onCloseToast adds a WebReloadView banner
 * whose buttons, routed through onClick, dismiss it, reload the current URL or close the
 * WindowActivity.
 */
package com.dorvotra.powerapp.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.service.PowerWindow;
import com.dorvotra.powerapp.service.toast.ToastCancelCallback;
import com.dorvotra.powerapp.service.toast.WebReloadView;

public class PowerWebChromeClient extends WebChromeClient implements ToastCancelCallback,View.OnClickListener{ 
	private Activity mActivity = null;
	private WebView mWebView = null;
	private ProgressBar progressbar = null;
	private WebReloadView webReloadView = null;
	
	/**
	 * 构建函数，传入 ACTIVITY 窗口与 WEBVIEW 控件
	 * @param activity
	 * @param webView
	 */
	public PowerWebChromeClient(Activity activity,WebView webView) {
		this.mActivity = activity;
		this.mWebView = webView;
	}

	//处理 JS 提示框
	public boolean onJsAlert(WebView view, String url, String message,
			final JsResult result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity) .setTitle("信息提示") .setMessage(message) .setCancelable(false) .setIcon(
				PowerApplication.getInstance().getRserviceInstance().getRID("R.drawable.ic_launcher")) 
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				});
		builder.create().show();
		// Returning true tells the WebView this client handles the dialog, so only the OK button's
		// confirm resolves the result.
		return true;
	}
	
	//处理 JS 确认框
	public boolean onJsConfirm(WebView view, String url, String title,
			final JsResult result) {
		// Both buttons resolve the JsResult; back or outside-touch dismissal cancels it, so the page
		// never stays waiting.
		AlertDialog.Builder builder= new AlertDialog.Builder(mActivity); 	
		builder.setIcon(PowerApplication.getInstance().getRserviceInstance().getRID("R.drawable.ic_launcher"));
		builder.setTitle(title);
			/***确定按钮***/ 
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) { 
				 result.confirm(); 
		 	} 
		}); 
			/***取消按钮***/
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {
				result.cancel();
			} 
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				result.cancel();
			}
		});
		builder.create().show();
		return true;
	}
	
	//处理 JS 参数框
	public boolean onJsPrompt(final WebView view, String url,
			final String message, String defaultValue,
			final JsPromptResult result) {
		// Prompts fall through to the default WebChromeClient handling.
		return super.onJsPrompt(view, url, message, defaultValue, result);
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		String url = view.getUrl();
		Log.d("DEBUG PROGRESS", "progress:" + newProgress + ",url:" + url );
		if (url != null && !"".equals(url) && "http".equalsIgnoreCase(url.substring(0,4))){
			if (newProgress == 0){
				//如果传入 0 表示显示正在加载...
				PowerWindow wm = (PowerWindow) PowerApplication.getInstance().getServiceManagerInstance().getService("pexWindow");
				// Passes this client as the ToastCancelCallback for toast id 0, the same id closed
				// at 100.
				wm.toast(0, mActivity, false, true, 1, "正在加载...", 0, this);
			}else if (newProgress == 100){
				//获取进度条管理对象
				PowerWindow wm = (PowerWindow) PowerApplication.getInstance().getServiceManagerInstance().getService("pexWindow");
				if (wm != null){
					// Any exception from closing is swallowed so the progress bar below is still
					// updated.
					try{//关闭 ID 为 0 的进度条对话框
						wm.closeToast(0);
					}catch(Exception ex){}
				}
			}
			// Created once and reused for every later load; the layout height is 6 pixels, pinned
			// top-left across the full width.
			if (progressbar == null){
				progressbar = new ProgressBar(mActivity, null,android.R.attr.progressBarStyleHorizontal); 
				RelativeLayout.LayoutParams tmpParas = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 6); //此处 height:6px
				tmpParas.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				tmpParas.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				progressbar .setLayoutParams(tmpParas);
				view.addView(progressbar); 
			}
			// At 100 the bar is hidden; any other value re-shows it if an earlier load hid it,
			// e.g. 45 sets the bar to 45.
			if (newProgress == 100){
				progressbar.setVisibility(View.GONE); 
			}else { 
				if (progressbar.getVisibility() == View.GONE)
					progressbar.setVisibility(View.VISIBLE); 
				progressbar.setProgress(newProgress); 
			} 
		}
		// Always forwarded to super, whether or not the URL qualified.
		super.onProgressChanged(view, newProgress); 
	}

	public void onCloseToast() {
		// The null check keeps at most one banner attached; onClick resets the field after
		// removing it, so a later cancel can add a fresh one.
		if (webReloadView == null){
			webReloadView = new WebReloadView(mActivity);
			// Banner is 120 pixels tall, pinned top-left across the WebView's width.
			RelativeLayout.LayoutParams tmpParas = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 120);
			tmpParas.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			tmpParas.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			webReloadView.setLayoutParams(tmpParas);
			mWebView.addView(webReloadView);
			// Each of the three clickable views is wired only if its name resolves to an id; all
			// share this client's onClick.
			Integer viewId = PowerApplication.getInstance().getRserviceInstance().getRID("R.id.imageButton1");
			if (viewId != null){
				ImageButton imageButton = (ImageButton)webReloadView.findViewById(viewId);
				imageButton.setOnClickListener(this);
			}
			viewId = PowerApplication.getInstance().getRserviceInstance().getRID("R.id.txt_reload");
			if (viewId != null){
				TextView textView = (TextView)webReloadView.findViewById(viewId);
				textView.setOnClickListener(this);
			}
			viewId = PowerApplication.getInstance().getRserviceInstance().getRID("R.id.imageButton2");
			if (viewId != null){
				ImageButton imageButton = (ImageButton)webReloadView.findViewById(viewId);
				imageButton.setOnClickListener(this);
			}
		}
	}

	@Override
	public void onClick(View view) {
		Integer viewId = PowerApplication.getInstance().getRserviceInstance().getRID("R.id.imageButton1");
		// If an id does not resolve, viewId is null and the comparison throws when unboxing.
		if (view.getId() == viewId){
			//忽略请求
			mWebView.removeView(webReloadView);
			// Cleared so onCloseToast can create the banner again.
			webReloadView = null;
		}else
		{
			viewId = PowerApplication.getInstance().getRserviceInstance().getRID("R.id.txt_reload");
			if (view.getId() == viewId){
				//重新刷新
				mWebView.loadUrl(mWebView.getUrl());
				mWebView.removeView(webReloadView);
				webReloadView = null;
			}else
			{
				viewId = PowerApplication.getInstance().getRserviceInstance().getRID("R.id.imageButton2");
				// Assumes the activity passed to the constructor is a WindowActivity; any other
				// type throws ClassCastException here.
				if (view.getId() == viewId){
					//关闭窗口
					((WindowActivity)mActivity).close(-1);
				}
			}
		}
	}
}

/*
 * Bridges page scripts to the shared TcpCenter connection. connect unbinds before it binds, so
 * this object is registered only once, and it records the session. sendPack wraps exchange, method
 * and JSON text in a TcpPack. Every TCP event is forwarded to PowerIM.onIMEvent in the recorded
 * session's WebView.
 */
package com.dorvotra.powerapp.service;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.powerapp.net.TcpCenter;
import com.dorvotra.powerapp.net.TcpEvent;
import com.dorvotra.powerapp.net.TcpPack;

public class PowerIM extends BaseService implements TcpEvent {

	private int mCurrentSid = 0;
	@JavascriptInterface
	public void connect(int sid, String ip, int port) {
		TcpCenter.getInstance().unbindReciver(this);
		TcpCenter.getInstance().bindReciver(this);
		mCurrentSid = sid;
		TcpCenter.start(ip, port);
	}
	
	@JavascriptInterface
	public void disconnect(int sid) {
		TcpCenter.stop();
	}
	
	@JavascriptInterface
	public void sendPack(int sid, String exchange, String method, String jsonContent) {
		TcpPack tcpPack = new TcpPack();
		tcpPack.setAction(exchange);
		tcpPack.setMethod(method);
		tcpPack.setJsonParam(jsonContent);
		TcpCenter.getInstance().sendPack(tcpPack);
	}

	@Override
	public void onTcpEvent(String event, String obj) {
		// Events go to the session from the latest connect call, whatever session sent the
		// packets.
		WindowActivity activity = (WindowActivity)getActivity(this.mCurrentSid);
		WebView webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(this.mCurrentSid);
		activity.execScript(webView, "javascript:PowerIM.onIMEvent(" + toJsString(event) + ", " + toJsString(obj) + ");");
	}

	/**
	 * Gson turns the value into a quoted, escaped JavaScript string literal; String.valueOf makes
	 * a null into the text "null".
	 */
	private static String toJsString(String value) {
		return new Gson().toJson(String.valueOf(value));
	}
}

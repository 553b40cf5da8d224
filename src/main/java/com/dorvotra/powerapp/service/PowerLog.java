/*
 * Exposes log levels to page script: each method writes the message both to the Android log under
 * the JAVASCRIPT tag and to an SLF4J logger at the matching level, with log behaving the same as
 * info.
 */
package com.dorvotra.powerapp.service;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dorvotra.powerapp.core.BaseService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * log相关处理
 */
public class PowerLog extends BaseService {
	
	private Logger log = LoggerFactory.getLogger(PowerLog.class);
	
	@JavascriptInterface
	public void info(String json) {
		Log.i("JAVASCRIPT", json);
		log.info(json);
	}
	
	@JavascriptInterface
	public void log(String json) {
		Log.i("JAVASCRIPT", json);
		log.info(json);
	}
	
	@JavascriptInterface
	public void debug(String json) {
		Log.d("JAVASCRIPT", json);
		log.debug(json);
	}
	
	@JavascriptInterface
	public void warn(String json) {
		Log.w("JAVASCRIPT", json);
		log.warn(json);
	}
	
	@JavascriptInterface
	public void error(String json) {
		Log.e("JAVASCRIPT", json);
		log.error(json);
	}
}

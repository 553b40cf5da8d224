/*
 * Carries one HTTP request's method, URL, headers as JSON text, form fields, timeout and reply
 * buffer; getMapHeader parses the header JSON with Gson, or returns an empty map when the text is
 * empty.
 */
package com.dorvotra.powerapp.service;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class HttpData {
	public String method;
	public String url;
	public String headerJsonString = "";
	public Map<String, String> mapPostData = new HashMap<String, String>();
	public StringBuffer sbRet = null;
	public int timeout;
	
	public Map<String,String> getMapHeader(){
		HashMap<String,String> temp = new HashMap<String,String>();
		if("".equals(headerJsonString)){
			return temp;
		}else{
			return new Gson().fromJson(headerJsonString, temp.getClass());
		}
	}
}

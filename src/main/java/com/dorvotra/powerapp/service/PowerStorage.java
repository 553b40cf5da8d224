/*
 * Key-value string storage backed by one SharedPreferences file named PowerAppBS, offered to page
 * script through the sid methods and to native callers through the Context methods ending in Ex.
 * Each operation first calls init, which opens the file and a single editor once; the sid and
 * context arguments only trigger that, since the application instance is used either way. Every
 * write commits at once, so the change is stored when the call returns.
 */
package com.dorvotra.powerapp.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.core.BaseService;

import java.util.Map;

/**
 * localStorage相关处理
 */
public class PowerStorage extends BaseService {

	/**
	 * Shared by both sets of methods; stays null until the first init call.
	 */
	private SharedPreferences mPre = null;
	/**
	 * One editor is reused for all writes, and each put, remove or clear is committed right after
	 * it.
	 */
	private SharedPreferences.Editor mEditor = null;

	@JavascriptInterface
	public void init(int sid) {
		if (mPre == null) {
			mPre = PowerApplication.getInstance().getSharedPreferences("PowerAppBS", Context.MODE_PRIVATE);
			mEditor = mPre.edit();

		}
	}
	
	public void init(Context context) {
		if (mPre == null) {
			mPre = PowerApplication.getInstance().getSharedPreferences("PowerAppBS", Context.MODE_PRIVATE);
			mEditor = mPre.edit();

		}
	}
	/**
	 * 增加一个键值
	 * 如果已经存在那么，原来的数据将被覆盖
	 * @param sid
	 * @param key
	 * @param val
	 */
	@JavascriptInterface
	public void setItem(int sid, String key, String val) {
		init(sid);
		mEditor.putString(key, val);
		mEditor.commit();
		
	}
	
	/**
	 * 增加一个键值
	 * 如果已经存在那么，原来的数据将被覆盖
	 * @param key
	 * @param val
	 */
	public void setItemEx(Context context, String key, String val) {
		init(context);
		mEditor.putString(key, val);
		mEditor.commit();
		
	}
	/**
	 * 得到一个键名为key的键值
	 * 如果没有找到，那么将返回一个null
	 * @param sid
	 * @param key
	 */
	@JavascriptInterface
	public String getItem(int sid, String key) {
		init(sid);
		// A missing key gives null rather than an empty string.
		String val = mPre.getString(key, null);
		
		return val;
	}
	
	/**
	 * 得到一个键名为key的键值
	 * 如果没有找到，那么将返回一个null
	 * @param key
	 */
	public  String getItemEx(Context context, String key) {
		init(context);
		String val = mPre.getString(key, null);
		
		return val;
	}
	
	/**
	 * 删除一个键名为key的key-val
	 * @param sid
	 * @param key
	 */
	@JavascriptInterface
	public void removeItem(int sid, String key) {
		init(sid);
		mEditor.remove(key);
		mEditor.commit();
		
	}

	/**
	 * 删除一个键名为key的key-val
	 * @param key
	 */
	public void removeItemEx(Context context, String key) {
		init(context);
		mEditor.remove(key);
		mEditor.commit();
		
	}
	
	/**
	 * 得到存储的key-val数目
	 * @param sid
	 */
	@JavascriptInterface
	public int getItemCount(int sid) {
		init(sid);
		// The count is the size of getAll's map, so an empty store gives 0.
		Map<?,?> lstMap = mPre.getAll();
		return lstMap.size();
	}
	
	/**
	 * 得到key-val的总长度，目前未实现，固定返回-1
	 * @param sid
	 */
	@JavascriptInterface
	public long getTotalSize(int sid) {
		init(sid);
		return -1;
	}
	
	/**
	 * 清空所有存储的数据
	 * @param sid
	 */
	@JavascriptInterface
	public void clear(int sid) {
		init(sid);
		// Removes every key in the file, including ones written through the Ex methods.
		mEditor.clear();
		mEditor.commit();
	}
	

}

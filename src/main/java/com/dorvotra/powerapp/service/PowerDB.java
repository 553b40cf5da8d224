/*
 * Lets page scripts open a single SQLite database through SQLiteDBHelper and run statements or
 * queries on it. The first open keeps its helper for this object's lifetime, so later opens with
 * another path are ignored.
 */
package com.dorvotra.powerapp.service;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.powerapp.sysservice.AJAX_RET;

import java.util.List;
import java.util.Map;

public class PowerDB extends BaseService {
	private SQLiteDBHelper sqliteDBHelper = null;
	@JavascriptInterface
	public void open(int sid, String dbPath){
		if(sqliteDBHelper != null)
			return;
		
		Activity activity = super.getActivity(sid);
		
		Context context = activity.getBaseContext();
		sqliteDBHelper = new SQLiteDBHelper(context, dbPath);
	}
    
	@JavascriptInterface
	public String execSQL(int sid, String sql){
		AJAX_RET ajaxRet = new AJAX_RET();
		// Failures set retCode "1" together with a message; on success the AJAX_RET goes out
		// without any changes.
		if(sqliteDBHelper == null){
			ajaxRet.setRetCode("1");
			ajaxRet.setMsg("尚未执行open，无法执行sql");
		}else{
			try{
				sqliteDBHelper.execSql(sql);
			}catch(Exception e){
				ajaxRet.setRetCode("1");
				ajaxRet.setMsg("执行发生异常：" + e.getMessage());
			}
		}
		return ajaxRet.toJson();
	}

	@JavascriptInterface
	public String execQuery(int sid, String sql){
		if(sqliteDBHelper == null){
			// Returns an empty string, not a JSON array, when open has not run yet.
			return "";
		}else{
			List<Map> listRet = sqliteDBHelper.query(sql);
			Gson gson = new Gson();
			return gson.toJson(listRet);
		}
	}
}

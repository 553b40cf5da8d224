/*
 * Opens a named SQLite database at schema version 1 and runs caller-supplied SQL against it;
 * onCreate and onUpgrade create nothing. execSql runs statements on the writable database. query
 * returns each result row as a map from column name to the value read as a string.
 */
package com.dorvotra.powerapp.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SQLiteDBHelper extends SQLiteOpenHelper{ 
		//参数 : 上下文, 数据库名字, 默认null, 版本号 
	public SQLiteDBHelper(Context context, String dbName) { 
		super(context, dbName, null,1); 
	} 

	//创建数据库,执行数据库的初始化工作(建库,建表等) 
	public void onCreate(SQLiteDatabase db) { 


	} 


	//是否要升级 
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { 

	}	

	/**
	 * getWritableDatabase opens or creates the database file on first use; execSQL runs a single
	 * statement that returns no rows.
	 */
	public void  execSql(String sql)
	{
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL(sql);
	}
	
	public List<Map> query(String sql)
	{
		List<Map> ret = new ArrayList<Map>();
		SQLiteDatabase db = this.getReadableDatabase();
		// An empty argument array is bound, so the SQL must contain no ? placeholders.
		Cursor cursor = db.rawQuery(sql, new String[]{});
		String[] names = cursor.getColumnNames();
		while(cursor.moveToNext()) 
		{ 
			Map<String,String> data = new HashMap();
			for (int i=0;i<names.length;i++)
			{
				// Every column is read with getString, so numbers come back as text and SQL NULL
				// comes back as null.
				data.put(names[i],cursor.getString(cursor.getColumnIndex(names[i])));
			}
			
			ret.add(data);
			
		} 			
		cursor.close();
		// An empty result gives an empty list, never null.
		return ret;
		
	}
}

/*
 * Gives page scripts file operations: an existence check, opening a file with another app, reading
 * text or Base64, writing, appending and deleting. Paths are used exactly as given. Most methods
 * swallow exceptions; reads return "" on failure, and writes create the parent folders first with
 * createPath.
 */
package com.dorvotra.powerapp.service;

import android.content.Intent;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.powerapp.service.utils.AndroidFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

public class PowerFileMgr extends BaseService {
	/**
	 * Creates each folder up to the last separator, one level at a time; for "/x/y/z.txt" it
	 * checks "/", "/x/" and "/x/y/". A path without a separator creates nothing, and mkdir results
	 * are ignored.
	 */
	public static void createPath(String path){
		int fileSeparatorIndex = path.indexOf(File.separator);
		while(fileSeparatorIndex >= 0){
			String tempStr = path.substring(0, fileSeparatorIndex + 1);
			File tempFolder = new File(tempStr);
			if(!tempFolder.isDirectory()){
				tempFolder.mkdir();
			}
			fileSeparatorIndex = path.indexOf(File.separator, fileSeparatorIndex + 1);
		}		
	}
	
	@JavascriptInterface
	public boolean isFileExistByPath(int sid, String path){
		File f = new File(path);
		return f.exists();
	}
	
	@JavascriptInterface
	public void shellOpen(int sid, String filePath){
		// The intent comes from AndroidFileUtils.openFile and is started from the application
		// context rather than the activity.
		Intent intent = AndroidFileUtils.openFile(filePath);
		WindowActivity activity = (WindowActivity)super.getActivity(sid);
		activity.getApplicationContext().startActivity(intent);
	}
	@JavascriptInterface
	public String readBase64File(int sid, String path){
		try{
			return encodeBase64File(path);			
		}catch(Exception e){
			return "";
		}
	}

	@JavascriptInterface
	public String readFile(int sid, String path){
		try{
			File f = new File(path);  
	        FileInputStream fis = new FileInputStream(f);  
	        int len = (int) f.length();  
	        byte[] data = new byte[len];  
	        fis.read(data);  
	        fis.close();  
	        return new String(data, "UTF-8");  
		}catch(Exception e){
			return "";
		}
	}
	
	@JavascriptInterface
	public void removeFile(int sid, String path){
		try{
			File f = new File(path);  
	        f.delete();  
		}catch(Exception e){
		}
	}
	
	/** 
     * 读取文件编码为BASE64字符串 
     */  
    public static String encodeBase64File(String filePath) throws Exception {  
        File file = new File(filePath);  
        FileInputStream inputFile = new FileInputStream(file);  
        byte[] buffer = new byte[(int)file.length()];  
        inputFile.read(buffer);  
        inputFile.close();  
         
        return Base64.encodeToString(buffer, android.util.Base64.DEFAULT);  
    }  
	

	@JavascriptInterface
	public void writeBase64File(int sid, String path, String base64Data){
		PowerFileMgr.createPath(path);
        try{
	        byte[] buffer = Base64.decode(base64Data, android.util.Base64.DEFAULT);
	        
	        FileOutputStream out = new FileOutputStream(path);  
	        out.write(buffer);  
	        out.flush();
	        out.close();  
        }catch(Exception e){
        }
	}
	
	@JavascriptInterface
	public void writeFile(int sid, String path, String utf8Data){
		PowerFileMgr.createPath(path);
        try{
	        byte[] buffer = utf8Data.getBytes("utf-8");
	        
	        File file = new File(path);
	        file.delete();
	        file.createNewFile();
	        FileOutputStream out = new FileOutputStream(path);  
	        out.write(buffer);  
	        out.flush();
	        out.close();  
        }catch(Exception e){
        }		
	}
	
	@JavascriptInterface
	public void appendFile(int sid, String path, String utf8Data){
		PowerFileMgr.createPath(path);
        try{
	        byte[] buffer = utf8Data.getBytes("utf-8");
	        
	        // Mode "rw" creates a missing file, and seeking to its length makes the write an
	        // append.
	        RandomAccessFile out = new RandomAccessFile(path, "rw");
	        out.seek(out.length());
	        out.write(buffer);
	        out.close();  
        }catch(Exception e){
        }		
	}	
}

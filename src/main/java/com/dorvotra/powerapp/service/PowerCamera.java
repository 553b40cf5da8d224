/*
 * Exposes camera, in-place crop, album pick and QR scan actions to page scripts; each action
 * starts an activity for a result and records the session id and options in instance fields. The
 * onActivity… methods later read those same fields, so only one pending request of each kind is
 * tracked, and a newer call overwrites the older one's state. Photo and album results are rotated
 * according to their EXIF orientation, scaled, and written back as JPEG. Each result is then
 * reported to the same session's WebView through a PowerCamera.on… script callback.
 */
package com.dorvotra.powerapp.service;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.mining.app.zxing.activity.MipcaActivityCapture;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.IdenPhotoActivity;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PowerCamera extends BaseService {
	/**
	 * Session of the latest request, used by every result handler to find the activity and
	 * WebView; -1 until some request sets it.
	 */
	private int mCurrentSid = -1;
	private String mCurrentSavePath = "";
	/**
	 * When true, onActivityResult skips decoding and re-encoding and reports the camera's file
	 * exactly as it was written.
	 */
	private boolean mBOrgImg = false;
	private String mCutImgPath = "";
	private String mAlbumPath = "";
	private int mQuality;
	/**
	 * A value above 1 is read as a target length in pixels for the longer side; a value of 1 or
	 * less is used directly as the scale factor.
	 */
	private float mScale;
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Raw map that holds the arguments of open and openAlbum until the permission callback runs;
	 * it is shared, so overlapping calls overwrite each other's values.
	 */
	private Map saveParam = new HashMap<>();

	@JavascriptInterface
	public void open(int sid, String localFilePath, boolean bOriImg, int quality, float imgScale){
		// The arguments are stored here because hasPermission runs later, outside this call's
		// scope.
		saveParam.put("sid",sid);
		saveParam.put("activity",getActivity(sid));
		saveParam.put("savePath",localFilePath);
		saveParam.put("bOrgImg",bOriImg);
		saveParam.put("quality",quality);
		saveParam.put("scale",imgScale);
		XXPermissions.with(getActivity(sid))
		.permission(Manifest.permission.CAMERA)
		.permission(Permission.Group.STORAGE)
		.request(new OnPermission() {
			@Override
			public void hasPermission(List<String> granted, boolean all) {
				// These casts unbox the values stored above, so each stored type must match the
				// type read back (Integer, Boolean, Float).
				int sid = (int)saveParam.get("sid");
				Activity activity = (Activity)saveParam.get("activity");
				String localFilePath = (String)saveParam.get("savePath");
				boolean bOriImg = (boolean)saveParam.get("bOrgImg");
				int quality = (int)saveParam.get("quality");
				float imgScale = (float)saveParam.get("scale");
				// Creates each parent folder one level at a time; for "/a/b/c.jpg" it checks "/",
				// "/a/" and "/a/b/", and never creates the final name.
				int fileSeparatorIndex = localFilePath.indexOf(File.separator);
				while(fileSeparatorIndex >= 0){
					String tempStr = localFilePath.substring(0, fileSeparatorIndex + 1);
					File tempFolder = new File(tempStr);
					if(!tempFolder.isDirectory()){
						tempFolder.mkdir();
					}
					fileSeparatorIndex = localFilePath.indexOf(File.separator, fileSeparatorIndex + 1);
				}
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// With EXTRA_OUTPUT set, the camera writes the full image to this file instead of
				// returning only a thumbnail.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(localFilePath)));
				
				// The state for onActivityResult is recorded only after permission is granted.
				mCurrentSid = sid;
				mCurrentSavePath = localFilePath;
				mBOrgImg = bOriImg;
				mQuality = quality;
				mScale = imgScale;
				
				activity.startActivityForResult(intent, WindowActivity.RESULT_PHOTO_GRAPH);
			}

			@Override
			public void noPermission(List<String> denied, boolean quick) {

			}
		});
	}

	@JavascriptInterface
	public void openIdenPhoto(final int sid, String localFilePath, boolean bOriImg, int quality, float imgScale){
		int fileSeparatorIndex = localFilePath.indexOf(File.separator);
		while(fileSeparatorIndex >= 0){
			String tempStr = localFilePath.substring(0, fileSeparatorIndex + 1);
			File tempFolder = new File(tempStr);
			if(!tempFolder.isDirectory()){
				tempFolder.mkdir();
			}
			fileSeparatorIndex = localFilePath.indexOf(File.separator, fileSeparatorIndex + 1);
		}
		Intent intent = new Intent(getActivity(sid),IdenPhotoActivity.class);
		intent.putExtra("SAVEPATH", localFilePath);
		
		mCurrentSid = sid;
		mCurrentSavePath = localFilePath;
		mBOrgImg = bOriImg;
		mQuality = quality;
		mScale = imgScale;
		
		getActivity(sid).startActivityForResult(intent, WindowActivity.RESULT_PHOTO_GRAPH);
	}

	@JavascriptInterface
	public void cut(int sid, String localFilePath, int x, int y){
		mCurrentSid = sid;
		mCutImgPath = localFilePath;
		// The output URI equals the input, so the crop overwrites the source file, and
		// onActivityCutResult reports that same path.
		Uri uri = Uri.parse("file://"+ localFilePath);
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// Aspect extras are sent only when x+y > 0; for example, 0,0 leaves the crop ratio free.
		if(x+y > 0){
			intent.putExtra("aspectX", x);
			intent.putExtra("aspectY", y);
		}

		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", false);
		// With return-data false, the crop result is written to the URI rather than returned
		// inside the intent.
		intent.putExtra("return-data", false);
		getActivity(sid).startActivityForResult(intent, WindowActivity.RESULT_IMG_CUT);
	}

	@JavascriptInterface
	public void openAlbum(int sid, int quality, float scale, String path){
		// Unlike open, the save options are set before permission is granted.
		mCurrentSid = sid;
		mAlbumPath = path;
		mQuality = quality;
		mScale = scale;
		saveParam.put("sid",sid);
		saveParam.put("activity",getActivity(sid));
		XXPermissions.with(getActivity(sid))
		.permission(Manifest.permission.CAMERA)
		.permission(Permission.Group.STORAGE)
		.request(new OnPermission() {
			@Override
			public void hasPermission(List<String> granted, boolean all) {
				Activity activity = (Activity)saveParam.get("activity");
				Intent intent = new Intent(android.content.Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				activity.startActivityForResult(intent, WindowActivity.RESULT_OPEN_ALBUM);
			}

			@Override
			public void noPermission(List<String> denied, boolean quick) {

			}
		});

	}

	/**
	 * A null intent, such as when the picker is cancelled, reports nothing.
	 */
	public void onActivityOpenAlbum(Intent data){
		if(data != null){
			Uri uri = data.getData();
			String fileName = "";
			// 文件路径
			if(uri.toString().startsWith("file")){
				fileName = uri.toString().replaceFirst("file://", "");
			}else{
				String[] filePathColumn = {MediaStore.Images.Media.DATA};
				ContentResolver contentResolver = PowerApplication.getInstance().getContentResolver();
				Cursor cursor = contentResolver.query(uri, filePathColumn, null, null, null);
				if (cursor.moveToFirst())
					fileName = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
				cursor.close();
			}
			try {
				// Percent escapes are decoded, so "%20" becomes a space.
				fileName = URLDecoder.decode(fileName,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// An unreadable image is reported as onAlbum("").
			Bitmap saveBitmap = BitmapFactory.decodeFile(fileName, null);
			if (saveBitmap == null) {
				((WindowActivity)getActivity(mCurrentSid)).execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid), "javascript:PowerCamera.onAlbum(\"\");");
				return;
			}
			ExifInterface exif = null;
			try {
				exif = new ExifInterface(fileName);
			} catch (IOException e) {
				e.printStackTrace();
			}
			int angle = 0;
			if(exif != null)
			{
				// Only the three rotation tags map to an angle; every other orientation value
				// leaves the angle at 0.
				int rotate = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_UNDEFINED);
				switch(rotate){
					case ExifInterface.ORIENTATION_ROTATE_90:
						angle = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						angle = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						angle = 270;
						break;
					default:
						break;

				}
			}
			Matrix m = new Matrix();
			if(angle != 0)
				m.postRotate(angle);
			// mScale is replaced by a derived factor; for example, 800 on a 4000x3000 image gives
			// 0.2, producing 800x600. The replaced value is kept for later results unless
			// openAlbum sets it again.
			if(mScale > 1.0f){
				if(saveBitmap.getWidth() > saveBitmap.getHeight()){
					mScale = mScale / saveBitmap.getWidth();
				}else{
					mScale = mScale / saveBitmap.getHeight();
				}
			}
			m.postScale(mScale, mScale);
			// The rotation and the scale are applied together in one filtered copy.
			saveBitmap = Bitmap.createBitmap(saveBitmap, 0, 0, saveBitmap.getWidth(), saveBitmap.getHeight(), m, true);
			// The result is saved to mAlbumPath, the path given to openAlbum, not to the source
			// file; if the write fails, no callback fires.
			if(!compressAndSaveBitmapToSDCard(saveBitmap, mAlbumPath, mQuality))
				return;

			WindowActivity activity = (WindowActivity)getActivity(mCurrentSid);
			WebView webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid);
			activity.execScript(webView, "javascript:PowerCamera.onAlbum(\"" + mAlbumPath + "\");");
		}
	}

	public void onActivityCutResult(){
		WindowActivity activity = (WindowActivity)getActivity(mCurrentSid);
		WebView webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid);
		activity.execScript(webView, "javascript:PowerCamera.onCut(\"" + mCutImgPath + "\");");
	}

	/**
	 * Decoding and re-encoding run on a new thread for each call.
	 */
	public void onActivityResult(){
		Thread saveThread = new Thread(new Runnable(){
			@Override
			public void run() {
				WindowActivity activity = (WindowActivity)getActivity(mCurrentSid);
				// If the session's activity is gone, the work stops and no callback fires.
				if(activity == null)
					return;
				if(!mBOrgImg)
				{   
					Bitmap saveBitmap = BitmapFactory.decodeFile(mCurrentSavePath, null);

					if(saveBitmap == null) {
						logger.error("拍照错误，未得到图片, path:" + mCurrentSavePath);
						// Errors while reporting an empty result are swallowed.
						try{
							activity.execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid), "javascript:PowerCamera.onPhoto(\"\");");
						}catch(Exception e){
						}
						return;
					}
					ExifInterface exif = null;
					try {
						exif = new ExifInterface(mCurrentSavePath);
					} catch (IOException e) {
						e.printStackTrace();
					}
					int angle = 0;
					if(exif != null)
					{
						int rotate = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_UNDEFINED);
						switch(rotate){
						case ExifInterface.ORIENTATION_ROTATE_90:
							angle = 90;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							angle = 180;
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							angle = 270;
							break;
						default:
							break;
						}
					}
					Matrix m = new Matrix();
					if(angle != 0)
						m.postRotate(angle);
					// The same scaling rule as for album results applies, and it also replaces
					// mScale.
					if(mScale > 1.0f){
						if(saveBitmap.getWidth() > saveBitmap.getHeight()){
							mScale = mScale / saveBitmap.getWidth();
						}else{
							mScale = mScale / saveBitmap.getHeight();
						}
					}
					m.postScale(mScale, mScale);
					saveBitmap = Bitmap.createBitmap(saveBitmap, 0, 0, saveBitmap.getWidth(), saveBitmap.getHeight(), m, true);
					// Overwrites the camera's file with the rotated and scaled JPEG at mQuality.
					if(!compressAndSaveBitmapToSDCard(saveBitmap, mCurrentSavePath, mQuality))
						return;
				}
				activity.execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid), "javascript:PowerCamera.onPhoto(\"" + mCurrentSavePath + "\");");
			}						
		});
		saveThread.start();
	}

	/**
	 * Writes the bitmap as JPEG at the given quality (0–100) and returns true; on IOException it
	 * logs the error and returns false. An existing file is truncated by the stream.
	 */
	private boolean compressAndSaveBitmapToSDCard(Bitmap bitmap, String filePath, int quality) {
		File file = new File(filePath);
		try {
			file.createNewFile(); 
			FileOutputStream fos = new FileOutputStream(file); 
			if (fos != null) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
			}
			fos.flush();
			fos.close(); 
			return true;
		} catch (java.io.IOException e) {
			Log.e("error","压缩图片失败",e);
			return false;
		}
	}

	@JavascriptInterface
	public void scanQrCode(int sid){
		mCurrentSid = sid;
		Intent intent = new Intent(getActivity(sid), MipcaActivityCapture.class);
		getActivity(sid).startActivityForResult(intent, WindowActivity.RESULT_QR_SCAN);
	}
	
	/**
	 * The scanner's "result" extra is turned into a quoted, escaped JSON string, so it reaches
	 * onScanCode as one string argument.
	 */
	public void onActivityQrScan(Intent data){
		if(data != null){										
			Bundle bundle = data.getExtras();
            String str = bundle.getString("result");
            str = new Gson().toJson(str);
			WindowActivity activity = (WindowActivity)getActivity(mCurrentSid);
			// A missing activity skips the callback, and any exception during it is swallowed.
			try{
				if(activity != null){
					WebView webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid);
					activity.execScript(webView, "javascript:PowerCamera.onScanCode(" + str + ");");
				}
			}catch(Exception e){
			}
		}
			
	}
}

/*
 * Records and plays voice clips for page script, with at most one MediaRecorder and one
 * MediaPlayer held at a time. record writes AMR-NB audio into a 3GP file in the external cache,
 * and stopRecord hands the path back through PowerVoice.onGetVoice, where an empty path signals an
 * error or no usable recording. play and stopPlay manage the player, and completion or a failed
 * start is reported through PowerVoice.onPlayEnd. mCurrentSid is shared by both, so callbacks go
 * to the sid of the latest call.
 */
package com.dorvotra.powerapp.service;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;

import java.io.IOException;

/**
 * 语音功能
 * 
 */
public class PowerVoice extends BaseService {

	private int mCurrentSid = -1;
	/**
	 * Every recording reuses the name record.3gp, so a new recording overwrites the previous file.
	 */
	private String mTmpVoicePath = "";
	private MediaPlayer mPlayer = null;
	private MediaRecorder mRecorder = null;

	/**
	 * 开始录音
	 * 
	 * @param sid
	 */
	@JavascriptInterface
	public void record(int sid) {
		mCurrentSid = sid;
		mTmpVoicePath = getActivity(mCurrentSid).getExternalCacheDir().getAbsolutePath() + "/record.3gp";
		// Releases a recorder left over from an earlier record call before replacing it.
		if (mRecorder != null)
			mRecorder.release();
		mRecorder = null;
		mRecorder = new MediaRecorder();
		// Source, format, output file and encoder are set in the order MediaRecorder requires
		// before prepare.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setOutputFile(mTmpVoicePath);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
			// The recorder is released and cleared here, so a later stopRecord returns early
			// without a callback; the page gets its empty path from this handler instead.
			public void onError(MediaRecorder mr, int what, int extra) {
				mr.release();
				mRecorder = null;
				
				WindowActivity activity = (WindowActivity) getActivity(mCurrentSid);
				if (activity != null) {
					activity.execScript(
							PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid), 
							"javascript:PowerVoice.onGetVoice(\"\");");
				}
			}
		});
		// If prepare fails the page gets an empty path, and the recorder is released so the next
		// record starts fresh.
		try {
			mRecorder.prepare();
		} catch (IOException e) {
			Log.e("PowerVoice Error", "prepare() failed");

			WindowActivity activity = (WindowActivity) getActivity(mCurrentSid);
			if (activity != null) {
				activity.execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid),
						"javascript:PowerVoice.onGetVoice(\"\");");
			}
			mRecorder.release();
			mRecorder = null;
			return;
		}
		mRecorder.start();
	}

	@JavascriptInterface
	public void stopRecord(int sid) {
		mCurrentSid = sid;
		if (mRecorder == null)
			return;
		try {
			// stop throws when no valid data was recorded, for example right after start; the path
			// is then blanked so the page receives an empty string until the next record sets it
			// again.
			mRecorder.stop();
		} catch (RuntimeException e) {
			// 未录到声音，不返回录音文件
			mTmpVoicePath = "";
		}
		mRecorder.release();
		mRecorder = null;
		WindowActivity activity = (WindowActivity) getActivity(mCurrentSid);
		if (activity != null) {
			activity.execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid),
					"javascript:PowerVoice.onGetVoice(\"" + mTmpVoicePath + "\");");
		}
	}

	/**
	 * 播放本地文件
	 * 
	 * @param sid
	 */
	@JavascriptInterface
	public void play(int sid, String path) {
		// A player still holding a clip is released first, so starting a new clip ends the
		// previous one.
		if (mPlayer != null)
			mPlayer.release();
		mPlayer = new MediaPlayer();
		mPlayer.setVolume(1.0f, 1.0f);
		mCurrentSid = sid;
		try {
			mPlayer.setDataSource(path);
			mPlayer.prepare();
			// The listener is set after prepare and before start, so onPlayEnd fires once playback
			// finishes.
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer player) {
					WindowActivity activity = (WindowActivity) getActivity(mCurrentSid);
					if (activity != null) {
						activity.execScript(
								PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid),
								"javascript:PowerVoice.onPlayEnd();");
					}
				}
			});
			mPlayer.start();
		} catch (IOException e) {
			Log.e("PowerVoice Play Error", "播放失败");
			mPlayer.release();
			mPlayer = null;
			WindowActivity activity = (WindowActivity) getActivity(mCurrentSid);
			if (activity != null) {
				activity.execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid),
						"javascript:PowerVoice.onPlayEnd();");
			}
		}
	}

	/**
	 * 停止播放
	 * 
	 * @param sid
	 */
	@JavascriptInterface
	public void stopPlay(int sid) {
		if (mPlayer == null)
			return;
		// Releasing also ends playback; a clip stopped this way sends no onPlayEnd.
		mPlayer.release();
		mPlayer = null;

	}
}

/*
 * Runs a one-to-one video chat on the AnyChat SDK, reading the server address, user name and room
 * name from the launching Intent. Setup is deferred to a posted task that initializes the SDK,
 * builds the layout and connects; after that the SDK callbacks drive the flow: login, then
 * entering the room, then opening the local devices, then choosing a remote user and opening that
 * user's streams. A self-reposting Handler task watches the remote user's bitrates and warns when
 * audio or video drops. Pausing closes all streams and restarting reopens them. Destroying stops
 * the poll, logs out and reports to the "pexAnyChat" service whether a remote chat was ever
 * opened.
 */
package com.dorvotra.zhrs.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bairuitech.anychat.AnyChatBaseEvent;
import com.bairuitech.anychat.AnyChatCoreSDK;
import com.dorvotra.digitalsi.R;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.zhrs.service.AnyChatService;

/**
 * Registered as the SDK's base event handler in InitSDK, so the OnAnyChat callbacks below arrive
 * on this instance.
 */
public class VideoActivity extends Activity implements
		AnyChatBaseEvent {
	private String mRoomName;
	private String mIP;
	private int mPort;
	private String mUserName;
	private String mRemoteUserName;
	
	/**
	 * Period of the bitrate poll in milliseconds, also used as its first delay after onCreate.
	 */
	private final int UPDATEVIDEOBITDELAYMILLIS = 200;
	boolean bOnPaused = false;
	
	private boolean bSelfVideoOpened = false;
	private boolean bOtherVideoOpened = false;
	
	/**
	 * Becomes true once a positive video bitrate is seen, so a later drop shows one toast rather
	 * than one every 200 ms.
	 */
	private Boolean mFirstGetVideoBitrate = false;
	private Boolean mFirstGetAudioBitrate = false;
	/**
	 * Fixed at 1, so every orientation change also re-orients the camera display.
	 */
	private final int LOCALVIDEOAUTOROTATION = 1;
	
	private SurfaceView mMyView;// 本地画面
	private SurfaceView mOtherView;// 远程用户画面

	private ImageButton mImgSwitchVideo;

	private Button mEndCallBtn;

	/**
	 * The remote peer's user id; 0 means no peer, and openTarChat, the poller, onPause and
	 * onRestart all check for it.
	 */
	private int mTarUserID = 0;

	/**
	 * Set by openTarChat and never cleared; callbackJS reports 1 when it is true, otherwise 2.
	 */
	private boolean mBSucceedChat = false;

	public AnyChatCoreSDK anychatSDK;

	private ImageButton mBtnSpeakCtrl;
	private ImageButton mBtnCameraCtrl;

	private int myUserID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent it = getIntent();
		mIP = it.getStringExtra("ip");
		mPort = it.getIntExtra("port", 0);
		mUserName = it.getStringExtra("userName");
		mRemoteUserName = it.getStringExtra("remoteUserName");
		mRoomName = it.getStringExtra("roomName");
		Log.i("基本配置参数：",mRoomName+"-"+mIP+"-"+mPort+"-"+mUserName+"-"+mRemoteUserName);
		// InitSDK must run before InitLayout, because the layout reads SDK options and the camera
		// helper, and Login needs the initialized SDK.
		handler.postDelayed(new Runnable() {
			public void run() {
				InitSDK();
				InitLayout();
				Login();
			}
		}, 1);
		// Starts the bitrate poll; each run schedules the next one.
		handler.postDelayed(runnable, UPDATEVIDEOBITDELAYMILLIS);
	}
	
	/**
	 * 初始化AnyChat SDK组件
	 */
	private void InitSDK() {
		anychatSDK = AnyChatCoreSDK.getInstance(this);
		// The event handler is set before Connect and Login so that their results are not missed.
		anychatSDK.SetBaseEvent(this);
		
		anychatSDK.mSensorHelper.InitSensor(this);
		AnyChatCoreSDK.mCameraHelper.SetContext(this);
		
		anychatSDK.InitSDK(Build.VERSION.SDK_INT, 0);
		
		AnyChatCoreSDK.SetSDKOptionInt(98, 1);
	}
	
	private void InitLayout(){
		setContentView(R.layout.video_frame);
		// 设置标题
		this.setTitle("与 \"" + mUserName + "\" 对话中");

		mMyView = (SurfaceView) findViewById(R.id.surface_local);
		mOtherView = (SurfaceView) findViewById(R.id.surface_remote);
		
		mImgSwitchVideo = (ImageButton) findViewById(R.id.ImgSwichVideo);
		mEndCallBtn = (Button) findViewById(R.id.endCall);
		mBtnSpeakCtrl = (ImageButton) findViewById(R.id.btn_speakControl);
		mBtnCameraCtrl = (ImageButton) findViewById(R.id.btn_cameraControl);
		
		mBtnSpeakCtrl.setOnClickListener(onClickListener);
		mBtnCameraCtrl.setOnClickListener(onClickListener);
		mImgSwitchVideo.setOnClickListener(onClickListener);
		mEndCallBtn.setOnClickListener(onClickListener);

		// Only when option 95 reads 3 does the camera helper receive the local surface's lifecycle
		// callbacks.
		if (AnyChatCoreSDK.GetSDKOptionInt(95) == 3)
		{
			mMyView.getHolder().addCallback(AnyChatCoreSDK.mCameraHelper);
		}
		// Keeps the small local preview drawn above the remote surface.
		mMyView.setZOrderOnTop(true);

		// 设置摄像头
		if (AnyChatCoreSDK.GetSDKOptionInt(95) == 3)
		{
			// With more than one camera the helper selects index 1; with one camera the default is
			// kept.
			if(AnyChatCoreSDK.mCameraHelper.GetCameraNumber() > 1){
				AnyChatCoreSDK.mCameraHelper.SelectVideoCapture(1);
			}
		}
		else
		{
			// Otherwise the first capture device whose name contains "Front" is chosen; with zero
			// or one device nothing changes.
			String []videolist = anychatSDK.EnumVideoCapture();
			if (videolist != null && videolist.length > 1)
			{
				for (int i = 0; i < videolist.length; i++)
				{
					String strVideoCapture = videolist[i];
					int index = strVideoCapture.indexOf("Front");
					if (index >= 0)
					{
						anychatSDK.SelectVideoCapture(strVideoCapture);
						break;
					}
				}
			}
		}
		
		// Orientations other than landscape and portrait leave the preview size as the layout set
		// it.
		Configuration cfg = this.getResources().getConfiguration();
		if(cfg.orientation==Configuration.ORIENTATION_LANDSCAPE){
			adjustLocalVideo(true);
		}else if(cfg.orientation==Configuration.ORIENTATION_PORTRAIT){
			adjustLocalVideo(false);
		}
	}
	
	private void openTarChat(){
		// Does nothing until a remote user id is known.
		if(mTarUserID == 0){
			return;
		}
		Toast.makeText(this, "正在打开对方视频", Toast.LENGTH_SHORT).show();
		// When option 83 reads 5, the remote surface is bound to a video-helper slot and the
		// target is assigned to that slot before any stream is requested.
		if (AnyChatCoreSDK.GetSDKOptionInt(83) == 5)
		{
			int index = anychatSDK.mVideoHelper.bindVideo(mOtherView.getHolder());
			anychatSDK.mVideoHelper.SetVideoUser(index, mTarUserID);
		}
		
		anychatSDK.UserCameraControl(mTarUserID, 1);
		anychatSDK.UserSpeakControl(mTarUserID, 1);
		
		mBSucceedChat = true;
	}
	
	private void Login() {
		// Both calls return at once; their results arrive later through OnAnyChatConnectMessage
		// and OnAnyChatLoginMessage. The password is empty.
		anychatSDK.Connect(mIP, mPort);
		anychatSDK.Login(mUserName, "");
	}
	
	/**
	 * Reopens the local camera and microphone (-1 is the local user) and resets both button icons
	 * to "on", undoing what onPause closed.
	 */
	private void refreshAV(){
		anychatSDK.UserCameraControl(-1, 1);
		anychatSDK.UserSpeakControl(-1, 1);
		mBtnSpeakCtrl.setImageResource(R.drawable.speak_on);
		mBtnCameraCtrl.setImageResource(R.drawable.camera_on);
		
		bOtherVideoOpened = false;
		bSelfVideoOpened = false;
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 挂断
			case R.id.endCall:
				exitVideoDialog();
				break;
			case R.id.btn_speakControl:
				// The toggle reads the SDK's current speak state rather than a local flag, so the
				// icon follows the real device state.
				if(anychatSDK.GetSpeakState(-1) == 1){
					mBtnSpeakCtrl.setImageResource(R.drawable.speak_off);
					anychatSDK.UserSpeakControl(-1, 0);
				}else{
					mBtnSpeakCtrl.setImageResource(R.drawable.speak_on);
					anychatSDK.UserSpeakControl(-1, 1);
				}
				break;
			case R.id.btn_cameraControl:
				// A camera state of 2 is treated as open; any other value turns the camera on.
				if(anychatSDK.GetCameraState(-1) == 2){
					mBtnCameraCtrl.setImageResource(R.drawable.camera_off);
					anychatSDK.UserCameraControl(-1, 0);
				}else{
					mBtnCameraCtrl.setImageResource(R.drawable.camera_on);
					anychatSDK.UserCameraControl(-1, 1);
				}
				break;
			case R.id.ImgSwichVideo:
				if (AnyChatCoreSDK.GetSDKOptionInt(95) == 3)
				{
					AnyChatCoreSDK.mCameraHelper.SwitchCamera();
				}
				else
				{
					// Picks the first device that differs from the current one. The local camera
					// is closed before the switch and reopened after it. With a single device the
					// loop finds nothing and no switch happens.
					String [] videoCaptures = anychatSDK.EnumVideoCapture();
					String selectCapture = anychatSDK.GetCurVideoCapture();
					for (int i=0;videoCaptures != null && i<videoCaptures.length;i++)
					{
						String strVideoCapture = videoCaptures[i];
						if (!selectCapture.equals(strVideoCapture))
						{
							// 先关闭本地视频
							anychatSDK.UserCameraControl(-1, 0);
							bSelfVideoOpened = false;
							anychatSDK.SelectVideoCapture(strVideoCapture);
							// 重新打开本地视频
							anychatSDK.UserCameraControl(-1, 1);
							break;
						}
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	private void exitVideoDialog(){
		
		// The dialog cannot be cancelled, so only Yes, which tears the activity down, or No closes
		// it.
		new AlertDialog.Builder(this)
		.setMessage("确定退出本次面试吗?")
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				destroyCurActivity();
			}
		}).setNegativeButton("No", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
	}
	
	private void destroyCurActivity(){
		// onPause is called directly so that remote and local streams close right away, before
		// finish.
		VideoActivity.this.onPause();
		VideoActivity.this.finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never leaves directly; the confirmation dialog decides.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			exitVideoDialog();
			// 由确认对话框决定是否退出
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * onPause closed every stream, so returning from the stopped state reopens the target's
	 * streams and then the local devices.
	 */
	protected void onRestart() {
		super.onRestart();
		if(mTarUserID != 0){
			openTarChat();
		}
		refreshAV();
		bOnPaused = false;
	}

	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		bOnPaused = true;
		// The remote streams are closed only when a target exists; the local camera and microphone
		// are always closed.
		if(mTarUserID != 0){
			anychatSDK.UserCameraControl(mTarUserID, 0);
			anychatSDK.UserSpeakControl(mTarUserID, 0);
		}
		
		anychatSDK.UserCameraControl(-1, 0);
		anychatSDK.UserSpeakControl(-1, 0);
	}

	protected void onDestroy() {
		super.onDestroy();
		// The poll is removed before Logout so it stops querying user state once the session is
		// gone.
		handler.removeCallbacks(runnable);
		// 传感器销毁
		anychatSDK.mSensorHelper.DestroySensor();
		// 退出视频会议
		anychatSDK.Logout();
		callbackJS();
	}

	Handler handler = new Handler();

	Runnable runnable = new Runnable() {

		@Override
		public void run() {
            // A positive value sets its flag and, for video, clears the remote background. A value
            // at or below 0 after a positive one toasts once and resets the flag, so the sequence
            // 120, 0, 0 gives one toast. An exception skips the repost, which ends the poll.
            try {
                if(mTarUserID != 0){
                	int videoBitrate = anychatSDK.QueryUserStateInt(mTarUserID, 9);
                	int audioBitrate = anychatSDK.QueryUserStateInt(mTarUserID, 10);
                	if(videoBitrate > 0){
                		mFirstGetVideoBitrate = true;
                		mOtherView.setBackgroundColor(Color.TRANSPARENT);
                	}
                	if(audioBitrate > 0){
                		mFirstGetAudioBitrate = true;
                	}
                	if(mFirstGetVideoBitrate && (videoBitrate <= 0)){
                		Toast.makeText(VideoActivity.this, "对方视频中断了!", Toast.LENGTH_SHORT).show();
                		mFirstGetVideoBitrate = false;
                	}
                	if(mFirstGetAudioBitrate && (audioBitrate <= 0)){
                		Toast.makeText(VideoActivity.this, "对方音频中断了!", Toast.LENGTH_SHORT).show();
                		mFirstGetAudioBitrate = false;
                	}
                }
                handler.postDelayed(runnable, UPDATEVIDEOBITDELAYMILLIS);
            }catch(Exception e){
                e.printStackTrace();
            }
		}
	};
	
	/**
	 * 调整本地视频位置以及尺寸，适应屏幕的大小
	 *
	 */
	public void adjustLocalVideo(boolean bLandScape)
	{
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// 屏幕当前的宽度（像素值）
		float screenWidth = metric.widthPixels;

		// 调整本地视频显示位置
		LinearLayout fra = (LinearLayout) findViewById(R.id.frame_local_area);
		// The cast requires the preview container's parent to be a FrameLayout.
		FrameLayout.LayoutParams linearParams = (FrameLayout.LayoutParams) fra
				.getLayoutParams();

		float scale = 0.0f;
		float height = 0.0f;

		// Width is a quarter of the screen width, and height follows the ratio of options 39 and
		// 38 plus 5 px. With a width of 1080 and a zero divisor, landscape gives 270 × 207
		// (270·0.75+5) and portrait gives 270 × 365 (270·4/3+5).
		if (bLandScape)
		{
			scale = screenWidth / 4.0f;
			if(AnyChatCoreSDK.GetSDKOptionInt(38) != 0)
			{
				height = AnyChatCoreSDK.GetSDKOptionInt(39) * scale / AnyChatCoreSDK.GetSDKOptionInt(38) + 5f;
			}
			else
			{
				height = scale * 0.75f + 5f;
			}
		}
		else
		{
			scale = screenWidth / 4.0f;
			if(AnyChatCoreSDK.GetSDKOptionInt(39) != 0)
			{

				height = AnyChatCoreSDK.GetSDKOptionInt(38) * scale / AnyChatCoreSDK.GetSDKOptionInt(39) + 5f;
			}
			else
			{
				height = scale * (4.0f / 3.0f) + 5f;
			}

		}

		// The int casts truncate the fractional pixels.
		linearParams.width = (int) scale;
		linearParams.height = (int) height;

		fra.setLayoutParams(linearParams);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			adjustLocalVideo(true);
			if (LOCALVIDEOAUTOROTATION == 1)
				AnyChatCoreSDK.mCameraHelper.setCameraDisplayOrientation();
		} else {
			adjustLocalVideo(false);
			if (LOCALVIDEOAUTOROTATION == 1)
				AnyChatCoreSDK.mCameraHelper.setCameraDisplayOrientation();
		}
	}
	
	@Override
	public void OnAnyChatConnectMessage(boolean bSuccess) {
		// A failure only shows a toast. On success the "login succeeded" toast appears before the
		// login result itself has arrived.
		if (bSuccess == false)
		{
			Toast.makeText(this, "连接服务器失败，自动重连，请稍后...", Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this, "登录成功", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode) {
		if (dwErrorCode == 0)
		{
			// The room name must be a numeric string, or parseInt throws NumberFormatException.
			// Entering the room is answered by OnAnyChatEnterRoomMessage.
			anychatSDK.EnterRoom(Integer.parseInt(mRoomName), "");
			myUserID = dwUserId;
		}
		else
		{
			Toast.makeText(this, "登录失败，errorCode：" + dwErrorCode, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode) {
		// The local devices open only after the room has been entered; failure codes are ignored.
		if (dwErrorCode == 0)
		{
			// 打开本地视频设备
			anychatSDK.UserCameraControl(-1, 1);
			anychatSDK.UserSpeakControl(-1, 1);
		}
	}

	@Override
	public void OnAnyChatOnlineUserMessage(int dwUserNum, int dwRoomId) {
		Log.i("当前房间总人数：",""+dwUserNum);
		// The first returned id becomes the target and any other users are ignored; an empty list
		// leaves the target unchanged.
		int[] userIds = anychatSDK.GetRoomOnlineUsers(dwRoomId);
		if(userIds.length > 0){
			mTarUserID = userIds[0];
			openTarChat();
		}
	}

	@Override
	public void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnterRoom) {
		// Any user leaving clears the target and closes that user's streams, and any user entering
		// replaces the target.
		if(!bEnterRoom){
			Toast.makeText(this, "对方已离开！", Toast.LENGTH_SHORT).show();
			mTarUserID = 0;
			anychatSDK.UserCameraControl(dwUserId, 0);
			anychatSDK.UserSpeakControl(dwUserId, 0);
			bOtherVideoOpened = false;
		}else{
			mTarUserID = dwUserId;
			openTarChat();
		}
	}

	@Override
	public void OnAnyChatLinkCloseMessage(int dwErrorCode) {
		// Streams are closed only when their flags are set. The activity is then finished, and an
		// Intent with action "VideoActivity" is broadcast.
		if(bOtherVideoOpened && mTarUserID != 0){
			anychatSDK.UserCameraControl(mTarUserID, 0);
			anychatSDK.UserSpeakControl(mTarUserID, 0);
			bOtherVideoOpened = false;
		}
		if(bSelfVideoOpened){
			anychatSDK.UserCameraControl(-1, 0);
			anychatSDK.UserSpeakControl(-1, 0);
			bSelfVideoOpened = false;
		}
		VideoActivity.this.destroyCurActivity();
		Intent intent = new Intent("VideoActivity");
		sendBroadcast(intent);
	}
	
	private void callbackJS(){
		// The service is looked up by the name "pexAnyChat", and an empty message goes with the
		// result code.
		AnyChatService acs = (AnyChatService)PowerApplication.getInstance().getServiceManagerInstance().getService("pexAnyChat");
		if(mBSucceedChat){
			acs.onChatCallback(1,"");
		}else{
			acs.onChatCallback(2,"");
		}
	}
}

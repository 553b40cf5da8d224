/*
 * Keeps the push worker running. onCreate fills the name-to-id resource lookup and registers a
 * minute-tick receiver that starts this service again if it is missing. Each start command also
 * starts the keeper service and creates the worker once, guarded by the null check, so repeated
 * starts do not open a second connection. START_STICKY asks the system to recreate the service
 * after a kill, and onDestroy sends a start intent for this service again.
 */
package com.dorvotra.powerapp.sysservice;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.dorvotra.powerapp.PowerApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//本服务启动后，可以监听服务器端的推送指令
//根据appcode, imei信息，上报数据并获可推送消息的提醒方式
//在这个服务开启时设置一个广播监听用以拍醒服务
public class PushService extends Service {

	private PushServiceProc mPushServiceProc = null;
	private TimeBroadcastReceiver timeReceiver = null;
	private Logger logger = LoggerFactory.getLogger(PushService.class);
	
	
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	public void onCreate() {
		logger.debug("in pushService");
		//处理R类，统一处理为R组和类，如R.string.appcode等
		PowerApplication.getInstance().getRserviceInstance().init(getPackageName());
		//初始化一个快时钟广播消息，用以启动服务进程
        IntentFilter tickfilter = new IntentFilter("android.intent.action.TIME_TICK");
        timeReceiver = new TimeBroadcastReceiver();
        registerReceiver(timeReceiver, tickfilter);        
		
		super.onCreate();
	}

	
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.debug("in pushService onStartCommand");
		//拉起守护服务
		startService(new Intent(this, PushServiceKeeper.class));
		if (mPushServiceProc == null)
		{
			logger.debug("create pushserviceproc");
			mPushServiceProc = new PushServiceProc(this);
			mPushServiceProc.start();
			
			
		}
		
		return START_STICKY;
	}


	public void onDestroy() {
		logger.debug("service on destroy");
		unregisterReceiver(timeReceiver);
		Intent intent = new Intent();
        intent.setAction(getPackageName()+".PushService");
        intent.setPackage(getPackageName());
        startService(intent);
		
		super.onDestroy();
	}

	
}

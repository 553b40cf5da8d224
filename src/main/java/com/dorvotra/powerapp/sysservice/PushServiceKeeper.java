/*
 * Companion service that fills the resource lookup and registers a minute-tick receiver in
 * onCreate, like PushService, but does nothing on start. Its teardown matters: onDestroy
 * unregisters its receiver and sends the start intent for PushService, so stopping either service
 * tries to bring the push service back.
 */
package com.dorvotra.powerapp.sysservice;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.dorvotra.powerapp.PowerApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//守护服务，被销毁时重新拉起PushService
public class PushServiceKeeper extends Service {

	private PushServiceProc mPushServiceProc = null;
	private TimeBroadcastReceiver timeReceiver = null;
	private Logger logger = LoggerFactory.getLogger(PushService.class);
	
	
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	public void onCreate() {
		logger.debug("in pushService keeper");
		//处理R类，统一处理为R组和类，如R.string.appcode等
		PowerApplication.getInstance().getRserviceInstance().init(getPackageName());
		//初始化一个快时钟广播消息，用以启动服务进程
        IntentFilter tickfilter = new IntentFilter("android.intent.action.TIME_TICK");
        timeReceiver = new TimeBroadcastReceiver();
        registerReceiver(timeReceiver, tickfilter);        
		
		super.onCreate();
	}

	
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.debug("in pushServiceKeeper onStartCommand");
		// The sticky return asks the system to recreate the keeper after a kill, which runs
		// onCreate and registers a fresh tick receiver.
		return START_STICKY;
	}


	public void onDestroy() {
		logger.debug("service on destroy");
		unregisterReceiver(timeReceiver);
		//呼醒另一个服务
		Intent intent = new Intent();
        intent.setAction(getPackageName()+".PushService");
        intent.setPackage(getPackageName());
        startService(intent);
		
		super.onDestroy();
	}

	
}

/*
 * On each minute tick, looks for PushService among the running services by class name and sends
 * the package-limited start intent when it is missing. Other actions are ignored. PushService and
 * PushServiceKeeper each register their own instance in onCreate and unregister it in onDestroy.
 */
package com.dorvotra.powerapp.sysservice;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeBroadcastReceiver extends BroadcastReceiver {

	private Logger logger = LoggerFactory.getLogger(this.getClass());
	@Override
	public void onReceive(Context context, Intent intent) {
		logger.debug("in TimeBroadcastReceiver onReceive");
		String action = intent.getAction();   
        if(action.equals(Intent.ACTION_TIME_TICK)){    
            
        	boolean isrun = false;
        	ActivityManager myManager=(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE as the limit asks for every running service the system will
            // report.
            List<ActivityManager.RunningServiceInfo> runningService = myManager .getRunningServices(Integer.MAX_VALUE);
            for(int i = 0 ; i<runningService.size();i++){
                if(runningService.get(i).service.getClassName().equals("com.dorvotra.powerapp.sysservice.PushService")){
                    isrun = true;
                }
            }
            if (!isrun)
            {
            	logger.debug("in TimeBroadcastReceiver onReceive , try to start service");
                Intent sevice = new Intent();
                sevice.setAction(context.getPackageName()+".PushService");
                sevice.setPackage(context.getPackageName());
                context.startService(sevice);
            }    
        }   
	}

}

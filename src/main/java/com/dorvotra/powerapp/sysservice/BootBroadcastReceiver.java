/*
 * Starts the push service when a broadcast arrives, by sending an intent whose action is the
 * package name plus ".PushService", limited to this package.
 */
package com.dorvotra.powerapp.sysservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver {
	
	
	@Override
	public void onReceive(Context context, Intent bootintent) {
        
        Intent intent = new Intent();
        intent.setAction(context.getPackageName()+".PushService");
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }
	

}

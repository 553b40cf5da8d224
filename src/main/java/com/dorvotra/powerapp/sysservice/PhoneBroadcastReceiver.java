/*
 * Starts the push service on any broadcast delivered to it, using the same package-limited intent
 * as the boot receiver; the intent it receives is not read.
 */
package com.dorvotra.powerapp.sysservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhoneBroadcastReceiver extends BroadcastReceiver {

	private Logger logger = LoggerFactory.getLogger(this.getClass());
	@Override
	public void onReceive(Context context, Intent arg1) {
		logger.debug("haha, here ,i am back");
		Intent intent = new Intent();
        intent.setAction(context.getPackageName()+".PushService");
        intent.setPackage(context.getPackageName());
        context.startService(intent);
	}

}

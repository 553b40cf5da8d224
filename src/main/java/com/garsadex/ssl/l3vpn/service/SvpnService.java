/*
 * Android VPN service that passes itself and one Builder to the SvpnServiceManager singleton,
 * which performs the actual start and stop. onStartCommand starts the manager and onRevoke stops
 * it, and errors from either are reported to the user through the manager. onCreate and onDestroy
 * only call the superclass.
 */
package com.garsadex.ssl.l3vpn.service;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.VpnService;

import com.garsadex.ssl.service.utils.logger.Log;

@SuppressLint("NewApi")
public class SvpnService extends VpnService
{
    private static final String TAG = SvpnService.class.getSimpleName();

    @SuppressLint("NewApi")
    private Builder mBuilder;

    public SvpnService()
    {
        // One Builder is created per service instance and handed to the manager on every start
        // command.
        mBuilder = new Builder();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @SuppressLint("NewApi")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);

        // With a null intent, nothing is started and the service asks not to be restarted.
        if (intent == null)
        {
            Log.warn(TAG, "warn onStartCommand intent is null.");
            return START_NOT_STICKY;
        }

        SvpnServiceManager serviceManager = SvpnServiceManager.getInstance();
        // The manager receives this service and its builder before start is called.
        serviceManager.setVpnServiceInfo(this, mBuilder);

        try
        {
            serviceManager.start();
        }
        catch (ServiceException e)
        {
            e.printStackTrace();
            serviceManager.notifyUser(e.error(), e.toString());
            stopSelf();
            return START_NOT_STICKY;
        }

        // Sticky only after a successful start. A failed start is told to the user, stops the
        // service and returns not-sticky, so the system does not retry it.
        return START_STICKY;
    }

    @SuppressLint("NewApi")
    @Override
    public void onRevoke()
    {
        // Runs when the VPN permission is withdrawn. The manager is stopped; a failure is only
        // reported to the user, and the service does not stop itself here.
        super.onRevoke();

        SvpnServiceManager serviceManager = SvpnServiceManager.getInstance();

        try
        {
            serviceManager.stop();
        }
        catch (ServiceException e)
        {
            serviceManager.notifyUser(e.error(), e.toString());
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}

/* Stand-in for the Garsadex SSL VPN SDK (outside code no registry serves): keeps the project's
 * running VpnService (SvpnService) and its Builder. No gateway protocol exists here, so start()
 * does not establish a tunnel interface: start() checks that a service was handed over, and
 * stop() ends that service. */
package com.garsadex.ssl.l3vpn.service;

import android.net.VpnService;

import com.garsadex.ssl.service.utils.logger.Log;

public class SvpnServiceManager {
    private static final String TAG = "SvpnServiceManager";

    /** No VpnService was handed over through setVpnServiceInfo. */
    public static final int ERR_NO_SERVICE = 1;

    private static SvpnServiceManager sInstance;

    private VpnService mService;
    private VpnService.Builder mBuilder;

    public static synchronized SvpnServiceManager getInstance() {
        if (sInstance == null) {
            sInstance = new SvpnServiceManager();
        }
        return sInstance;
    }

    public synchronized void setVpnServiceInfo(VpnService service, VpnService.Builder builder) {
        mService = service;
        mBuilder = builder;
    }

    public synchronized void start() throws ServiceException {
        if (mService == null || mBuilder == null) {
            throw new ServiceException(ERR_NO_SERVICE, "no VpnService set");
        }
    }

    public synchronized void stop() throws ServiceException {
        if (mService == null) {
            throw new ServiceException(ERR_NO_SERVICE, "no VpnService set");
        }
        VpnService service = mService;
        mService = null;
        mBuilder = null;
        service.stopSelf();
    }

    public void notifyUser(int error, String message) {
        Log.warn(TAG, "vpn service error " + error + ": " + message);
    }
}

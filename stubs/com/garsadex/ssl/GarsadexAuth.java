/* Stand-in for the Garsadex SSL VPN SDK (outside code no registry serves). No gateway protocol is
 * available, so: vpnInit checks with a TCP connect that the gateway answers; vpnLogin accepts
 * when a user name and password were set; on success the project's VpnService
 * (com.garsadex.ssl.l3vpn.service.SvpnService) is started, and vpnLogout stops it.
 * Results go to the IVpnDelegate on the main thread. */
package com.garsadex.ssl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.garsadex.ssl.l3vpn.service.ServiceException;
import com.garsadex.ssl.l3vpn.service.SvpnServiceManager;
import com.garsadex.ssl.service.utils.logger.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class GarsadexAuth {
    private static final String TAG = "GarsadexAuth";
    private static final String SERVICE_CLASS = "com.garsadex.ssl.l3vpn.service.SvpnService";
    private static final int CONNECT_TIMEOUT_MS = 5000;

    /* Error codes returned by vpnGeterr(). */
    public static final int ERR_NONE = 0;
    /** init() was not called. */
    public static final int ERR_NOT_INITED = 1;
    /** The address or port given to vpnInit is not usable. */
    public static final int ERR_BAD_ADDRESS = 2;
    /** The gateway did not answer the TCP connect (refused, unreachable or timed out). */
    public static final int ERR_CONNECT_FAILED = 3;
    /** vpnLogin before a successful vpnInit. */
    public static final int ERR_NOT_CONNECTED = 4;
    /** vpnLogin without a user name or password set. */
    public static final int ERR_NO_CREDENTIALS = 5;

    private static GarsadexAuth sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> mLoginParams = new HashMap<String, String>();
    private Context mContext;
    private IVpnDelegate mDelegate;
    private volatile int mError = ERR_NONE;
    private boolean mGatewayReachable;

    public static synchronized GarsadexAuth getInstance() {
        if (sInstance == null) {
            sInstance = new GarsadexAuth();
        }
        return sInstance;
    }

    /** mode: the VPN module asked for; this stand-in provides L3VPN (1) only. */
    public void init(Activity activity, IVpnDelegate delegate, int mode) throws SFException {
        if (activity == null || delegate == null) {
            throw new SFException("activity and delegate are required");
        }
        mContext = activity.getApplicationContext();
        mDelegate = delegate;
    }

    public void setLoginParam(String key, String value) {
        synchronized (mLoginParams) {
            mLoginParams.put(key, value);
        }
    }

    /**
     * Starts checking, off the main thread, that the gateway answers at ip:port. Returns false
     * (see vpnGeterr) when it can't start; otherwise the result comes through vpnCallback:
     * 1 on success, -2 on failure.
     */
    public boolean vpnInit(long ip, final int port) {
        if (mDelegate == null) {
            mError = ERR_NOT_INITED;
            return false;
        }
        if (ip <= 0 || ip > 0xFFFFFFFFL || port <= 0 || port > 65535) {
            mError = ERR_BAD_ADDRESS;
            return false;
        }
        mGatewayReachable = false;
        final byte[] addr = new byte[] {
                (byte) (ip >>> 24), (byte) (ip >>> 16), (byte) (ip >>> 8), (byte) ip };
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(InetAddress.getByAddress(addr), port),
                            CONNECT_TIMEOUT_MS);
                    ok = true;
                } catch (IOException e) {
                    Log.warn(TAG, "gateway connect failed: " + e);
                    ok = false;
                } finally {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
                final boolean reachable = ok;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mGatewayReachable = reachable;
                        mError = reachable ? ERR_NONE : ERR_CONNECT_FAILED;
                        mDelegate.vpnCallback(reachable ? 1 : -2, 0);
                    }
                });
            }
        }, "vpn-init").start();
        return true;
    }

    /**
     * authType 1: user name / password ("NamePasswordAuth.name", "NamePasswordAuth.password").
     * Returns false (see vpnGeterr) when the gateway was not reached by vpnInit; otherwise the
     * result comes through vpnCallback: 2 with event 17 on success, -1 on failure.
     */
    public boolean vpnLogin(int authType) {
        if (mDelegate == null) {
            mError = ERR_NOT_INITED;
            return false;
        }
        if (!mGatewayReachable) {
            mError = ERR_NOT_CONNECTED;
            return false;
        }
        String name;
        String password;
        synchronized (mLoginParams) {
            name = mLoginParams.get("NamePasswordAuth.name");
            password = mLoginParams.get("NamePasswordAuth.password");
        }
        final boolean ok = name != null && !name.isEmpty() && password != null && !password.isEmpty();
        mError = ok ? ERR_NONE : ERR_NO_CREDENTIALS;
        if (ok) {
            mContext.startService(serviceIntent());
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    mDelegate.vpnCallback(2, 17);
                } else {
                    mDelegate.vpnCallback(-1, 0);
                }
            }
        });
        return true;
    }

    public void vpnLogout() {
        try {
            SvpnServiceManager.getInstance().stop();
        } catch (ServiceException e) {
            Log.warn(TAG, "vpnLogout: " + e.getMessage());
        }
        if (mContext != null) {
            mContext.stopService(serviceIntent());
        }
    }

    public int vpnGeterr() {
        return mError;
    }

    /** 1 = L3VPN, the only module this stand-in provides. */
    public int getModuleUsed() {
        return 1;
    }

    private Intent serviceIntent() {
        Intent intent = new Intent();
        intent.setClassName(mContext, SERVICE_CLASS);
        return intent;
    }
}

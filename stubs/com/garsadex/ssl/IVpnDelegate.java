/* Stand-in for the Garsadex SSL VPN SDK (outside code no registry serves): the callback interface
 * through which GarsadexAuth reports init/login results to the app. */
package com.garsadex.ssl;

public interface IVpnDelegate {
    /**
     * nResult: 1 init success, -2 init failure, 2 auth success (event 17 = logged in),
     * -1 auth failure. Delivered on the main thread.
     */
    void vpnCallback(int nResult, int event);

    void reloginCallback(int eventType, int reloginRet);

    void vpnRndCodeCallback(byte[] rndCode);
}

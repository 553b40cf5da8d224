/* Stand-in for the Garsadex SSL VPN SDK (outside code no registry serves): the checked exception
 * SvpnServiceManager.start/stop throw. */
package com.garsadex.ssl.l3vpn.service;

public class ServiceException extends Exception {
    private final int mError;

    public ServiceException(int error, String message) {
        super(message);
        mError = error;
    }

    /** The error code (see SvpnServiceManager.ERR_*). */
    public int error() {
        return mError;
    }
}

/* Stand-in for the Garsadex SSL VPN SDK (outside code no registry serves): the checked exception
 * GarsadexAuth.init throws. */
package com.garsadex.ssl;

public class SFException extends Exception {
    public SFException(String message) {
        super(message);
    }
}

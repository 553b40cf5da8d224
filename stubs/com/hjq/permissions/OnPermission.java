/* Stand-in for the XXPermissions library (outside code no registry serves): result callback. */
package com.hjq.permissions;

import java.util.List;

public interface OnPermission {

    /** Called with the granted permissions; all is true when every requested one was granted. */
    void hasPermission(List<String> granted, boolean all);

    /** Called with the denied permissions; quick is true when one of them is permanently denied. */
    void noPermission(List<String> denied, boolean quick);
}

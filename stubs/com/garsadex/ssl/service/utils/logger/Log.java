/* Stand-in for the Garsadex SSL VPN SDK (outside code no registry serves): its logger, which here
 * writes to android.util.Log. */
package com.garsadex.ssl.service.utils.logger;

public class Log {
    public static void warn(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }
}

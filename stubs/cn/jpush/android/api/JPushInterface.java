/* Stand-in for the JPush SDK (a push cloud service that can't be had): no push connection; it
   only keeps the alias it was last given. */
package cn.jpush.android.api;

import android.content.Context;

public final class JPushInterface {

    private static String sAlias;

    private JPushInterface() {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    /** Keeps the alias (null clears it) and reports it to the callback, if one is given. */
    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
        sAlias = alias;
        if (callback != null) {
            // The callback runs at once on the caller's thread with code 0; the JPush SDK answers
            // later, once its server replies.
            callback.gotResult(0, alias, null);
        }
    }
}

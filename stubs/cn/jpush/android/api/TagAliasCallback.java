/* Stand-in for the JPush SDK (a push cloud service that can't be had): alias result callback. */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

    void gotResult(int responseCode, String alias, Set<String> tags);
}

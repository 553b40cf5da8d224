/* Stand-in for the Baidu location SDK (outside code no registry serves): the position callback. */
package com.baidu.location;

public interface BDLocationListener {
    /** Called on the main thread with each new position. */
    void onReceiveLocation(BDLocation location);
}

/* Stand-in for the AnyChat SDK (outside code no registry serves): binds display surfaces to the
 * users whose video they show. */
package com.bairuitech.anychat;

import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

public class AnyChatVideoHelper {
    private final List<SurfaceHolder> mHolders = new ArrayList<SurfaceHolder>();
    private final List<Integer> mUsers = new ArrayList<Integer>();

    /** Returns the index of the surface slot, reusing the slot if the holder is already bound. */
    public int bindVideo(SurfaceHolder holder) {
        int index = mHolders.indexOf(holder);
        if (index >= 0) {
            return index;
        }
        mHolders.add(holder);
        mUsers.add(0);
        return mHolders.size() - 1;
    }

    public void SetVideoUser(int index, int userid) {
        if (index >= 0 && index < mUsers.size()) {
            mUsers.set(index, userid);
        }
    }
}

/* Stand-in for the AEye face SDK (outside code no registry serves): the recognition listener. */
package com.aeye.face;

public interface AEFaceInterface {
    void onStart(int state, String val);

    void onPrompt(int state, String val);

    void onProcess(int state, String val);

    void onFinish(int state, String val);
}

/* Stand-in for the ShareSDK WeChat utils (outside code no registry serves): the activity WeChat
 * opens with a request. The request is carried in the intent as string extras (keys below).
 * With EXTRA_EXT_INFO present it is an app-extend message (WXAppExtendObject) and goes to
 * onShowMessageFromWXReq; otherwise to onGetMessageFromWXReq. The activity then finishes. */
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WechatHandlerActivity extends Activity {
    /** WXMediaMessage.title */
    public static final String EXTRA_TITLE = "_wxobject_message_title";
    /** WXMediaMessage.description */
    public static final String EXTRA_DESCRIPTION = "_wxobject_message_description";
    /** WXAppExtendObject.extInfo; its presence makes the message an app-extend message. */
    public static final String EXTRA_EXT_INFO = "_wxappextendobject_extInfo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        WXMediaMessage msg = new WXMediaMessage();
        if (intent != null) {
            msg.title = intent.getStringExtra(EXTRA_TITLE);
            msg.description = intent.getStringExtra(EXTRA_DESCRIPTION);
            if (intent.hasExtra(EXTRA_EXT_INFO)) {
                msg.mediaObject = new WXAppExtendObject(intent.getStringExtra(EXTRA_EXT_INFO));
            }
        }
        if (msg.mediaObject instanceof WXAppExtendObject) {
            onShowMessageFromWXReq(msg);
        } else {
            onGetMessageFromWXReq(msg);
        }
        finish();
    }

    /** WeChat asks the app for a message (e.g. its icon was tapped in a chat). */
    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    /** WeChat shows the app a message it received (an app-extend message). */
    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }
}

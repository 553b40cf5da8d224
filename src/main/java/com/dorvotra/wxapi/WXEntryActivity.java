/*
 * Receives WeChat requests through ShareSDK's WechatHandlerActivity. One callback relaunches this
 * app, the other shows the extInfo of an app-extend message in a short toast.
 */
package com.dorvotra.wxapi;

import android.content.Intent;
import android.widget.Toast;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

public class WXEntryActivity extends WechatHandlerActivity {

    /**
     * 处理微信发出的向第三方应用请求app message
     * <p>
     * 在微信客户端中的聊天页面有“添加工具”，可以将本应用的图标添加到其中
     * 此后点击图标，下面的代码会被执行。这里仅仅只是打开自己而已
     */
    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    	// Resolves the launcher intent for this app's own package name.
    	Intent iLaunchMyself = getPackageManager().getLaunchIntentForPackage(getPackageName());
        startActivity(iLaunchMyself);
    }

    /**
     * 处理微信向第三方应用发起的消息
     * <p>
     * 此处用来接收从微信发送过来的消息，并将其中应用的自定义信息展示出来
     */
    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    	// Only WXAppExtendObject payloads are shown; null messages and other media types are
    	// ignored.
    	if (msg != null && msg.mediaObject != null
                && (msg.mediaObject instanceof WXAppExtendObject)) {
            WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;
            Toast.makeText(this, obj.extInfo, Toast.LENGTH_SHORT).show();
        }
    }
}

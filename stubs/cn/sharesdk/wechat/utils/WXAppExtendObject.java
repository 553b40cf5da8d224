/* Stand-in for the ShareSDK WeChat utils (outside code no registry serves): an app-extend payload,
 * the app's own information passed through WeChat. */
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
    public String extInfo;

    public WXAppExtendObject() {
    }

    public WXAppExtendObject(String extInfo) {
        this.extInfo = extInfo;
    }
}

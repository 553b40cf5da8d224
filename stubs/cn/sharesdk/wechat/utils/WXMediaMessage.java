/* Stand-in for the ShareSDK WeChat utils (outside code no registry serves): a message WeChat
 * hands to the app. */
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {
    /** The payload of a message, e.g. a WXAppExtendObject. */
    public interface IMediaObject {
    }

    public String title;
    public String description;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}

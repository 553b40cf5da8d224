/* Stand-in for the AnyChat SDK (outside code no registry serves): the base event listener. */
package com.bairuitech.anychat;

public interface AnyChatBaseEvent {
    void OnAnyChatConnectMessage(boolean bSuccess);

    void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode);

    void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode);

    void OnAnyChatOnlineUserMessage(int dwUserNum, int dwRoomId);

    void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnterRoom);

    void OnAnyChatLinkCloseMessage(int dwErrorCode);
}

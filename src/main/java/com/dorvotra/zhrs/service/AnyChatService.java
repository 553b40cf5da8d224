/*
 * Lets page script start a video chat. startChat saves the connection details and the calling
 * activity in a shared map, then asks for camera, microphone and storage permissions. Once all of
 * them are granted, it starts VideoActivity with those details as intent extras. onChatCallback
 * later pushes a state code and text back to the page by running PowerChat.onState in that
 * session's web view. mCurrentSid and the map hold only the values from the most recent startChat
 * call.
 */
package com.dorvotra.zhrs.service;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.zhrs.activity.VideoActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnyChatService extends BaseService {

    /**
     * Only initSdk sets this flag, and initSdk does nothing else, so the flag merely records that
     * a start was made.
     */
    private boolean mBSdkInited = false;


    private int mCurrentSid;
    /**
     * Holds the startChat arguments until the permission callback runs. Each call overwrites the
     * keys, so the callback uses the values from the most recent call.
     */
    private Map<String,Object> saveParam = new HashMap<>(); // 用来存储
    private void initSdk() {
        if (mBSdkInited)
            return;

        mBSdkInited = true;
    }

    @JavascriptInterface
    public void startChat(int sid,String ip,int port,String userName,String remoteUserName,String roomName){
        this.initSdk();
        this.mCurrentSid = sid;
        saveParam.put("sid",sid);
        saveParam.put("ip",ip);
        saveParam.put("port",port);
        saveParam.put("remoteUserName",remoteUserName);
        saveParam.put("userName",userName);
        saveParam.put("roomName",roomName);
        // The activity is stored as well, because the callback needs it to build and launch the
        // intent.
        saveParam.put("activity",getActivity(sid));
        // 申请权限
        XXPermissions.with(getActivity(sid))
                .permission(Permission.CAMERA)
                .permission(Permission.RECORD_AUDIO)
                .permission(Permission.Group.STORAGE)
                .request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {
                        // If any requested permission is refused, no chat starts and the page gets
                        // no callback.
                        if (!isAll) {
                            return;
                        }
                        // Values are read back from the map rather than from the method arguments;
                        // the int casts unbox the Integer values stored earlier.
                        int sid = (int)saveParam.get("sid");
                        String ip = (String) saveParam.get("ip");
                        String userName = (String) saveParam.get("userName");
                        String remoteUserName = (String) saveParam.get("remoteUserName");
                        String roomName = (String) saveParam.get("roomName");
                        int port = (int)saveParam.get("port");
                        Activity activity = (Activity) saveParam.get("activity");
                        Intent intent = new Intent(activity,VideoActivity.class);
                        intent.putExtra("ip",ip);
                        intent.putExtra("port",port);
                        intent.putExtra("remoteUserName",remoteUserName);
                        intent.putExtra("userName",userName);
                        intent.putExtra("roomName",roomName);
                        activity.startActivity(intent);
                    }

                    // A denial is ignored: nothing is launched or reported.
                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                    }
                });
    }

    public void onChatCallback(int state,String data){

        ((WindowActivity) getActivity(mCurrentSid)).execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid), "javascript:PowerChat.onState("+ state + ",\"" + escapeJs(data) + "\");");
    }

    private static String escapeJs(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}

/*
 * Bridges page script to the EsscSDK. startSDK remembers the session, initializes the SDK once
 * from the base of the given URL, and starts it with this object as the result listener. Each
 * result string arrives at onESSCResult, which closes the SDK for a fixed set of action codes. It
 * then passes the raw string to PowerEssc.onState in the page of the most recent session.
 */
package com.dorvotra.zhrs.service;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSONObject;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;

import hc.mhis.paic.com.essclibrary.EsscSDK;
import hc.mhis.paic.com.essclibrary.listener.ESSCCallBack;

public class EsscService extends BaseService implements ESSCCallBack {
    static String TAG = "CALLBACK";
    private int mCurrentSid = -1;
    /**
     * Ensures EsscSDK.init runs only once per service instance, so later URLs don't change the
     * base.
     */
    private boolean sdkInit = false;

    @JavascriptInterface
    public void startSDK(int sid,String url) {
        mCurrentSid = sid;
        initSdk(url);
        EsscSDK.getInstance().startSdk(getActivity(sid),url,this);
    }

    private void initSdk(String url) {
        if(!sdkInit){
            int i = url.indexOf("gov.cn");
            int end = i + 6;
            String baseurl = url.substring(0,end);
            EsscSDK.init(PowerApplication.getInstance(),baseurl);
            sdkInit = true;
        }

    }

    @Override
    public void onESSCResult(String s) {

        Log.e(TAG, "--------onResult--------" + s);

        JSONObject json = JSONObject.parseObject(s);

        final String actionType = json.getString("actionType"); // 操作类型
        // For these action codes the SDK is closed before the result is forwarded; any other code
        // leaves it open.
        if ("003".equals(actionType) || "002".equals(actionType) || "001".equals(actionType) ||
                "009".equals(actionType) || "010".equals(actionType) || "011".equals(actionType) || "019".equals(actionType)) {
            EsscSDK.getInstance().closeSDK();
        }


        ((WindowActivity) getActivity(mCurrentSid)).execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid), "javascript:PowerEssc.onState('" + escapeJs(s) + "');");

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

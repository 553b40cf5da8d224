/*
 * Runs face liveness recognition from page script. startRecognize stores its string arguments and
 * the activity in a shared map, then requests camera and storage permissions. Once all are
 * granted, it reads the values back, clamps each into a range, and starts the AEFacePack SDK with
 * this object as the listener. Only onFinish acts on SDK events: it sends the state and result
 * text to PowerFaceRecognize.onState in the page of the most recent session, then destroys the
 * SDK. mCurrentSid and the map hold only the values from the latest call.
 */
package com.dorvotra.zhrs.service;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.aeye.face.AEFaceInterface;
import com.aeye.face.AEFacePack;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PowerFaceRecognizeService extends BaseService implements AEFaceInterface {
    static String TAG = "PowerFaceRecognizeService";
    private int mCurrentSid = -1;
    /**
     * Carries the arguments from startRecognize to the permission callback; each call overwrites
     * the keys.
     */
    private Map<String,Object> saveParam = new HashMap<>(); // 用来存储

    @JavascriptInterface
    public void startRecognize(int sid,String cameraId,String voice,String fetchImageNum,String aliveMotionNum,String aliveLevel,String aliveFirstMotion,String continueFailDetectNum,String continueSuccessDetectNum,String qualitySwitch,String modelMutiAngleSwitch,String singleAliveMotionTime) {
        mCurrentSid = sid;
        saveParam.put("sid",sid);
        saveParam.put("cameraId",cameraId);
        saveParam.put("voice",voice);
        saveParam.put("fetchImageNum",fetchImageNum);
        saveParam.put("aliveMotionNum",aliveMotionNum);
        saveParam.put("aliveLevel",aliveLevel);
        saveParam.put("aliveFirstMotion",aliveFirstMotion);
        saveParam.put("continueFailDetectNum",continueFailDetectNum);
        saveParam.put("continueSuccessDetectNum",continueSuccessDetectNum);
        saveParam.put("qualitySwitch",qualitySwitch);
        saveParam.put("modelMutiAngleSwitch",modelMutiAngleSwitch);
        saveParam.put("singleAliveMotionTime",singleAliveMotionTime);
        saveParam.put("activity",getActivity(sid));
        XXPermissions.with(getActivity(sid))
                .permission(Permission.CAMERA)
                .permission(Permission.Group.STORAGE)
                .request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {
                        // If any permission is refused, execution stops here and nothing is
                        // reported to the page.
                        if (!isAll) {
                            return;
                        }
                        int sid = (int)saveParam.get("sid");
                        String cameraId = (String) saveParam.get("cameraId");
                        String voice = (String) saveParam.get("voice");
                        String fetchImageNum = (String) saveParam.get("fetchImageNum");
                        String aliveMotionNum = (String) saveParam.get("aliveMotionNum");
                        String aliveLevel = (String) saveParam.get("aliveLevel");
                        String aliveFirstMotion = (String) saveParam.get("aliveFirstMotion");
                        String continueFailDetectNum = (String) saveParam.get("continueFailDetectNum");
                        String continueSuccessDetectNum = (String) saveParam.get("continueSuccessDetectNum");
                        String qualitySwitch = (String) saveParam.get("qualitySwitch");
                        String modelMutiAngleSwitch = (String) saveParam.get("modelMutiAngleSwitch");
                        String singleAliveMotionTime = (String) saveParam.get("singleAliveMotionTime");
                        Activity activity = (Activity) saveParam.get("activity");

                        // The SDK is initialized with the activity before the listener and
                        // parameters are set and recognition begins.
                        AEFacePack faceSdk = AEFacePack.getInstance();
                        faceSdk.AEYE_Init(activity);
                        // initParams expects fetchImageNum after continueSuccessDetectNum rather
                        // than in startRecognize's order, so the arguments are passed in that
                        // order here.
                        Bundle bundle = initParams(cameraId,voice,aliveMotionNum,aliveLevel,aliveFirstMotion,continueFailDetectNum,continueSuccessDetectNum
                                ,fetchImageNum,qualitySwitch,modelMutiAngleSwitch,singleAliveMotionTime);
                        faceSdk.AEYE_SetListener(PowerFaceRecognizeService.this);
                        faceSdk.AEYE_SetParameter(bundle);
                        faceSdk.AEYE_BeginRecog(activity);
                    }

                    // A denial is ignored, and no recognition starts.
                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                    }
                });
    }



    /**
     * Builds the SDK parameter Bundle. Each value from the page goes through checkParam with its
     * own inclusive min..max range and default; the remaining keys get fixed values.
     */
    private Bundle initParams(String cameraId,String voice,String aliveMotionNum,String aliveLevel,String aliveFirstMotion,String continueFailDetectNum,String continueSuccessDetectNum
                              ,String fetchImageNum,String qualitySwitch,String modelMutiAngleSwitch,String singleAliveMotionTime){
        int defaultValue,max,min;
        Bundle bundle  = new Bundle();
        // VoiceSwitch accepts 0 or 1 and defaults to 1.
        defaultValue = 1;max = 1;min = 0;
        bundle.putInt("VoiceSwitch", checkParam(voice,min,max,defaultValue));
        defaultValue = 6;max = 6;min = 1;
        bundle.putInt("AliveMotionNum", checkParam(aliveMotionNum,min,max,defaultValue));
        // For example, an aliveLevel of "5" is above the max of 3, so AliveLevel falls back to the
        // default 3.
        defaultValue = 3;max = 3;min = 1;
        bundle.putInt("AliveLevel", checkParam(aliveLevel,min,max,defaultValue));
        defaultValue = 1;max = 6;min = 1;
        bundle.putInt("AliveFirstMotion", checkParam(aliveFirstMotion,min,max,defaultValue));
        defaultValue = 3;max = 10;min = 1;
        bundle.putInt("ContinueFailDetectNum", checkParam(continueFailDetectNum,min,max,defaultValue));
        defaultValue = 3;max = 10;min = 1;
        bundle.putInt("ContinueSuccessDetectNum", checkParam(continueSuccessDetectNum,min,max,defaultValue));
        defaultValue = 0;max = 1;min = 0;
        bundle.putInt("ModelMutiAngleSwitch", checkParam(modelMutiAngleSwitch,min,max,defaultValue));

        // From here on, some values are fixed and the page can't change them: AliveSwitch 1,
        // ModelOverTime 30, both bar colours 0 and ShowBackButton 1.
        bundle.putInt("AliveSwitch", 1);

        defaultValue = 1;max = 5;min = 1;
        bundle.putInt("FetchImageNum", checkParam(fetchImageNum,min,max,defaultValue));

        defaultValue = 1;max = 1;min = 0;
        bundle.putInt("QualitySwitch", checkParam(qualitySwitch,min,max,defaultValue));

        defaultValue = 6;max = 10;min = 1;
        bundle.putInt("SingleAliveMotionTime", checkParam(singleAliveMotionTime,min,max,defaultValue));

        bundle.putInt("ModelOverTime", 30);

        bundle.putInt("ColorBottomBarBg", 0);
        bundle.putInt("ColorTopBarBg", 0);
        bundle.putInt("ShowBackButton", 1);
        // Only the exact string "0" selects CameraId 0, which also sets DecodeRotate 90. Any other
        // value, null included, gives CameraId 1 with no DecodeRotate set.
        if ("0".equals(cameraId)) {
            bundle.putInt("CameraId", 0);
            bundle.putInt("DecodeRotate", 90);
        } else {
            bundle.putInt("CameraId", 1);
        }
        return bundle;
    }
    /**
     * Returns the parsed number when it lies within min..max inclusive. Otherwise it returns
     * defaultval: for a non-number, for null (Integer.parseInt throws NumberFormatException on
     * it), or for an out-of-range value. With range 1..10, both "abc" and "12" give the default.
     */
    private int checkParam(String str,int min,int max,int defaultval){
        int valueInt;
        try {
            valueInt = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            valueInt = defaultval;
        }
        if (valueInt < min || valueInt > max) {
            valueInt = defaultval;
        }
        return valueInt;
    }



    /**
     * Start, prompt and process events are received but not forwarded to the page.
     */
    @Override
    public void onStart(int state, String val) {

    }

    @Override
    public void onPrompt(int state, String val) {

    }

    @Override
    public void onProcess(int state, String val) {

    }

    /**
     * state is inserted as a quoted string, so the page receives '1' rather than the number 1. The
     * SDK is destroyed only after the page has been told, using the activity of the same session.
     */
    @Override
    public void onFinish(int state, String val) {
        ((WindowActivity) getActivity(mCurrentSid)).execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid), "javascript:PowerFaceRecognize.onState('" + state + "','" + escapeJs(val) + "');");
        AEFacePack.getInstance().AEYE_Destory(getActivity(mCurrentSid));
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

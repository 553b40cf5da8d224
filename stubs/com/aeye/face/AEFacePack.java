/* Stand-in for the AEye face SDK (outside code no registry serves): no recognition engine. Begin
 * opens the camera named by the parameters, takes one picture and reports it as Base64 JPEG
 * through the listener on the main thread. */
package com.aeye.face;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

public class AEFacePack {
    /** onStart state: the camera is open and the capture has begun. */
    public static final int STATE_START = 1;
    /** onFinish state: the picture was taken; val is the JPEG as Base64 (NO_WRAP). */
    public static final int STATE_SUCCESS = 0;
    /** onFinish state: no picture; val is the error message. */
    public static final int STATE_FAILED = -1;

    /** Bundle keys, as set by the caller. */
    public static final String KEY_VOICE_SWITCH = "VoiceSwitch";
    /**
     * Only CameraId and ModelOverTime are read here, and onPrompt and onProcess are never called;
     * the other keys are accepted but ignored, unlike the AEye SDK, whose recognition they
     * configure.
     */
    public static final String KEY_ALIVE_MOTION_NUM = "AliveMotionNum";
    public static final String KEY_ALIVE_LEVEL = "AliveLevel";
    public static final String KEY_ALIVE_FIRST_MOTION = "AliveFirstMotion";
    public static final String KEY_CONTINUE_FAIL_DETECT_NUM = "ContinueFailDetectNum";
    public static final String KEY_CONTINUE_SUCCESS_DETECT_NUM = "ContinueSuccessDetectNum";
    public static final String KEY_MODEL_MUTI_ANGLE_SWITCH = "ModelMutiAngleSwitch";
    public static final String KEY_ALIVE_SWITCH = "AliveSwitch";
    public static final String KEY_FETCH_IMAGE_NUM = "FetchImageNum";
    public static final String KEY_QUALITY_SWITCH = "QualitySwitch";
    public static final String KEY_SINGLE_ALIVE_MOTION_TIME = "SingleAliveMotionTime";
    /** Seconds to wait for the picture before reporting failure. */
    public static final String KEY_MODEL_OVER_TIME = "ModelOverTime";
    public static final String KEY_COLOR_BOTTOM_BAR_BG = "ColorBottomBarBg";
    public static final String KEY_COLOR_TOP_BAR_BG = "ColorTopBarBg";
    public static final String KEY_SHOW_BACK_BUTTON = "ShowBackButton";
    /** Camera to open with android.hardware.Camera.open(id). */
    public static final String KEY_CAMERA_ID = "CameraId";
    public static final String KEY_DECODE_ROTATE = "DecodeRotate";

    private static final int DEFAULT_OVER_TIME_S = 30;
    private static AEFacePack sInstance;

    private Handler mHandler;
    private Context mContext;
    private AEFaceInterface mListener;
    private Bundle mParams = new Bundle();
    private Camera mCamera;
    private SurfaceTexture mTexture;
    // Each begin starts a session; results of an older or finished session are dropped.
    private int mSession = 0;
    private boolean mFinished = true;

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            finish(mSession, STATE_FAILED, "Timed out waiting for a picture from the camera");
        }
    };

    private AEFacePack() {
    }

    public static synchronized AEFacePack getInstance() {
        if (sInstance == null) {
            sInstance = new AEFacePack();
        }
        return sInstance;
    }

    public void AEYE_Init(Context context) {
        mContext = context;
    }

    public void AEYE_SetListener(AEFaceInterface listener) {
        mListener = listener;
    }

    public void AEYE_SetParameter(Bundle bundle) {
        mParams = bundle == null ? new Bundle() : new Bundle(bundle);
    }

    public void AEYE_BeginRecog(Context context) {
        final Bundle params = mParams;
        handler().post(new Runnable() {
            @Override
            public void run() {
                begin(params);
            }
        });
    }

    public void AEYE_Destory(Context context) {
        mFinished = true;
        handler().removeCallbacks(mTimeout);
        releaseCamera();
    }

    private void begin(Bundle params) {
        AEYE_Destory(mContext);
        mSession++;
        mFinished = false;
        final int session = mSession;
        final int cameraId = params.getInt(KEY_CAMERA_ID, 0);
        // As on a device, a camera id the device doesn't have can't be opened.
        if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
            finish(session, STATE_FAILED, "Camera " + cameraId + " is not present");
            return;
        }
        Camera camera;
        try {
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            finish(session, STATE_FAILED, message(e));
            return;
        }
        if (camera == null) {
            finish(session, STATE_FAILED, "Camera " + cameraId + " could not be opened");
            return;
        }
        mCamera = camera;
        if (mListener != null) {
            mListener.onStart(STATE_START, String.valueOf(cameraId));
        }
        int overTime = params.getInt(KEY_MODEL_OVER_TIME, DEFAULT_OVER_TIME_S);
        if (overTime <= 0) {
            overTime = DEFAULT_OVER_TIME_S;
        }
        handler().postDelayed(mTimeout, overTime * 1000L);
        try {
            mTexture = new SurfaceTexture(0);
            camera.setPreviewTexture(mTexture);
            camera.startPreview();
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(final byte[] data, Camera cam) {
                    final int state;
                    final String val;
                    if (data == null || data.length == 0) {
                        state = STATE_FAILED;
                        val = "Camera " + cameraId + " returned no picture data";
                    } else {
                        state = STATE_SUCCESS;
                        val = Base64.encodeToString(data, Base64.NO_WRAP);
                    }
                    finish(session, state, val);
                }
            });
        } catch (Exception e) {
            finish(session, STATE_FAILED, message(e));
        }
    }

    /** Reports the result once per session, on the main thread, after releasing the camera. */
    private void finish(final int session, final int state, final String val) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler().post(new Runnable() {
                @Override
                public void run() {
                    finish(session, state, val);
                }
            });
            return;
        }
        if (session != mSession || mFinished) {
            return;
        }
        AEYE_Destory(mContext);
        if (mListener != null) {
            mListener.onFinish(state, val);
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (Exception ignored) {
                // preview may never have started
            }
            mCamera.release();
            mCamera = null;
        }
        if (mTexture != null) {
            mTexture.release();
            mTexture = null;
        }
    }

    private Handler handler() {
        if (mHandler == null || mHandler.getLooper() != Looper.getMainLooper()) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        return mHandler;
    }

    private static String message(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}

/* Stand-in for the AnyChat SDK (outside code no registry serves): drives the device camera for
 * the local preview surface (used when the SDK's capture mode option 95 is 3). */
package com.bairuitech.anychat;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

public class AnyChatCameraHelper implements SurfaceHolder.Callback {
    private static final String TAG = "AnyChatCameraHelper";

    private Context mContext;
    private SurfaceHolder mHolder;
    private Camera mCamera;
    private int mCameraIndex = 0;

    public void SetContext(Context context) {
        mContext = context;
    }

    public int GetCameraNumber() {
        return Camera.getNumberOfCameras();
    }

    public void SelectVideoCapture(int index) {
        if (index < 0 || index >= GetCameraNumber()) {
            return;
        }
        mCameraIndex = index;
        if (mCamera != null) {
            closeCamera();
            openCamera();
        }
    }

    public void SwitchCamera() {
        int count = GetCameraNumber();
        if (count > 1) {
            SelectVideoCapture((mCameraIndex + 1) % count);
        }
    }

    public void setCameraDisplayOrientation() {
        if (mCamera == null || !(mContext instanceof Activity)) {
            return;
        }
        int rotation = ((Activity) mContext).getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraIndex, info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        mCamera.setDisplayOrientation(result);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mHolder = holder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        closeCamera();
        mHolder = null;
    }

    private void openCamera() {
        if (mHolder == null || GetCameraNumber() == 0) {
            return;
        }
        try {
            mCamera = Camera.open(mCameraIndex);
            if (mCamera == null) {
                return;
            }
            mCamera.setPreviewDisplay(mHolder);
            setCameraDisplayOrientation();
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "open camera " + mCameraIndex + " failed", e);
            closeCamera();
        }
    }

    private void closeCamera() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                Log.w(TAG, "stopPreview failed", e);
            }
            mCamera.release();
            mCamera = null;
        }
    }
}

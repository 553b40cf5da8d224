/* Stand-in for the zxing capture activity library (outside code no registry serves): shows the
   back camera's preview, decodes each preview frame as a QR code with zxing core and returns the
   first decoded text in the "result" extra (RESULT_OK); back press returns RESULT_CANCELED. */
package com.mining.app.zxing.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class MipcaActivityCapture extends Activity
        implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "MipcaActivityCapture";
    private static final int REQUEST_CAMERA = 1;

    private final QRCodeReader mReader = new QRCodeReader();
    private SurfaceHolder mHolder;
    private boolean mSurfaceReady;
    private Camera mCamera;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private boolean mFound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        mHolder = surfaceView.getHolder();
        mHolder.addCallback(this);
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCamera();
    }

    @Override
    protected void onPause() {
        stopCamera();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        stopCamera();
    }

    private void startCamera() {
        if (mCamera != null || !mSurfaceReady || mFound
                || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // Camera.open() gives the first back-facing camera, or null when there is none.
            mCamera = Camera.open();
            if (mCamera == null) {
                return;
            }
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null
                    && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;
            mCamera.setDisplayOrientation(displayOrientation());
            mCamera.setPreviewDisplay(mHolder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "cannot start camera", e);
            stopCamera();
        }
    }

    private void stopCamera() {
        if (mCamera == null) {
            return;
        }
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    /** Rotation that shows the back camera's image upright for the current display rotation. */
    private int displayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break;
            }
        }
        int degrees;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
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
                degrees = 0;
                break;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        onFrame(data, mPreviewWidth, mPreviewHeight);
    }

    /**
     * Decodes one NV21 preview frame. On the first QR code found, returns its text to the caller
     * and finishes. Returns whether a code was found in this frame.
     */
    public boolean onFrame(byte[] nv21, int width, int height) {
        if (mFound || nv21 == null || width <= 0 || height <= 0) {
            return false;
        }
        String text;
        try {
            PlanarYUVLuminanceSource source =
                    new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            text = result.getText();
        } catch (ReaderException e) {
            // No (readable) code in this frame: keep scanning.
            return false;
        } finally {
            mReader.reset();
        }
        mFound = true;
        stopCamera();
        Intent intent = new Intent();
        intent.putExtra("result", text);
        setResult(RESULT_OK, intent);
        finish();
        return true;
    }
}

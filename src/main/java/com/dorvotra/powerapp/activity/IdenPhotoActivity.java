/*
 * Takes a single still for an ID photo. onCreate builds a full-screen preview surface with a
 * shutter button over it and opens the camera. surfaceCreated starts the preview once the surface
 * exists, and the shutter writes the JPEG the camera returns to the path in the SAVEPATH extra.
 * The result is RESULT_OK only after that write succeeds; a write error, a preview that cannot
 * start, or the back key ends the screen without it.
 */
package com.dorvotra.powerapp.activity;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Camera screen for an ID photo: a preview and a shutter button. It takes one JPEG, writes it to
 * the SAVEPATH extra and returns RESULT_OK; back returns RESULT_CANCELED.
 */
public class IdenPhotoActivity extends Activity implements SurfaceHolder.Callback {
    private Camera mCamera;
    private String mSavePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here; takePhoto writes to this path as given, so the caller must pass a
        // writable file path.
        mSavePath = getIntent().getStringExtra("SAVEPATH");
        FrameLayout layout = new FrameLayout(this);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        layout.addView(preview);
        Button shutter = new Button(this);
        shutter.setText("拍照");
        shutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        layout.addView(shutter, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL));
        setContentView(layout);
        // Opened in onCreate, while surfaceCreated runs only after the layout is attached, so
        // mCamera is set before the preview is pointed at it.
        mCamera = Camera.open();
    }

    private void takePhoto() {
        // Only the JPEG callback is given, so the shutter and raw stages are skipped; the activity
        // finishes inside the callback whatever the outcome.
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                try {
                    FileOutputStream fos = new FileOutputStream(mSavePath);
                    fos.write(data);
                    fos.close();
                    setResult(RESULT_OK);
                } catch (IOException e) {
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            // Without a preview there is nothing to shoot, so the screen closes; no result was set
            // on this path, so the caller sees RESULT_CANCELED.
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mCamera.stopPreview();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the camera opened in onCreate so that another screen or app can open it.
        mCamera.release();
    }
}

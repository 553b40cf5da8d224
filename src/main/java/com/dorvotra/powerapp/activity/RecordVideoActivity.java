/*
 * Hands the recording to the system camera app and passes on its outcome. onCreate picks a new
 * file in the app's external movies folder and starts the capture for a result, and
 * onActivityResult reports that file back or cancels.
 */
package com.dorvotra.powerapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * Records one video through the system's video capture, at the "quality" extra and within the
 * "timeLimit" extra in seconds, and returns RESULT_OK with the file in the "videopath" extra.
 */
public class RecordVideoActivity extends Activity {
    private static final int REQUEST_CAPTURE = 1;
    private File mVideoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File dir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        dir.mkdirs();
        // The millisecond timestamp gives each recording its own name, in the form
        // video_<millis>.mp4.
        mVideoFile = new File(dir, "video_" + System.currentTimeMillis() + ".mp4");
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, getIntent().getIntExtra("quality", 1));
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, getIntent().getIntExtra("timeLimit", 0));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mVideoFile));
        startActivityForResult(intent, REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both checks are needed: an OK from the capture app counts only if the file was actually
        // written.
        if (resultCode == RESULT_OK && mVideoFile.exists()) {
            setResult(RESULT_OK, new Intent().putExtra("videopath", mVideoFile.getAbsolutePath()));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}

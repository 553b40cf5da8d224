/*
 * Tests the video and voice bridge objects of the root page, pexVideo and pexVoice. Video
 * recording passes through RecordVideoActivity, which wraps the system capture intent and relays
 * its answer. Playback is a view intent for the file. Voice recording and playback run on the
 * MediaRecorder and MediaPlayer that the bridge keeps in its fields; the tests read these fields
 * by reflection to inspect states and fire callbacks. Each outcome is read from the last URL the
 * page loaded.
 */
package com.dorvotra.powerapp.service;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.dorvotra.powerapp.AppStart;
import com.dorvotra.powerapp.activity.RecordVideoActivity;
import com.dorvotra.powerapp.activity.WindowActivity;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    WindowActivity w;
    WebView wv;

    @Before
    public void start() throws Exception {
        Robolectric.setupContentProvider(CameraTest.Media.class, "media");
        w = AppStart.launch();
        wv = AppStart.rootWebView();
        while (shadowOf(w).getNextStartedActivityForResult() != null) ;
    }

    /**
     * Runs queued main-thread work first, so a callback posted to the page is in the last loaded
     * URL.
     */
    String page() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(wv).getLastLoadedUrl();
    }

    @Test
    public void videoIsRecordedWithinLimitsAndPlayed() throws Exception {
        PowerVideo video = (PowerVideo) shadowOf(wv).getJavascriptInterface("pexVideo");
        // The 0 and 15 after the id come back as the capture's quality and duration-limit extras.
        CameraTest.bridge(() -> video.open(1, 0, 15));
        IntentForResult r = shadowOf(w).getNextStartedActivityForResult();
        assertEquals(RecordVideoActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(2, r.requestCode);
        RecordVideoActivity rec = Robolectric.buildActivity(RecordVideoActivity.class, r.intent).setup().get();
        Intent cap = shadowOf(rec).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, cap.getAction());
        assertEquals(0, cap.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, -1));
        assertEquals(15, cap.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, -1));
        // the host's camera app records into EXTRA_OUTPUT
        String path = ((Uri) cap.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        // An empty file at that path is enough for the recorder activity to pass the path on.
        new File(path).createNewFile();
        shadowOf(rec).receiveResult(cap, RESULT_OK, null);
        assertEquals(RESULT_OK, shadowOf(rec).getResultCode());
        // The recorder's own result intent goes back to the window as the answer to request code
        // 2, which brings the path to the page.
        shadowOf(w).receiveResult(r.intent, RESULT_OK, shadowOf(rec).getResultIntent());
        assertTrue(page().endsWith("PowerVideo.onGetVideo(\"" + path + "\");"));

        CameraTest.bridge(() -> video.play(1, path));
        Intent play = shadowOf(w).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(new File(path)), play.getData());
        assertEquals("video/mp4", play.getType());

        // A fresh recorder whose capture is cancelled must answer RESULT_CANCELED in turn.
        rec = Robolectric.buildActivity(RecordVideoActivity.class, r.intent).setup().get();
        shadowOf(rec).receiveResult(shadowOf(rec).getNextStartedActivityForResult().intent, RESULT_CANCELED, null);
        assertEquals(RESULT_CANCELED, shadowOf(rec).getResultCode());
    }

    @Test
    public void voiceIsRecordedAsAmrAndPlayedToTheEnd() throws Exception {
        PowerVoice voice = (PowerVoice) shadowOf(wv).getJavascriptInterface("pexVoice");
        String path = w.getExternalCacheDir() + "/record.3gp";
        voice.record(1);
        // mRecorder is read by reflection to reach the recorder the bridge created.
        ShadowMediaRecorder rec = shadowOf((MediaRecorder) ReflectionHelpers.getField(voice, "mRecorder"));
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, rec.getAudioEncoder());
        assertEquals(path, rec.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
        voice.stopRecord(1);
        assertTrue(page().endsWith("PowerVoice.onGetVoice(\"" + path + "\");"));

        // Gives the path a 500 ms duration with no preparation delay, so playback completes once
        // the looper runs past 500 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(500, 0));
        voice.play(1, path);
        assertFalse(page().endsWith("onPlayEnd();"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(page().endsWith("PowerVoice.onPlayEnd();"));
        MediaPlayer first = ReflectionHelpers.getField(voice, "mPlayer");
        // A second play must release the first player, which leaves it in the END state.
        voice.play(1, path);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void recorderErrorGivesNoVoiceAndFailedPlayEnds() throws Exception {
        PowerVoice voice = (PowerVoice) shadowOf(wv).getJavascriptInterface("pexVoice");
        voice.record(1);
        MediaRecorder mr = ReflectionHelpers.getField(voice, "mRecorder");
        // A second record call releases the first recorder before replacing it.
        voice.record(1);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mr).getState());
        mr = ReflectionHelpers.getField(voice, "mRecorder");
        // Firing the error listener by hand must release the recorder and send the page an empty
        // path.
        shadowOf(mr).getErrorListener().onError(mr, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mr).getState());
        assertTrue(page().endsWith("PowerVoice.onGetVoice(\"\");"));
        // Calling stopRecord after the error still reports an empty path.
        voice.stopRecord(1);
        assertTrue(page().endsWith("PowerVoice.onGetVoice(\"\");"));

        // setDataSource on this path throws IOException; a failed play must still end with
        // onPlayEnd.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/none.3gp"), new IOException());
        voice.play(1, "/none.3gp");
        assertTrue(page().endsWith("PowerVoice.onPlayEnd();"));
    }
}

/*
 * Drives a video chat from the page's pexAnyChat.startChat through VideoActivity against local
 * sockets. start grants the permissions, registers a back camera 0 and a front camera 1, starts
 * the chat and builds the activity from the intent it launched. The tests check the SDK's camera
 * and speak states, the icons on the control buttons, and the PowerChat.onState script the page
 * gets when the chat ends. They also check that a denied microphone or an unreachable server gives
 * no chat.
 */
package com.dorvotra.powerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.ImageButton;

import com.bairuitech.anychat.AnyChatCoreSDK;
import com.dorvotra.digitalsi.R;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.zhrs.activity.VideoActivity;
import com.dorvotra.zhrs.service.AnyChatService;
import com.hjq.permissions.PermissionFragment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoChatTest {
    /**
     * Kept so that a test can step the activity through pause, stop and destroy itself.
     */
    ActivityController<VideoActivity> chat;
    VideoActivity act;
    AnyChatCoreSDK sdk;

    /** pexAnyChat.startChat to a media server on port, with a back and a front camera. */
    void start(int port) throws Exception {
        shadowOf(AppStart.launch().getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        AnyChatService svc = (AnyChatService) shadowOf(AppStart.rootWebView()).getJavascriptInterface("pexAnyChat");
        // sid 1 targets the root window, which is the page that receives the final onState.
        svc.startChat(1, "127.0.0.1", port, "me", "peer", "8");
        chat = Robolectric.buildActivity(VideoActivity.class,
                shadowOf(PowerApplication.getInstance()).getNextStartedActivity()).setup();
        act = chat.get();
        // Runs 1 ms of the main looper so that work the activity posted during setup gets done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // The activity's own SDK object, read to check camera and speak states; user id -1 is the
        // local user, as the assertions below use it.
        sdk = act.anychatSDK;
    }

    void click(int id) {
        act.findViewById(id).performClick();
    }

    int image(int id) {
        // Icons are compared by the resource id that the button's drawable was created from.
        return shadowOf(((ImageButton) act.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String state(int s) {
        // The script the page gets when the chat ends, with status s and an empty message; the
        // tests expect 1 after a chat and 2 when the login fails.
        return "javascript:javascript:PowerChat.onState(" + s + ",\"\");";
    }

    @Test
    public void chatWithAPeerReportsToThePage() throws Exception {
        try (ServerSocket srv = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            start(srv.getLocalPort());
            // Waits for the local camera to reach state 2, which means open in the room.
            PageWait.until(() -> sdk.GetCameraState(-1) == 2);
            assertEquals("in the room, own camera open", 2, sdk.GetCameraState(-1));
            // The front camera, id 1, is in use from the start.
            assertEquals("Camera 1 Front", sdk.GetCurVideoCapture());
            // Simulates user 7 entering the room; the activity then opens that user's video and
            // audio.
            act.OnAnyChatUserAtRoomMessage(7, true);
            assertEquals(2, sdk.GetCameraState(7));
            assertEquals(1, sdk.GetSpeakState(7));

            // Each control toggles: the first clicks turn the microphone and camera off, and a
            // second click on the speak button turns it back on.
            click(R.id.btn_speakControl);
            click(R.id.btn_cameraControl);
            assertEquals(0, sdk.GetSpeakState(-1));
            assertEquals(1, sdk.GetCameraState(-1));
            assertEquals(R.drawable.speak_off, image(R.id.btn_speakControl));
            assertEquals(R.drawable.camera_off, image(R.id.btn_cameraControl));
            click(R.id.btn_speakControl);
            assertEquals(R.drawable.speak_on, image(R.id.btn_speakControl));
            // Switching moves from the front camera to the back one.
            click(R.id.ImgSwichVideo);
            assertEquals("Camera 0 Back", sdk.GetCurVideoCapture());

            click(R.id.endCall);
            // Ending a call asks for confirmation first; the positive button is what finishes the
            // activity.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(act.isFinishing());
            chat.stop().destroy();
            PageWait.await(state(1));
        }
    }

    @Test
    public void deniedMicrophoneStartsNoChat() throws Exception {
        WindowActivity root = AppStart.launch();
        shadowOf(root.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AnyChatService svc = (AnyChatService) shadowOf(AppStart.rootWebView()).getJavascriptInterface("pexAnyChat");
        // RECORD_AUDIO was not granted, so startChat asks for it through the permission fragment
        // that is answered below.
        svc.startChat(1, "127.0.0.1", 9, "me", "peer", "8");
        ((PermissionFragment) root.getFragmentManager().findFragmentByTag(PermissionFragment.TAG))
                .onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {-1});
        // No started activity may be VideoActivity: the -1 result, PERMISSION_DENIED, stops the
        // chat before it opens.
        for (Intent i; (i = shadowOf(root.getApplication()).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(i.getComponent()).contains("VideoActivity"));
        }
    }

    @Test
    public void aPeerLeavesTheRoom() throws Exception {
        try (ServerSocket srv = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            start(srv.getLocalPort());
            PageWait.until(() -> sdk.GetCameraState(-1) == 2);
            act.OnAnyChatUserAtRoomMessage(7, true);
            // The same user leaving closes that user's camera and speaker and shows the leave
            // toast.
            act.OnAnyChatUserAtRoomMessage(7, false);
            assertEquals("对方已离开！", ShadowToast.getTextOfLatestToast());
            assertEquals(1, sdk.GetCameraState(7));
            assertEquals(0, sdk.GetSpeakState(7));
            chat.pause().stop().destroy();
            PageWait.await(state(1));
        }
    }

    @Test
    public void aServerThatDoesNotAnswerEndsWithoutAChat() throws Exception {
        int port;
        // The socket is closed at once, so the port is free and nothing listens there when the
        // chat connects.
        try (ServerSocket srv = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            port = srv.getLocalPort();
        }
        start(port);
        // The login failure with error code 100 comes back as a toast, and the local camera never
        // opens.
        PageWait.until(() -> "登录失败，errorCode：100".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("登录失败，errorCode：100", ShadowToast.getTextOfLatestToast());
        assertEquals(0, sdk.GetCameraState(-1));
        chat.pause().stop().destroy();
        // A failed login ends with status 2 rather than the 1 sent after a chat.
        PageWait.await(state(2));
    }
}

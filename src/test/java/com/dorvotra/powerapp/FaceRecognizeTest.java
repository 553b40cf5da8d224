package com.dorvotra.powerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;

import com.aeye.face.AEFacePack;
import com.dorvotra.zhrs.service.PowerFaceRecognizeService;
import com.hjq.permissions.PermissionFragment;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FaceRecognizeTest.JpegCamera.class)
public class FaceRecognizeTest {
    /** A camera whose picture is a (minimal) JPEG: SOI, EOI. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(new byte[] {-1, -40, -1, -39}, null);
        }
    }

    static PowerFaceRecognizeService start() throws Exception {
        AppStart.launch();
        shadowOf(PowerApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        return (PowerFaceRecognizeService) shadowOf(AppStart.rootWebView()).getJavascriptInterface("pexFaceRecognize");
    }

    @Test
    public void recognizeReportsThePictureToThePage() throws Exception {
        PowerFaceRecognizeService face = start();
        face.startRecognize(1, "0", "1", "1", "6", "3", "1", "3", "3", "1", "0", "6");
        PageWait.await("javascript:javascript:PowerFaceRecognize.onState('0','\\u002f9j\\u002f2Q\\u003d\\u003d');");
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void deniedCameraStartsNoRecognition() throws Exception {
        PowerFaceRecognizeService face = start();
        shadowOf(PowerApplication.getInstance()).denyPermissions(Manifest.permission.CAMERA);
        face.startRecognize(1, "0", "1", "1", "6", "3", "1", "3", "3", "1", "0", "6");
        Activity root = PowerApplication.getInstance().getServiceManagerInstance().getActivity(1);
        ((PermissionFragment) root.getFragmentManager().findFragmentByTag(PermissionFragment.TAG))
                .onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {-1});
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(String.valueOf(shadowOf(AppStart.rootWebView()).getLastLoadedUrl()).contains("onState"));
    }

    @Test
    public void parametersAreBoundedAndAMissingCameraFails() throws Exception {
        PowerFaceRecognizeService face = start();
        face.startRecognize(1, "1", "0", "x", "0", "1", "6", "11", "10", "0", "1", null);
        Field f = AEFacePack.class.getDeclaredField("mParams");
        f.setAccessible(true);
        Bundle b = (Bundle) f.get(AEFacePack.getInstance());
        String[] keys = {"VoiceSwitch", "FetchImageNum", "AliveMotionNum", "AliveLevel", "AliveFirstMotion",
                "ContinueFailDetectNum", "ContinueSuccessDetectNum", "QualitySwitch", "ModelMutiAngleSwitch",
                "SingleAliveMotionTime", "CameraId"};
        int[] want = {0, 1, 6, 1, 6, 3, 10, 0, 1, 6, 1};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], want[i], b.getInt(keys[i]));
        }
        PageWait.until(() -> shadowOf(AppStart.rootWebView()).getLastLoadedUrl().contains("onState"));
        assertTrue(shadowOf(AppStart.rootWebView()).getLastLoadedUrl()
                .startsWith("javascript:javascript:PowerFaceRecognize.onState('-1','Camera\\u00201"));
    }
}

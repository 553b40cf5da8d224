/*
 * Tests the camera bridge object that the root page reaches as pexCamera. It covers photos,
 * openIdenPhoto, cropping, album picks and QR scanning. Each test calls a bridge method on its own
 * thread, takes the activity-for-result request it starts, and plays back an answer through
 * receiveResult. It then expects the matching PowerCamera callback on the page. Pictures are real
 * JPEGs with an EXIF orientation, so their decoded sizes show the turn and scaling applied. A
 * content provider under the media authority plays the host's media store.
 */
package com.dorvotra.powerapp.service;

import static android.Manifest.permission.*;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorvotra.powerapp.AppStart;
import com.dorvotra.powerapp.PageWait;
import com.dorvotra.powerapp.activity.IdenPhotoActivity;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.hjq.permissions.PermissionFragment;
import com.mining.app.zxing.activity.MipcaActivityCapture;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    static final String[] PERMS = {CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
    WindowActivity w;
    WebView wv;
    PowerCamera cam;
    String dir;

    /** The host's media provider: a scanned file keeps its file uri; one image row whose DATA is data. */
    public static class Media extends ContentProvider {
        /**
         * Set by a test before it picks a content uri; query hands it back as the row's only
         * value.
         */
        static String data;
        public boolean onCreate() { return true; }
        /**
         * Answers any call with a file uri for the path in its argument, under EXTRA_STREAM.
         */
        public Bundle call(String m, String a, Bundle e) {
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(a)));
            return b;
        }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // The cursor uses the requested columns but each row holds one value.
            // MatrixCursor.addRow therefore throws unless exactly one column is asked for.
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[] {data});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void start() throws Exception {
        Robolectric.setupContentProvider(Media.class, "media");
        w = AppStart.launch();
        wv = AppStart.rootWebView();
        cam = (PowerCamera) shadowOf(wv).getJavascriptInterface("pexCamera");
        dir = w.getCacheDir().getPath();
        while (shadowOf(w).getNextStartedActivityForResult() != null) ;
    }

    /**
     * Runs r on a new thread, since the WebView calls JavaScript interface methods off the main
     * thread. join waits at most 5 s, and the test goes on even if r has not ended.
     */
    static void bridge(Runnable r) throws Exception {
        Thread t = new Thread(r);
        t.start();
        t.join(5000);
    }

    void expect(String js) throws Exception {
        PageWait.awaitEnd(wv, js);
    }

    /** Writes a w x h JPEG whose EXIF orientation is orient, as a camera app would. */
    static void jpeg(String path, int w, int h, int orient) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        FileOutputStream o = new FileOutputStream(path);
        b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        o.close();
        // The orientation tag is added only after the JPEG is on disk, because ExifInterface reads
        // and then rewrites the existing file.
        ExifInterface e = new ExifInterface(path);
        e.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orient);
        e.saveAttributes();
    }

    /**
     * Decodes only the bounds and compares width and height as one WxH string, so a failure shows
     * both sides.
     */
    static void size(String path, int w, int h) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        assertEquals(w + "x" + h, o.outWidth + "x" + o.outHeight);
    }

    @Test
    public void photoIsTurnedScaledToLongestSideAndSaved() throws Exception {
        shadowOf(w.getApplication()).grantPermissions(PERMS);
        String path = dir + "/a/b/p.jpg";
        bridge(() -> cam.open(1, path, false, 80, 30f));
        IntentForResult r = shadowOf(w).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
        assertEquals(1, r.requestCode);
        assertEquals(Uri.fromFile(new File(path)), r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Plays the camera app by writing into path, which needs the a/b directories to exist by
        // now. 40x20 turned by 90 degrees is 20x40; with 30 the longer side becomes 30, so the
        // saved file must be 15x30.
        jpeg(path, 40, 20, ExifInterface.ORIENTATION_ROTATE_90);
        shadowOf(w).receiveResult(r.intent, RESULT_OK, null);
        expect("PowerCamera.onPhoto(\"" + path + "\");");
        size(path, 15, 30);
    }

    @Test
    public void permissionIsAskedAndDenialStartsNothing() throws Exception {
        shadowOf(w.getApplication()).denyPermissions(PERMS);
        bridge(() -> cam.openAlbum(1, 80, 1f, dir + "/x.jpg"));
        // Idling runs the queued main-thread work, where the permission request starts the system
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // the system's permission dialog
        Intent ask = shadowOf(w).getNextStartedActivityForResult().intent;
        assertArrayEquals(PERMS, ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        // The values -1 and 0 are PackageManager.PERMISSION_DENIED and PERMISSION_GRANTED. With
        // all three denied, no picker may start.
        asked().onRequestPermissionsResult(1, PERMS, new int[] {-1, -1, -1});
        assertNull(shadowOf(w).getNextStartedActivityForResult());

        bridge(() -> cam.open(1, dir + "/p.jpg", true, 80, 1f));
        shadowOf(Looper.getMainLooper()).idle();
        // Drops the dialog's intent so that the next one read is what the grant starts.
        shadowOf(w).getNextStartedActivityForResult();
        asked().onRequestPermissionsResult(1, PERMS, new int[] {0, 0, 0});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(w).getNextStartedActivityForResult().intent.getAction());
    }

    /**
     * Finds the permission library's fragment on the window activity by its tag; calling its
     * result method stands in for the user answering the dialog.
     */
    PermissionFragment asked() {
        return (PermissionFragment) w.getFragmentManager().findFragmentByTag(PermissionFragment.TAG);
    }

    @Test
    public void idPhotoBackCancelsShutterTakesItForProcessing() throws Exception {
        String path = dir + "/id/p.jpg";
        bridge(() -> cam.openIdenPhoto(1, path, false, 80, 1f));
        IntentForResult r = shadowOf(w).getNextStartedActivityForResult();
        assertEquals(IdenPhotoActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(1, r.requestCode);
        IdenPhotoActivity a = Robolectric.buildActivity(IdenPhotoActivity.class, r.intent).setup().get();
        a.onBackPressed();
        assertEquals(RESULT_CANCELED, shadowOf(a).getResultCode());
        shadowOf(w).receiveResult(r.intent, RESULT_CANCELED, null);
        // The sleep and idle give any callback a chance to arrive; after a cancel, the last URL
        // must still not be a javascript: call.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(wv).getLastLoadedUrl().startsWith("javascript:"));

        a = Robolectric.buildActivity(IdenPhotoActivity.class, r.intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // The layout root's second child acts as the shutter. Clicking it must write path, set
        // RESULT_OK and finish the activity.
        root.getChildAt(1).performClick();
        assertTrue(a.isFinishing());
        assertEquals(RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(new File(path).exists());
        shadowOf(w).receiveResult(r.intent, RESULT_OK, null);
        expect("PowerCamera.onPhoto(\"" + path + "\");");
    }

    @Test
    public void cropStartsTheCropIntentAndReportsThePath() throws Exception {
        String path = dir + "/c.jpg";
        bridge(() -> cam.cut(1, path, 0, 0));
        // With aspect 0 and 0, no aspectX extra is set at all.
        assertFalse(shadowOf(w).getNextStartedActivityForResult().intent.hasExtra("aspectX"));
        bridge(() -> cam.cut(1, path, 3, 4));
        IntentForResult r = shadowOf(w).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", r.intent.getAction());
        assertEquals(Uri.parse("file://" + path), r.intent.getData());
        assertEquals(3, r.intent.getIntExtra("aspectX", 0));
        assertEquals(4, r.intent.getIntExtra("aspectY", 0));
        assertEquals(3, r.requestCode);
        shadowOf(w).receiveResult(r.intent, RESULT_OK, null);
        expect("PowerCamera.onCut(\"" + path + "\");");
    }

    @Test
    public void albumPictureFromFileOrMediaStoreIsTurnedScaledAndSaved() throws Exception {
        shadowOf(w.getApplication()).grantPermissions(PERMS);
        // picked contains a space, so the file uri handed back carries an escaped character.
        String picked = dir + "/my pic.jpg", out = dir + "/album.jpg", out2 = dir + "/row.jpg";
        jpeg(picked, 40, 20, ExifInterface.ORIENTATION_ROTATE_180);
        bridge(() -> cam.openAlbum(1, 80, 0.5f, out));
        IntentForResult r = shadowOf(w).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, r.intent.getAction());
        assertEquals(4, r.requestCode);
        shadowOf(w).receiveResult(r.intent, RESULT_OK, new Intent().setData(Uri.fromFile(new File(picked))));
        expect("PowerCamera.onAlbum(\"" + out + "\");");
        // 40x20 turned by 180 degrees stays 40x20, and 0.5 halves each side to 20x10.
        size(out, 20, 10);

        jpeg(picked, 40, 20, ExifInterface.ORIENTATION_ROTATE_270);
        // Media.query returns picked for the content uri below. 40x20 turned by 270 is 20x40, and
        // with 30 it again ends at 15x30.
        Media.data = picked;
        bridge(() -> cam.openAlbum(1, 80, 30f, out2));
        r = shadowOf(w).getNextStartedActivityForResult();
        shadowOf(w).receiveResult(r.intent, RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        expect("PowerCamera.onAlbum(\"" + out2 + "\");");
        size(out2, 15, 30);

        ShadowBitmapFactory.setAllowInvalidImageData(false); // a file that is no picture decodes to null
        bridge(() -> cam.openAlbum(1, 80, 1f, out));
        r = shadowOf(w).getNextStartedActivityForResult();
        // none.jpg does not exist, so the page is expected to get an empty path.
        shadowOf(w).receiveResult(r.intent, RESULT_OK, new Intent().setData(Uri.fromFile(new File(dir, "none.jpg"))));
        expect("PowerCamera.onAlbum(\"\");");
    }

    @Test
    public void qrCodeIsDecodedFromAFrameAndReachesThePage() throws Exception {
        bridge(() -> cam.scanQrCode(1));
        IntentForResult r = shadowOf(w).getNextStartedActivityForResult();
        assertEquals(5, r.requestCode);
        MipcaActivityCapture cap = Robolectric.buildActivity(MipcaActivityCapture.class, r.intent).setup().get();
        int n = 200;
        // The frame is sized as a 4:2:0 YUV preview frame: 40000 luminance bytes plus half as many
        // colour bytes, 60000 in all. A flat grey frame holds no code, so onFrame must return
        // false.
        byte[] frame = new byte[n * n * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 200);
        assertFalse(cap.onFrame(frame, n, n));
        BitMatrix m = new QRCodeWriter().encode("pay=\"7\"", BarcodeFormat.QR_CODE, n, n);
        // Paints the QR modules into the luminance plane only, 0 where set and 200 where clear,
        // and leaves the colour bytes unchanged.
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++)
                frame[y * n + x] = (byte) (m.get(x, y) ? 0 : 200);
        assertTrue(cap.onFrame(frame, n, n));
        assertEquals(RESULT_OK, shadowOf(cap).getResultCode());
        shadowOf(w).receiveResult(r.intent, RESULT_OK, shadowOf(cap).getResultIntent());
        expect("PowerCamera.onScanCode(\"pay\\u003d\\\"7\\\"\");");
    }
}

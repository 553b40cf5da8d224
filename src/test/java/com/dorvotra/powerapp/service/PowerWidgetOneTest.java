/*
 * Covers the device bridge "pexWidgetOne": platform code, device id, storage paths, zip expansion,
 * system intents, APK install and push alias. The device id is cached in storage under
 * "USER_DEVICE_ID", and the tests clear or seed that key to steer which source getDeviceID uses.
 * Intents started by the bridge are popped from the root activity one per call, in call order.
 */
package com.dorvotra.powerapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;

import cn.jpush.android.api.JPushInterface;

import com.dorvotra.powerapp.AppDefine;
import com.dorvotra.powerapp.AppStart;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PowerWidgetOneTest {
    private WindowActivity root;
    private PowerWidgetOne w;
    private PowerStorage st;

    private void launch() throws Exception {
        root = AppStart.launch();
        w = (PowerWidgetOne) shadowOf(AppStart.rootWebView()).getJavascriptInterface("pexWidgetOne");
        st = (PowerStorage) shadowOf(AppStart.rootWebView()).getJavascriptInterface("pexStorage");
    }

    /**
     * Each call takes the next intent the root activity started, so calls must follow the order of
     * the bridge calls.
     */
    private Intent started() {
        return shadowOf(root).getNextStartedActivity();
    }

    @Test
    public void platformAndStoredDeviceId() throws Exception {
        launch();
        assertEquals("1", w.getPlatform(1));
        // With no stored id, getDeviceID makes a UUID (fromString throws otherwise), stores it,
        // and returns the same value on the next call.
        st.removeItem(1, "USER_DEVICE_ID");
        String id = w.getDeviceID(1);
        UUID.fromString(id);
        assertEquals(id, st.getItem(1, "USER_DEVICE_ID"));
        assertEquals(id, w.getDeviceID(1));
    }

    @Test
    public void deviceIdFromPhoneUnlessBlankOrZeros() throws Exception {
        launch();
        shadowOf(PowerApplication.getInstance()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) root.getSystemService(Context.TELEPHONY_SERVICE);
        // The padded phone id is trimmed and used instead of the stored "000"; with a phone id of
        // zeros and a blank stored id, a new UUID is made instead.
        shadowOf(tm).setDeviceId(" 8675309 ");
        st.setItem(1, "USER_DEVICE_ID", "000");
        assertEquals("8675309", w.getDeviceID(1));
        shadowOf(tm).setDeviceId("000");
        st.setItem(1, "USER_DEVICE_ID", " ");
        UUID.fromString(w.getDeviceID(1));
    }

    @Test
    public void basePathsAreMade() throws Exception {
        launch();
        String base = w.getBasePath(1, "download");
        // The named folder is placed under a folder on external storage, ends with a slash, and is
        // created by the call.
        assertEquals(Environment.getExternalStorageDirectory() + "/dorvotra/download/", base);
        assertTrue(new File(base).isDirectory());
        assertEquals(PowerApplication.getInstance().getFilesDir() + "/html/", w.getAppBasePath(1));
        // Run mode 0 makes getAppBasePath empty; the mode is static, so it is put back to 1 for
        // later tests.
        AppDefine.setmRunMode(0);
        assertEquals("", w.getAppBasePath(1));
        AppDefine.setmRunMode(1);
    }

    @Test
    public void unzipExpandsBesideTheArchive() throws Exception {
        launch();
        String base = w.getBasePath(1, "zip");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(base + "a.zip"));
        // The entry sits in subfolder d, so unzip must create directories; files land beside the
        // archive in the same folder.
        zos.putNextEntry(new ZipEntry("d/b.txt"));
        zos.write("hi".getBytes());
        zos.close();
        assertEquals(1, w.unzip(1, base + "a.zip"));
        assertEquals("hi", new String(Files.readAllBytes(new File(base + "d/b.txt").toPath())));
    }

    @Test
    public void corruptOrMissingZipAnswersZero() throws Exception {
        launch();
        String base = w.getBasePath(1, "zip");
        Files.write(new File(base + "bad.zip").toPath(), "not a zip".getBytes());
        // unzip answers 0 for content that is not a zip and for a missing file, and 1 on success.
        assertEquals(0, w.unzip(1, base + "bad.zip"));
        assertEquals(0, w.unzip(1, base + "none.zip"));
    }

    @Test
    public void deviceFunctionsStartTheirIntents() throws Exception {
        launch();
        // The answer follows the notification manager's enabled flag, "1" or "0".
        assertEquals("1", w.isPushEnabled(1));
        shadowOf((NotificationManager) root.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertEquals("0", w.isPushEnabled(1));
        w.openSysSetting(1);
        assertEquals("android.settings.SETTINGS", started().getAction());
        w.dial(1, "10086");
        Intent i = started();
        assertEquals(Intent.ACTION_DIAL + " tel:10086", i.getAction() + " " + i.getData());
        // An empty number opens the generic SMS composer by MIME type with the body as an extra;
        // with a number it uses SENDTO with an smsto URI.
        w.sendSms(1, "", "hi");
        i = started();
        assertEquals("vnd.android-dir/mms-sms hi", i.getType() + " " + i.getStringExtra("sms_body"));
        w.sendSms(1, "10086", "hi");
        i = started();
        assertEquals(Intent.ACTION_SENDTO + " smsto:10086 hi", i.getAction() + " " + i.getData() + " " + i.getStringExtra("sms_body"));
        w.openUrl(1, "http://a.b/c");
        i = started();
        assertEquals(Intent.ACTION_VIEW + " http://a.b/c", i.getAction() + " " + i.getData());
        w.reboot(1);
        // reboot restarts the app from SplashActivity.
        assertEquals("com.dorvotra.powerapp.activity.SplashActivity", started().getComponent().getClassName());
    }

    @Test
    public void installAppGivesTheInstallerAContentUri() throws Exception {
        launch();
        String base = w.getBasePath(1, "apk");
        new File(base + "a.apk").createNewFile();
        w.installApp(1, base + "a.apk");
        Intent i = started();
        // The APK is handed over as a file-provider content URI rather than a file URI, and the
        // read-grant flag lets the installer open it.
        assertEquals(Uri.parse("content://com.dorvotra.digitalsi.fileprovider/external/dorvotra/apk/a.apk"), i.getData());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void pushAliasIsSetAndCleared() throws Exception {
        launch();
        // The push library keeps the alias in a private static field, read by reflection to see
        // the bridge set and clear it.
        Field alias = JPushInterface.class.getDeclaredField("sAlias");
        alias.setAccessible(true);
        w.regPushUser(1, "u1");
        assertEquals("u1", alias.get(null));
        w.unRegPushUser(1);
        assertNull(alias.get(null));
    }
}

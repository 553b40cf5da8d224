/*
 * Tests how the splash screen handles a notification tap whose payload arrives in the
 * POWER_NOTIFY_MESSAGE_PARAM extra, and checks that backing out of the splash opens nothing.
 * AppStart.handOver returns the intent the splash passes on. When no window is running, the
 * payload ends up in pexStorage. Once the root window runs, the payload is delivered into its
 * page.
 */
package com.dorvotra.powerapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dorvotra.powerapp.AppStart;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.service.PowerStorage;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SplashNotifyTest {
    private static final String KEY = "POWER_NOTIFY_MESSAGE_PARAM";

    /** Opens the splash as a tapped notification does and returns the window it hands over to. */
    private static Intent tap(String param) throws InterruptedException {
        return AppStart.handOver(new Intent(PowerApplication.getInstance(), SplashActivity.class).putExtra(KEY, param));
    }

    @Test
    public void tappedParamIsStoredWithoutWindowAndHandedToRunningRootWindow() throws Exception {
        PowerApplication app = PowerApplication.getInstance();
        Intent next = tap("{\"a\":1}");
        assertEquals(new android.content.ComponentName(app, WindowActivity.class), next.getComponent());
        assertEquals("root", next.getStringExtra("winid"));
        PowerStorage storage = (PowerStorage) app.getServiceManagerInstance().getService("pexStorage");
        // The first tap's payload is kept in pexStorage under the extra's own name.
        assertEquals("{\"a\":1}", storage.getItem(0, KEY));

        Robolectric.buildActivity(WindowActivity.class, next).setup();
        // Gives the window time to set up and load the root page, so the next tap finds it
        // running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        tap("{\"b\":\"it's \\\\ x\"}");
        // The payload {"b":"it's \\ x"} has two backslashes and arrives as '{"b":"it\'s \\\\ x"}'.
        // The quote gains a backslash and each backslash is doubled, so the text stays whole
        // inside the single-quoted argument. Only the URL from the first javascript:window. onward
        // is compared.
        String url = shadowOf(AppStart.rootWebView()).getLastLoadedUrl();
        assertEquals("javascript:window._PowerWindow.onShellCommand('{\"b\":\"it\\'s \\\\\\\\ x\"}')",
                url.substring(url.indexOf("javascript:window.")));
    }

    @Test
    public void backDuringTheSplashOpensNoWindow() throws Exception {
        // Forces the first-run path, whose delay leaves room to press back before any window
        // opens.
        ReflectionHelpers.setStaticField(SplashActivity.class, "mBFirstTime", true); // waits 2 s
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(PowerApplication.getInstance(), SplashActivity.class)).setup().get();
        splash.onBackPressed();
        // Sixty rounds of a looper idle plus 50 ms of real sleep cover about 3 s, which is longer
        // than the splash's 2 s wait. Any delayed start would therefore have happened before the
        // check.
        for (int i = 0; i < 60; i++, Thread.sleep(50)) shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}

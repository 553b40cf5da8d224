package com.dorvotra.powerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

/** Runs the paused main looper while background work of a job posts to it. */
public class PageWait {
    public static void until(BooleanSupplier done) throws InterruptedException {
        // At most 750 rounds of 20 ms, about 15 s. A timeout returns quietly, so callers assert
        // afterwards.
        for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Tests pause the main looper, so idling is what runs the posts from background
            // threads.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the root page got script, then checks it. */
    public static void await(String script) throws InterruptedException {
        WebView web = AppStart.rootWebView();
        until(() -> script.equals(shadowOf(web).getLastLoadedUrl()));
        // Repeated as an assertion so a timeout reports both the expected and the last script.
        assertEquals(script, shadowOf(web).getLastLoadedUrl());
    }

    /** Waits until the last url web loaded contains marker, and returns that url. */
    public static String awaitContaining(WebView web, String marker) throws InterruptedException {
        // valueOf turns a null url into "null", so contains cannot throw before the first load.
        until(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains(marker));
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Waits until the last url web loaded ends with script, then checks it. */
    public static void awaitEnd(WebView web, String script) throws InterruptedException {
        String url = awaitContaining(web, script);
        // url is null when nothing loaded within the wait.
        assertTrue("no " + script + " but " + url, url != null && url.endsWith(script));
    }
}

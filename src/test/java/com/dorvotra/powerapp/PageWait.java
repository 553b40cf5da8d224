package com.dorvotra.powerapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

/** Runs the paused main looper while background work of a job posts to it. */
class PageWait {
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the root page got script, then checks it. */
    static void await(String script) throws InterruptedException {
        WebView web = AppStart.rootWebView();
        until(() -> script.equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals(script, shadowOf(web).getLastLoadedUrl());
    }
}

package com.dorvotra.powerapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.webkit.WebView;

import com.dorvotra.powerapp.activity.SplashActivity;
import com.dorvotra.powerapp.activity.WindowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Starts the app in its host, Robolectric, as Android would: the launcher activity through the real
 * application and manifest, the root window it hands over to, and the services it starts.
 */
public class AppStart {
    /** Launches SplashActivity and waits for its hand-over; returns the root window. */
    public static WindowActivity launch() throws InterruptedException {
        // Uses the real application, which Robolectric creates from the manifest before the test
        // runs.
        Intent next = handOver(new Intent(PowerApplication.getInstance(), SplashActivity.class));
        // setup runs create, start, resume and visible, as when Android shows the window.
        WindowActivity root = Robolectric.buildActivity(WindowActivity.class, next).setup().get();
        // Runs the first 300 ms of posted main-thread work, such as delayed page loads, without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return root;
    }

    /** Opens SplashActivity with intent and returns the intent of the window it hands over to. */
    public static Intent handOver(Intent intent) throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        Intent next = null;
        // Polls up to 200 times at 50 ms each, about 10 s, because the hand-over may come from
        // background work. Returns null if it never comes.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            // Background work posts to the paused main looper, and only idling runs those posts.
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        return next;
    }

    /** The root window's web view: the first one bound, sid 1. */
    public static WebView rootWebView() {
        // Holds for the root window only while it is the first view bound.
        return PowerApplication.getInstance().getServiceManagerInstance().getWebView(1);
    }

    /** The service ids that res/xml/services.xml declares. */
    public static List<String> serviceIds() throws Exception {
        PowerApplication app = PowerApplication.getInstance();
        List<String> ids = new ArrayList<>();
        XmlResourceParser xml = app.getResources().getXml(app.getRserviceInstance().getRID("R.xml.services"));
        // Walks the whole document and collects every service tag. Duplicates are kept.
        for (int e = xml.getEventType(); e != XmlResourceParser.END_DOCUMENT; e = xml.next()) {
            if (e == XmlResourceParser.START_TAG && "service".equals(xml.getName())) {
                ids.add(xml.getAttributeValue(null, "id"));
            }
        }
        return ids;
    }
}

package com.dorvotra.powerapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: runs the app in Robolectric and prints what the root window loaded
 * and the JS interfaces bound to it. Not part of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class AppMain {
    @Test
    public void start() throws Exception {
        AppStart.launch();
        PowerApplication app = PowerApplication.getInstance();
        // Robolectric only records startService calls, so each requested service is created and
        // started here by hand.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            // The class name comes from the manifest entry the intent resolves to.
            Class<? extends Service> cls = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
            // Flags 0 and startId 1 make this a first, non-redelivered start.
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            System.out.println("service started: " + info.serviceInfo.name);
        }
        WebView root = AppStart.rootWebView();
        System.out.println("root window url: " + shadowOf(root).getLastLoadedUrl());
        StringBuilder bound = new StringBuilder();
        for (String id : AppStart.serviceIds()) {
            if (shadowOf(root).getJavascriptInterface(id) != null) {
                // Space-separated, with no space before the first id.
                bound.append(bound.length() == 0 ? "" : " ").append(id);
            }
        }
        System.out.println("bound interfaces: " + bound);
    }
}

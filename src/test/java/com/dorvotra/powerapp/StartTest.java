/*
 * Checks start-up end to end. After the splash hands over, the root window runs from the copied
 * pages (run mode 1), has each declared service bound under its id, and passes its page sid 1 in
 * the user agent.
 */
package com.dorvotra.powerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashHandsOverToRootWindowWithEveryServiceBound() throws Exception {
        AppStart.launch();
        PowerApplication app = PowerApplication.getInstance();
        WebView root = AppStart.rootWebView();
        assertEquals("file:" + app.getFilesDir() + "/html/index.html", shadowOf(root).getLastLoadedUrl());
        assertEquals(1, AppDefine.getmRunMode());

        Set<String> ids = new HashSet<>(AppStart.serviceIds());
        // The ids are counted as a set, so a duplicate id in services.xml would lower the count.
        assertEquals(18, ids.size());
        for (String id : ids) {
            assertTrue(id, shadowOf(root).getJavascriptInterface(id) == app.getServiceManagerInstance().getService(id));
        }
        assertTrue(root.getSettings().getUserAgentString().endsWith(" PowerSid/1"));
    }
}

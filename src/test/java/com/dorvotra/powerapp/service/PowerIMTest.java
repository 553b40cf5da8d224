/*
 * Drives the messaging bridge "pexIM" against a local MessageServer: connect, send a pack,
 * disconnect, with the page expected to receive online, data and offline events in that order. A
 * default uncaught-exception handler gathers errors from background threads, so a dying socket
 * thread fails the test. The finally block restores that handler, stops the server and clears the
 * connection singleton so later tests start fresh.
 */
package com.dorvotra.powerapp.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.dorvotra.powerapp.AppStart;
import com.dorvotra.powerapp.PageWait;
import com.dorvotra.powerapp.net.TcpCenter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.MessageServer;

@RunWith(RobolectricTestRunner.class)
public class PowerIMTest {
    @Test
    public void pageConnectsSendsPackAndGetsOnlineDataAndOfflineEvents() throws Exception {
        MessageServer server = new MessageServer(0, 0, 60);
        List<Throwable> died = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Installed globally because exceptions on network threads never reach JUnit; they are
        // collected and checked as an empty list at the end.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.add(e));
        try {
            AppStart.launch();
            WebView web = AppStart.rootWebView();
            PowerIM im = (PowerIM) shadowOf(web).getJavascriptInterface("pexIM");
            // Disconnecting with no connection must be harmless, both here and on any thread it
            // touches.
            im.disconnect(1); // before any connect
            im.connect(1, "127.0.0.1", server.tcpPort());
            PageWait.awaitEnd(web, "PowerIM.onIMEvent(\"online\", \"\");");
            im.sendPack(1, "chat", "say", "{\"t\":\"hi\"}");
            // The data event carries the sent JSON unchanged, escaped into a quoted script
            // argument.
            PageWait.awaitEnd(web, "PowerIM.onIMEvent(\"data\", \"{\\\"t\\\":\\\"hi\\\"}\");");
            im.disconnect(1);
            PageWait.awaitEnd(web, "PowerIM.onIMEvent(\"offline\", \"\");");
            assertEquals("[]", died.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
            server.stop();
            // Clearing the static instance stops the next test from reusing a connection centre
            // tied to this stopped server.
            ReflectionHelpers.setStaticField(TcpCenter.class, "mInstance", null);
        }
    }
}

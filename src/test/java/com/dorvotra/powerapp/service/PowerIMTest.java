package com.dorvotra.powerapp.service;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.dorvotra.powerapp.AppStart;
import com.dorvotra.powerapp.net.TcpCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.MessageServer;

@RunWith(RobolectricTestRunner.class)
public class PowerIMTest {
    private static void awaitScript(WebView web, String script) throws InterruptedException {
        for (int i = 0; i < 300; i++, Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf(web).getLastLoadedUrl();
            if (url != null && url.endsWith(script)) return;
        }
        throw new AssertionError("no " + script + " but " + shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pageConnectsSendsPackAndGetsOnlineDataAndOfflineEvents() throws Exception {
        MessageServer server = new MessageServer(0, 0, 60);
        try {
            AppStart.launch();
            WebView web = AppStart.rootWebView();
            PowerIM im = (PowerIM) shadowOf(web).getJavascriptInterface("pexIM");
            im.connect(1, "127.0.0.1", server.tcpPort());
            awaitScript(web, "PowerIM.onIMEvent(\"online\", \"\");");
            im.sendPack(1, "chat", "say", "{\"t\":\"hi\"}");
            awaitScript(web, "PowerIM.onIMEvent(\"data\", \"{\\\"t\\\":\\\"hi\\\"}\");");
            im.disconnect(1);
            awaitScript(web, "PowerIM.onIMEvent(\"offline\", \"\");");
        } finally {
            server.stop();
            ReflectionHelpers.setStaticField(TcpCenter.class, "mInstance", null);
        }
    }
}

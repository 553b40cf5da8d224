package com.dorvotra.powerapp.service;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.dorvotra.powerapp.AppStart;
import com.dorvotra.powerapp.PageWait;
import com.dorvotra.powerapp.net.TcpCenter;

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
        try {
            AppStart.launch();
            WebView web = AppStart.rootWebView();
            PowerIM im = (PowerIM) shadowOf(web).getJavascriptInterface("pexIM");
            im.connect(1, "127.0.0.1", server.tcpPort());
            PageWait.awaitEnd(web, "PowerIM.onIMEvent(\"online\", \"\");");
            im.sendPack(1, "chat", "say", "{\"t\":\"hi\"}");
            PageWait.awaitEnd(web, "PowerIM.onIMEvent(\"data\", \"{\\\"t\\\":\\\"hi\\\"}\");");
            im.disconnect(1);
            PageWait.awaitEnd(web, "PowerIM.onIMEvent(\"offline\", \"\");");
        } finally {
            server.stop();
            ReflectionHelpers.setStaticField(TcpCenter.class, "mInstance", null);
        }
    }
}

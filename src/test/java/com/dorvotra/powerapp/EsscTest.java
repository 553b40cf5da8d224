package com.dorvotra.powerapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.dorvotra.zhrs.service.EsscService;
import com.sun.net.httpserver.HttpServer;

import hc.mhis.paic.com.essclibrary.EsscSDK;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EsscTest {
    HttpServer srv;
    EsscService essc;
    String base;

    /** Sign-in service answering {"actionType":"<last path segment>"}. */
    void start() throws Exception {
        AppStart.launch();
        srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            byte[] b = ("{\"actionType\":\"" + p.substring(p.lastIndexOf('/') + 1) + "\"}").getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        srv.start();
        base = "http://127.0.0.1:" + srv.getAddress().getPort() + "/si.gov.cn";
        essc = (EsscService) shadowOf(AppStart.rootWebView()).getJavascriptInterface("pexEssc");
    }

    @After
    public void stop() {
        srv.stop(0);
    }

    static String state(String type) {
        return "javascript:javascript:PowerEssc.onState('\\u007b\\u0022actionType\\u0022\\u003a\\u0022"
                + type + "\\u0022\\u007d');";
    }

    static Object sdk(String field) throws Exception {
        Field f = EsscSDK.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(EsscSDK.getInstance());
    }

    @Test
    public void startSdkHandsTheAnswerToThePage() throws Exception {
        start();
        essc.startSDK(1, base + "/sign/005");
        PageWait.await(state("005"));
        assertEquals(base, sdk("sBaseUrl"));
    }

    @Test
    public void listedActionTypesCloseTheSdk() throws Exception {
        start();
        int s = (int) sdk("mSession");
        essc.startSDK(1, base + "/sign/005");
        PageWait.await(state("005"));
        assertEquals(s + 1, sdk("mSession"));
        essc.startSDK(1, "http://127.0.0.1:" + srv.getAddress().getPort() + "/x.gov.cn/019");
        PageWait.await(state("019"));
        assertEquals("started and closed", s + 3, sdk("mSession"));
        assertEquals("initialised once", base, sdk("sBaseUrl"));
    }
}

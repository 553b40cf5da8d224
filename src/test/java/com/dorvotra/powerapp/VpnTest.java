/*
 * Tests the VPN bridge object that the root page reaches as pexVpn. The tests check what each
 * login and logout reports back to the page, and which service is started or stopped. Each test
 * launches the app and takes the object from the root WebView. A loopback ServerSocket plays the
 * gateway and stays open only while the login that needs a listener runs.
 */
package com.dorvotra.powerapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.dorvotra.powerapp.service.PowerVpn;
import com.garsadex.ssl.l3vpn.service.SvpnService;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    /**
     * Builds the exact URL the page is expected to load. r carries the status digit, a comma and
     * the message's opening quote, so ret("1,'OK") gives
     * javascript:javascript:PowerVpn.onReturn(1,'OK');.
     */
    static String ret(String r) {
        return "javascript:javascript:PowerVpn.onReturn(" + r + "');";
    }

    @Test
    public void loginStartsTheVpnServiceAndLogoutStopsIt() throws Exception {
        AppStart.launch();
        PowerVpn vpn = (PowerVpn) shadowOf(AppStart.rootWebView()).getJavascriptInterface("pexVpn");
        // Cleared so that the next started service can only come from this login.
        shadowOf(PowerApplication.getInstance()).clearStartedServices();
        try (ServerSocket gw = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            vpn.login(1, "127.0.0.1", gw.getLocalPort(), "user", "pw");
            PageWait.await(ret("1,'VPN登录成功"));
        }
        Intent it = shadowOf(PowerApplication.getInstance()).getNextStartedService();
        assertEquals(SvpnService.class.getName(), it.getComponent().getClassName());
        SvpnService svc = Robolectric.buildService(SvpnService.class, it).create().get();
        assertEquals(Service.START_STICKY, svc.onStartCommand(it, 0, 1));
        vpn.logout(1);
        // The stop that logout triggers is seen only after the main looper has run its queued
        // work.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(svc).isStoppedBySelf());
    }

    @Test
    public void failuresReachThePage() throws Exception {
        AppStart.launch();
        PowerVpn vpn = (PowerVpn) shadowOf(AppStart.rootWebView()).getJavascriptInterface("pexVpn");
        int port;
        try (ServerSocket gw = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            port = gw.getLocalPort();
            vpn.login(1, "127.0.0.1", port, "", "pw");
            PageWait.await(ret("0,'VPN认证失败:5"));
        }
        // The gateway socket is closed by now, so this login meets a port that nothing listens on.
        vpn.login(1, "127.0.0.1", port, "user", "pw");
        PageWait.await(ret("0,'VPN 初始化失败，错误信息:3"));
        vpn.login(1, "[x", port, "user", "pw");
        PageWait.await(ret("0,'vpn服务器地址信息解析失败"));
        // The port number is the same, so only the host text differs from the previous call.
        vpn.login(1, "::1", port, "user", "pw");
        PageWait.await(ret("0,'vpn初始化失败，错误代码：2"));
    }
}

/*
 * Robolectric tests for the push service and the pieces that keep it alive. Each TCP or poll test
 * stores a device id, starts PushService, and serves messages from a local server on port 9602
 * (the stub MessageServer or a plain HttpServer). It then checks the notification the service
 * posts and the intent its tap fires. The last test checks that two broadcast receivers, the
 * keeper's time tick and the destruction of either service each start PushService again. TcpCenter
 * keeps static state between tests, so every test that starts the service has to stop it and clear
 * that state afterwards.
 */
package com.dorvotra.powerapp.sysservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorvotra.digitalsi.R;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.SplashActivity;
import com.dorvotra.powerapp.net.TcpCenter;
import com.dorvotra.powerapp.service.PowerStorage;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import stubs.MessageServer;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    /**
     * Action used both to start the service in startPush and to recognise restart intents in
     * assertPushStarted.
     */
    private static final String PUSH = "com.dorvotra.digitalsi.PushService";
    /**
     * Set only by tests that use the message server, so stop() can skip cleanup when it is null;
     * the test that uses a bare HttpServer cleans up in its own finally block instead.
     */
    private MessageServer server;

    @After
    public void stop() {
        if (server == null) return;
        // The TCP side is stopped before the server it talks to, and TcpCenter's static mInstance
        // is then cleared so that a later test starts from no instance rather than one left over
        // from this one.
        TcpCenter.stop();
        server.stop();
        ReflectionHelpers.setStaticField(TcpCenter.class, "mInstance", null);
    }

    /** Starts the push service as the splash does, for device id dev; returns the app. */
    private static PowerApplication startPush(String dev) {
        PowerApplication app = PowerApplication.getInstance();
        ((PowerStorage) app.getServiceManagerInstance().getService("pexStorage")).setItemEx(app, "USER_DEVICE_ID", dev);
        // create() then startCommand(0, 1) runs onCreate and onStartCommand with the same
        // package-scoped action intent the app uses.
        Robolectric.buildService(PushService.class, new Intent(PUSH).setPackage(app.getPackageName())).create().startCommand(0, 1);
        return app;
    }

    /**
     * Polls up to 300 times, 50 ms apart (about 15 s in all), and returns the first value that is
     * neither null nor Boolean.FALSE. That lets it wait both for objects such as a Notification
     * and for conditions such as polls.get() > 0.
     */
    private static <T> T await(Supplier<T> s) throws InterruptedException {
        for (int i = 0; i < 300; i++, Thread.sleep(50)) {
            T v = s.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
        }
        throw new AssertionError("timed out");
    }

    /** Waits for notification id; checks its icon and layout and returns title and info shown. */
    private static Notification notification(Context app, int id, String title, String info) throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted from the service's network work, not from this thread, so it
        // has to be awaited.
        Notification n = await(() -> shadowOf(nm).getNotification(id));
        assertEquals(R.drawable.ic_launcher, n.icon);
        assertEquals(R.layout.powerapp_notifybar, n.contentView.getLayoutId());
        // Inflates the RemoteViews so the test reads the texts actually shown, not the values
        // passed in.
        View v = n.contentView.apply(app, null);
        assertEquals(title, ((TextView) v.findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals(info, ((TextView) v.findViewById(R.id.textViewInfo)).getText().toString());
        return n;
    }

    @Test
    public void tcpPushLogsInAndPostsNotificationThatOpensBrowser() throws Exception {
        server = new MessageServer(9601, 9602, 3600);
        PowerApplication app = startPush("dev-tcp");
        // The manifest must run PushService in its own ":push" process.
        assertEquals("com.dorvotra.digitalsi:push", app.getPackageManager().getServiceInfo(new ComponentName(app, PushService.class), 0).processName);
        assertEquals(new ComponentName(app, PushServiceKeeper.class), shadowOf(app).getNextStartedService().getComponent());
        // Waiting until the server lists the receiver means the push below cannot arrive before
        // the service has logged in.
        await(() -> server.receivers().contains("digitalsi-dev-tcp"));
        String param = "{\"cmd\":\"BROWSE_WEB\",\"param\":\"http://example.org/a\"}";
        // msgparam is a JSON string that itself holds JSON, so Gson.toJson escapes it. notifytype
        // "7" becomes notification id 7, and the info line is built from jsq 3 and typename
        // "news".
        server.push("{\"jsq\":3,\"notifytype\":\"7\",\"typename\":\"news\",\"msgtitle\":\"T\",\"msg\":\"m\",\"msgparam\":"
                + new com.google.gson.Gson().toJson(param) + "}");
        Notification n = notification(app, 7, "T", "您收到了(3)条news消息");
        // A BROWSE_WEB command turns the tap into ACTION_VIEW on its URL, and the raw parameter
        // still travels as an extra.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("http://example.org/a", tap.getDataString());
        assertEquals(param, tap.getStringExtra("POWER_NOTIFY_MESSAGE_PARAM"));
    }

    @Test
    public void pollPostsWaitingMessageThatOpensSplash() throws Exception {
        server = new MessageServer(9601, 9602, 3600);
        // The message is queued before the service starts, so it can only come in through the poll
        // made at startup. It has no typename, so the info line is msg itself, and cmd "X" makes
        // the tap open SplashActivity.
        server.push("{\"jsq\":1,\"notifytype\":\"8\",\"msgtitle\":\"P\",\"msg\":\"polled\",\"msgparam\":\"{\\\"cmd\\\":\\\"X\\\"}\"}");
        PowerApplication app = startPush("dev-poll");
        Intent tap = shadowOf(notification(app, 8, "P", "polled").contentIntent).getSavedIntent();
        assertEquals(new ComponentName(app, SplashActivity.class), tap.getComponent());
        assertEquals("{\"cmd\":\"X\"}", tap.getStringExtra("POWER_NOTIFY_MESSAGE_PARAM"));
    }

    @Test
    public void pollReplyWithoutDelayKeepsTheDefaultInterval() throws Exception {
        AtomicInteger polls = new AtomicInteger();
        // Stands in for the poll endpoint on 9602 and counts requests. Every reply is retCode "1"
        // with data "{}" and carries no delay value.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 9602), 0);
        http.createContext("/push", ex -> {
            polls.incrementAndGet();
            byte[] b = "{\"retCode\":\"1\",\"data\":\"{}\"}".getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        http.start();
        try {
            startPush("dev-nodelay");
            await(() -> polls.get() > 0);
            // After the first poll the test waits one more second and expects no second request,
            // so the interval used without a delay must be longer than a second.
            Thread.sleep(1000);
            assertEquals(1, polls.get());
        } finally {
            // server stays null here, so the @After method does nothing and the cleanup happens in
            // this block.
            http.stop(0);
            TcpCenter.stop();
            ReflectionHelpers.setStaticField(TcpCenter.class, "mInstance", null);
        }
    }

    @Test
    public void receiversTickAndDestroyedServicesStartPushService() {
        PowerApplication app = PowerApplication.getInstance();
        ShadowApplication sa = shadowOf(app);
        // The boot and phone-state receivers each start PushService directly, whatever its state.
        new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertPushStarted(sa.getNextStartedService());
        new PhoneBroadcastReceiver().onReceive(app, new Intent("android.intent.action.PHONE_STATE"));
        assertPushStarted(sa.getNextStartedService());

        // Creating the keeper is what makes the time-tick broadcasts below reach it.
        ServiceController<PushServiceKeeper> keeper = Robolectric.buildService(PushServiceKeeper.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertPushStarted(sa.getNextStartedService());
        // Once ActivityManager lists PushService as running, a tick must start nothing, as
        // assertNull checks.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, PushService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(sa.getNextStartedService());

        // Destroying the keeper, and separately destroying PushService, each start PushService
        // again.
        keeper.destroy();
        assertPushStarted(sa.getNextStartedService());
        Robolectric.buildService(PushService.class).create().destroy();
        assertPushStarted(sa.getNextStartedService());
    }

    /**
     * Restart intents are matched by action and package, not by component.
     */
    private static void assertPushStarted(Intent intent) {
        assertEquals(PUSH, intent.getAction());
        assertEquals("com.dorvotra.digitalsi", intent.getPackage());
    }
}

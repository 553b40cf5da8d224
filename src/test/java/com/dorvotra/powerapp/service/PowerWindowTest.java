/*
 * Tests the window bridge "pexWindow": opening and closing window activities with transition
 * animations, toasts and loading dialogs, confirm and picker dialogs, popover web views placed
 * inside a window, frame history, pull reporting, and key and lifecycle hooks. Robolectric's main
 * looper runs posted UI work only when idled, so most bridge calls are followed by idle before
 * anything is asserted. Each web view's script id is read from the end of its user-agent string
 * and passed as the first bridge argument to pick the calling page; tests pass 1 for the root
 * page.
 */
package com.dorvotra.powerapp.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvotra.powerapp.AppDefine;
import com.dorvotra.powerapp.AppStart;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.lee.pullrefresh.ui.PullToRefreshWebView;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PowerWindowTest {
    private WindowActivity root;
    private PowerWindow pw;

    private void start() throws Exception {
        root = AppStart.launch();
        pw = (PowerWindow) shadowOf(AppStart.rootWebView()).getJavascriptInterface("pexWindow");
    }

    /**
     * Runs main-looper tasks due within ms of fake time; idle(0) runs only those already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Resource ids are looked up by name through the app's R service, the same lookup the bridge
     * uses.
     */
    private static int rid(String name) {
        return PowerApplication.getInstance().getRserviceInstance().getRID(name);
    }

    private static String last(WebView v) {
        return shadowOf(v).getLastLoadedUrl();
    }

    /** The script reached the page (execScript adds its own "javascript:" to the callers' one). */
    private static void assertScript(WebView v, String js) {
        assertTrue(last(v), last(v).startsWith("javascript:") && last(v).endsWith(":" + js));
    }

    /**
     * The user agent ends in "/<id>", so ".../7" gives 7; parseInt throws if the suffix is not
     * numeric.
     */
    private static int sid(WebView v) {
        String ua = v.getSettings().getUserAgentString();
        return Integer.parseInt(ua.substring(ua.lastIndexOf('/') + 1));
    }

    /** Opens window id through pexWindow and starts the WindowActivity it asked for. */
    private ActivityController<WindowActivity> open(String id, int anim) {
        pw.open(1, id, id + ".html", anim, 0);
        // The bridge posts the start to the UI thread, so the looper must run before the intent
        // can be read.
        idle(0);
        Intent intent = shadowOf(root).getNextStartedActivity();
        // Robolectric does not launch started activities itself, so the window is built from the
        // intent, and idle(300) lets page loading and timed tasks run.
        ActivityController<WindowActivity> c = Robolectric.buildActivity(WindowActivity.class, intent).setup();
        idle(300);
        return c;
    }

    /** Calls a bridge method that waits for the UI thread, from another thread, as the page does. */
    private static <T> T fromBridge(Callable<T> call) throws Exception {
        // A worker thread avoids deadlock: the bridge call blocks until the UI thread answers, and
        // that happens only when this loop idles the looper, for up to 500 rounds of 10 ms, then
        // get waits at most one second more.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        for (int i = 0; i < 500 && !task.isDone(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        return task.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void openRegistersWindowThatTakesScriptsAndCloses() throws Exception {
        start();
        ActivityController<WindowActivity> c = open("w2", 3);
        WindowActivity w2 = c.get();
        // Animation code 3 uses in_top to enter, and closing w2 later sets out_right as its exit
        // animation.
        assertEquals(rid("R.anim.in_top"), shadowOf(root).getPendingTransitionEnterAnimationResourceId());
        WebView v2 = w2.getWebView("root");
        assertEquals(AppDefine.BASE_PATH + "w2.html", last(v2));
        assertTrue(pw.isWindowOpened(1, "w2"));
        assertSame(w2, PowerApplication.getInstance().getServiceManagerInstance().getActivity(sid(v2)));

        // The script arrives at w2's root view as a single javascript: URL.
        pw.evaluateScript(1, "w2", 0, "go(2)");
        idle(0);
        assertEquals("javascript:go(2)", last(v2));

        // A close from the root page's id leaves root open; only w2's own id closes w2.
        pw.close(1, 0);
        assertFalse(root.isFinishing());
        pw.close(sid(v2), 0);
        assertTrue(w2.isFinishing());
        assertEquals(rid("R.anim.out_right"), shadowOf(w2).getPendingTransitionExitAnimationResourceId());
        // The window stays registered until its activity is destroyed, not merely finishing.
        c.pause().stop().destroy();
        assertFalse(pw.isWindowOpened(1, "w2"));
    }

    @Test
    public void transitionsByIdAndCloseAllKeepsRoot() throws Exception {
        start();
        // Baseline for the codes below: 2 leaves the enter animation unchanged, 0 picks in_right
        // and 5 the platform fade-in.
        int none = shadowOf(root).getPendingTransitionEnterAnimationResourceId();
        WindowActivity a = open("a", 2).get();
        assertEquals(none, shadowOf(root).getPendingTransitionEnterAnimationResourceId());
        WindowActivity b = open("b", 0).get();
        assertEquals(rid("R.anim.in_right"), shadowOf(root).getPendingTransitionEnterAnimationResourceId());
        open("c", 5);
        assertEquals(android.R.anim.fade_in, shadowOf(root).getPendingTransitionEnterAnimationResourceId());
        // closeAll finishes each opened window, while root keeps running and stays registered.
        pw.closeAll(1);
        assertTrue(a.isFinishing() && b.isFinishing());
        assertFalse(root.isFinishing());
        assertFalse(pw.isWindowOpened(1, "b"));
        assertTrue(pw.isWindowOpened(1, "root"));
    }

    @Test
    public void toastShowsLoadingDialogUntilItsTime() throws Exception {
        start();
        // Type 1 shows a loading dialog with text and an animated image that closes after its
        // time, here 500 ms.
        pw.toast(1, 1, "请稍候", 500);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("请稍候", ((TextView) d.findViewById(rid("R.id.loadingTv"))).getText().toString());
        assertTrue(d.findViewById(rid("R.id.loadingIv")).getBackground() instanceof AnimationDrawable);
        idle(500);
        assertFalse(d.isShowing());

        // With a time of 0 the dialog stays until its close button is tapped.
        pw.toast(1, 1, "again", 0);
        d = ShadowDialog.getLatestDialog();
        d.findViewById(rid("R.id.imageButton1")).performClick();
        assertFalse(d.isShowing());

        // Type 0 shows a plain system toast instead.
        pw.toast(1, 0, "短消息", 1000);
        assertEquals("短消息", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closeOfWindowWaitsForItsToast() throws Exception {
        start();
        WindowActivity w2 = open("w2", 0).get();
        int s2 = sid(w2.getWebView("root"));
        // With its loading dialog showing, the window does not close at once.
        pw.toast(s2, 1, "保存中", 0);
        pw.close(s2, 0);
        assertFalse(w2.isFinishing());
        // Dismissing the dialog lets the held close go ahead, so the window then finishes.
        pw.closeToast(s2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(w2.isFinishing());
    }

    @Test
    public void confirmButtonAnswersItsIndex() throws Exception {
        start();
        // The three labels go to the positive, neutral and negative buttons; the page gets the
        // tapped button's index, so neutral answers 1.
        pw.confirm(1, "标题", "确定吗", new String[] {"是", "否", "取消"});
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("取消", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertScript(AppStart.rootWebView(), "PowerWindow.cbConfirm(1);");
    }

    @Test
    public void pickersAnswerDateAndTime() throws Exception {
        start();
        // Id 99 matches no page; these calls must complete without throwing, and the dialogs
        // checked below come from later calls.
        pw.openDatePicker(99, 2024, 2, 5);
        pw.openTimePicker(99, 9, 5);
        pw.openDatePicker(1, 2024, 2, 5);
        DatePickerDialog dd = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // The month argument is zero-based, so 2 gives "03"; the day is padded to two digits, and
        // in the time the hour is not padded but the minute is, so 9 and 5 give "9:05".
        assertScript(AppStart.rootWebView(), "PowerWindow.cbOpenDatePicker('2024-03-05');");

        pw.openTimePicker(1, 9, 5);
        TimePickerDialog td = (TimePickerDialog) ShadowDialog.getLatestDialog();
        td.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertScript(AppStart.rootWebView(), "PowerWindow.cbOpenTimePicker('9:05');");
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void popoverIsPlacedMovedAndReachedById() throws Exception {
        start();
        pw.openPopover(1, "pop", "pop.html", "", "", 10, 20, 100, 50, 0, 0);
        idle(200);
        WebView pop = root.getWebView("pop");
        assertEquals(AppDefine.BASE_PATH + "pop.html", last(pop));
        View frame = (View) pop.getParent();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) frame.getLayoutParams();
        assertEquals(20, lp.leftMargin);
        assertEquals(40, lp.topMargin);
        assertEquals(200, lp.width);
        assertEquals(100, lp.height);

        // a popover opened from the popover is placed relative to it
        int popSid = sid(pop);
        // A popover opened from a popover is offset from its parent: 5 dp is 10 px, plus 20 and 40
        // gives 30 and 50. An absolute URL is loaded as given, while bare names get BASE_PATH.
        pw.openPopover(popSid, "inner", "http://127.0.0.1:9/in", "", "", 5, 5, 10, 10, 0, 0);
        idle(200);
        WebView inner = root.getWebView("inner");
        assertEquals("http://127.0.0.1:9/in", last(inner));
        lp = (RelativeLayout.LayoutParams) ((View) inner.getParent()).getLayoutParams();
        assertEquals(30, lp.leftMargin);
        assertEquals(50, lp.topMargin);

        // setPopoverFrame scales by density too, so 1,2,3,4 become 2,4,6,8.
        pw.setPopoverFrame(1, "pop", 1, 2, 3, 4);
        idle(0);
        lp = (RelativeLayout.LayoutParams) frame.getLayoutParams();
        assertEquals(2, lp.leftMargin);
        assertEquals(4, lp.topMargin);
        assertEquals(6, lp.width);
        assertEquals(8, lp.height);

        // hide makes the frame invisible; bringToFront shows it again, moves it to the last child
        // of its layer and runs the page's onResume hook.
        pw.hide(popSid);
        idle(0);
        assertEquals(View.INVISIBLE, frame.getVisibility());
        pw.bringToFront(popSid);
        idle(0);
        assertEquals(View.VISIBLE, frame.getVisibility());
        RelativeLayout layer = (RelativeLayout) frame.getParent();
        assertSame(frame, layer.getChildAt(layer.getChildCount() - 1));
        assertScript(pop, "window._PowerWindow.onResume()");

        // Unknown popover names are ignored without error; with an empty window name the popover
        // is found in the caller's window, as setFrameUrl on "inner" shows.
        pw.evaluatePopoverScript(1, "", "nope", "lost()");
        pw.setPopoverFrame(1, "nope", 0, 0, 1, 1);
        pw.evaluatePopoverScript(1, "root", "pop", "found()");
        pw.setFrameUrl(1, "", "inner", "in2.html");
        idle(0);
        assertEquals("javascript:found()", last(pop));
        assertEquals(AppDefine.BASE_PATH + "in2.html", last(inner));

        pw.closePopover(1, "nope");
        // Closing removes the frame from its layer, destroys its web view and drops its id from
        // the service manager.
        pw.closePopover(1, "pop");
        idle(0);
        assertNull(root.getWebView("pop"));
        assertNull(frame.getParent());
        assertTrue(shadowOf(pop).wasDestroyCalled());
        assertNull(PowerApplication.getInstance().getServiceManagerInstance().getWebView(popSid));
    }

    @Test
    public void frameHistoryIsAnsweredWhileTheBridgeWaits() throws Exception {
        start();
        pw.openPopover(1, "pop", "pop.html", "", "", 0, 0, 10, 10, 0, 0);
        idle(200);
        WebView pop = root.getWebView("pop");
        shadowOf(pop).pushEntryToHistory("http://127.0.0.1:9/1");
        shadowOf(pop).pushEntryToHistory("http://127.0.0.1:9/2");
        // getFrameGoBack waits on the UI thread, so it goes through fromBridge: step -1 gives the
        // previous entry and 0 the current one.
        assertEquals("http://127.0.0.1:9/1", fromBridge(() -> pw.getFrameGoBack(1, "", "pop", -1)));
        assertEquals("http://127.0.0.1:9/2", fromBridge(() -> pw.getFrameGoBack(1, "root", "pop", 0)));
        assertFalse(fromBridge(() -> pw.checkFrameCanGoBack(1, "", "pop", -1)));
        pw.frameGoBack(1, "", "pop", -1);
        idle(0);
        assertEquals("http://127.0.0.1:9/1", pop.getUrl());
        // For a window that is not open, the answer comes back at once as false or an empty
        // string, so these calls need no looper.
        assertFalse(pw.checkFrameCanGoBack(1, "gone", "pop", -1));
        assertEquals("", pw.getFrameGoBack(1, "gone", "pop", -1));
        // A step past the history or an unknown popover name also gives an empty string or false.
        assertEquals("", fromBridge(() -> pw.getFrameGoBack(1, "", "pop", -5)));
        assertEquals("", fromBridge(() -> pw.getFrameGoBack(1, "", "nope", -1)));
        assertFalse(fromBridge(() -> pw.checkFrameCanGoBack(1, "", "nope", -1)));
    }

    /**
     * A synthetic drag: down at y=200, move by dy, then up; a positive dy pulls down and a
     * negative one pulls up.
     */
    private static void pull(PullToRefreshWebView p, float dy) {
        p.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 200, 0));
        p.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 200 + dy, 0));
        p.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 200 + dy, 0));
        idle(0);
    }

    @Test
    public void pullScreenReportsToPageUntilReset() throws Exception {
        start();
        WebView v = AppStart.rootWebView();
        PullToRefreshWebView p = root.getmMapWebView2PullLayout().get(v);
        pull(p, 150);
        // Pull reporting is off until the page enables it.
        assertFalse(last(v).contains("onPullScreen"));

        // Mode "1" reports downward pulls to the page.
        pw.setEnablePullScreen(1, "1");
        pull(p, 150);
        assertScript(v, "window._PowerWindow.onPullScreen('1')");
        pw.evaluateScript(1, "root", 0, "x()");
        idle(0);
        // After a report, later pulls in either direction stay unreported, as the page's own x()
        // remains the last script.
        pull(p, 150);
        pull(p, -150);
        assertEquals("javascript:x()", last(v));

        // Mode "2" reports upward pulls.
        pw.setEnablePullScreen(1, "2");
        pull(p, -150);
        assertScript(v, "window._PowerWindow.onPullScreen('2')");
        // resetPullState with "1" lets downward pulls be reported again.
        pw.resetPullState(1, "1");
        idle(0);
        pull(p, 150);
        assertScript(v, "window._PowerWindow.onPullScreen('1')");
    }

    @Test
    public void reportedKeysGoToPageAndPageHooksRun() throws Exception {
        start();
        WebView v = AppStart.rootWebView();
        pw.setReportKey(1, 0, 1);
        // With back reported, onKeyDown returns false and the page gets onKeyPressed(0); key type
        // 1 is the menu key.
        assertFalse(root.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("javascript:window._PowerWindow.onKeyPressed(0)", last(v));
        pw.setReportKey(1, 1, 1);
        root.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals("javascript:window._PowerWindow.onKeyPressed(1)", last(v));

        // With reporting off, back on the root window shows a toast and does not finish it.
        pw.setReportKey(1, 0, 0);
        root.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次返回退出系统", ShadowToast.getTextOfLatestToast());
        assertFalse(root.isFinishing());

        ActivityController<WindowActivity> c = open("w2", 0);
        WebView v2 = c.get().getWebView("root");
        // Pausing and resuming a window's activity runs the page's onPause and onResume hooks.
        c.pause();
        assertEquals("javascript:window._PowerWindow.onPause()", last(v2));
        c.resume();
        assertEquals("javascript:window._PowerWindow.onResume()", last(v2));
    }
}

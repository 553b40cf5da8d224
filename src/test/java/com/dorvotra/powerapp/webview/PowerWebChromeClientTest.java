/*
 * Tests for the WebChromeClient that the launched root WebView uses. For an http page, progress 0
 * sets up a loading toast dialog that shows after 1 s, and later progress values drive a
 * ProgressBar added to the WebView. At 100 both are hidden. Closing the toast leaves a
 * WebReloadView in the WebView whose buttons remove it, reload the last history page or finish the
 * activity. Without an http load there is no toast or bar, and JavaScript alert and confirm become
 * native AlertDialogs whose buttons or cancellation settle the JsResult.
 */
package com.dorvotra.powerapp.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.dorvotra.powerapp.AppStart;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.service.toast.WebReloadView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PowerWebChromeClientTest {
    /**
     * An http URL, so the client treats the load as remote.
     */
    private static final String PAGE = "http://127.0.0.1:9/page.html";

    private static int rid(String name) {
        // Ids are looked up by their "R.id.name" string through the app's own resource service.
        return PowerApplication.getInstance().getRserviceInstance().getRID(name);
    }

    /**
     * Returns the first direct child of the given type, or null. The ProgressBar and WebReloadView
     * are added as children of the WebView itself.
     */
    private static <T extends View> T child(WebView v, Class<T> type) {
        for (int i = 0; i < v.getChildCount(); i++) {
            if (type.isInstance(v.getChildAt(i))) return type.cast(v.getChildAt(i));
        }
        return null;
    }

    /** Starts an http load, lets the loading toast appear after 1 s and closes it by its button. */
    private static WebReloadView closeLoadingToast(WebView v, WebChromeClient chrome) {
        chrome.onProgressChanged(v, 0);
        // The toast is posted with a one-second delay, so idling the main looper for exactly 1000
        // ms brings it up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(rid("R.id.imageButton1")).performClick();
        assertFalse(d.isShowing());
        // Closing the toast this way is what leaves the WebReloadView attached for the caller to
        // use.
        return child(v, WebReloadView.class);
    }

    @Test
    public void httpLoadShowsToastAndBarThenReloadBar() throws Exception {
        WindowActivity root = AppStart.launch();
        WebView v = AppStart.rootWebView();
        WebChromeClient chrome = shadowOf(v).getWebChromeClient();
        v.loadUrl(PAGE);

        // Counting shown dialogs first means the toast is recognised as a new dialog, not an
        // earlier one.
        int dialogs = ShadowDialog.getShownDialogs().size();
        chrome.onProgressChanged(v, 0);
        // At 900 ms no dialog has appeared yet; the next 100 ms reach the 1000 ms delay and the
        // toast shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        chrome.onProgressChanged(v, 40);
        ProgressBar bar = child(v, ProgressBar.class);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        chrome.onProgressChanged(v, 100);
        assertFalse(d.isShowing());
        assertEquals(View.GONE, bar.getVisibility());

        WebReloadView reload = closeLoadingToast(v, chrome);
        // The first button of the reload view only removes the view.
        reload.findViewById(rid("R.id.imageButton1")).performClick();
        assertNull(child(v, WebReloadView.class));

        reload = closeLoadingToast(v, chrome);
        v.loadUrl("javascript:x()");
        // The last URL loaded is now a javascript: one, while history ends with PAGE. The reload
        // button must load PAGE, as the assertion on getLastLoadedUrl checks.
        shadowOf(v).pushEntryToHistory(PAGE);
        reload.findViewById(rid("R.id.txt_reload")).performClick();
        assertEquals(PAGE, shadowOf(v).getLastLoadedUrl());
        assertNull(child(v, WebReloadView.class));

        reload = closeLoadingToast(v, chrome);
        // The second button finishes the root activity.
        reload.findViewById(rid("R.id.imageButton2")).performClick();
        assertTrue(root.isFinishing());
    }

    @Test
    public void fileLoadShowsNoToastAndJsDialogsAreNative() throws Exception {
        AppStart.launch();
        WebView v = AppStart.rootWebView();
        WebChromeClient chrome = shadowOf(v).getWebChromeClient();
        int dialogs = ShadowDialog.getShownDialogs().size();
        // No http URL is loaded in this test, so progress 0 on the launched page must add neither
        // a toast nor a ProgressBar, even after the full second.
        chrome.onProgressChanged(v, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertNull(child(v, ProgressBar.class));

        List<Boolean> answers = new ArrayList<>();
        // The JsResult listener records getResult, so pressing the alert's positive button leaves
        // [true] in answers.
        JsResult alert = new JsResult(r -> answers.add(r.getResult()));
        assertTrue(chrome.onJsAlert(v, PAGE, "你好", alert));
        AlertDialog a = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("你好", shadowOf(a).getMessage().toString());
        a.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[true]", answers.toString());

        JsResult confirm = new JsResult(r -> answers.add(r.getResult()));
        assertTrue(chrome.onJsConfirm(v, PAGE, "删除?", confirm));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button of a confirm cancels the JsResult instead of confirming it.
        assertTrue(shadowOf(confirm).wasCancelled());

        JsResult dismissed = new JsResult(r -> answers.add(r.getResult()));
        chrome.onJsConfirm(v, PAGE, "?", dismissed);
        ShadowDialog.getLatestDialog().cancel(); // back or a touch outside
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the dialog also cancels the JsResult, so the page is not left waiting for an
        // answer.
        assertTrue(shadowOf(dismissed).wasCancelled());
    }
}

/*
 * Checks that each logging method on the "pexLog" bridge writes exactly one entry under the
 * "JAVASCRIPT" tag at its matching logcat level, read back from Robolectric's captured log.
 */
package com.dorvotra.powerapp.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.util.Log;

import com.dorvotra.powerapp.AppStart;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PowerLogTest {
    @Test
    public void pageMessagesReachLogcatAtTheirLevel() throws Exception {
        AppStart.launch();
        PowerLog l = (PowerLog) shadowOf(AppStart.rootWebView()).getJavascriptInterface("pexLog");
        l.info("i");
        l.log("l");
        l.debug("d");
        l.warn("w");
        l.error("e");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("JAVASCRIPT");
        // Expected level and text are listed in call order; log and info both map to INFO, so five
        // calls must give exactly five entries.
        int[] types = {Log.INFO, Log.INFO, Log.DEBUG, Log.WARN, Log.ERROR};
        String[] msgs = {"i", "l", "d", "w", "e"};
        assertEquals(5, logs.size());
        for (int n = 0; n < 5; n++) {
            assertEquals(types[n], logs.get(n).type);
            assertEquals(msgs[n], logs.get(n).msg);
        }
    }
}

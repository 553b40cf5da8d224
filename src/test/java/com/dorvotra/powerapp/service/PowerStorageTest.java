/*
 * Shows that the page bridge "pexStorage" and its native methods ending in Ex read and write the
 * same SharedPreferences file, "PowerAppBS", by mixing the two and checking the preferences
 * directly. clear runs first, so the item count does not depend on entries left by earlier code.
 */
package com.dorvotra.powerapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import com.dorvotra.powerapp.AppStart;
import com.dorvotra.powerapp.PowerApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PowerStorageTest {
    @Test
    public void pageAndNativeItemsShareTheAppPreferences() throws Exception {
        AppStart.launch();
        PowerApplication app = PowerApplication.getInstance();
        PowerStorage st = (PowerStorage) shadowOf(AppStart.rootWebView()).getJavascriptInterface("pexStorage");
        SharedPreferences pre = app.getSharedPreferences("PowerAppBS", 0);
        st.clear(1);
        st.setItem(1, "a", "1");
        st.setItemEx(app, "b", "2");
        assertEquals("1", pre.getString("a", null));
        assertEquals("1", st.getItemEx(app, "a"));
        assertEquals("2", st.getItem(1, "b"));
        // An absent key gives null, not an empty string.
        assertNull(st.getItem(1, "none"));
        assertEquals(2, st.getItemCount(1));
        st.removeItem(1, "a");
        assertNull(pre.getString("a", null));
        st.removeItemEx(app, "b");
        assertNull(st.getItem(1, "b"));
        st.setItem(1, "c", "3");
        st.clear(1);
        assertEquals(0, pre.getAll().size());
        // getTotalSize answers -1 here, even for an empty store.
        assertEquals(-1, st.getTotalSize(1));
    }
}

/*
 * Tests the activity that receives the WeChat callback. With no extra it hands over to the splash
 * screen. With EXTRA_EXT_INFO it shows that text as a toast and starts nothing. It finishes in
 * both cases.
 */
package com.dorvotra.powerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.dorvotra.powerapp.activity.SplashActivity;
import com.dorvotra.wxapi.WXEntryActivity;

import cn.sharesdk.wechat.utils.WechatHandlerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WXEntryTest {
    @Test
    public void wechatRequestsLaunchTheAppOrShowTheMessage() {
        // Names the callback activity under another package. Resolving it must land on
        // WXEntryActivity through the manifest entry's targetActivity.
        Intent wechat = new Intent().setClassName("com.dorvotra.digitalsi", "com.dorvotra.digitalsi.wxapi.WXEntryActivity");
        ActivityInfo reached = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(wechat, 0).activityInfo;
        assertEquals(WXEntryActivity.class.getName(), reached.targetActivity);
        // No intent extras are given, so this is the path that opens the app.
        WXEntryActivity get = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        assertEquals(SplashActivity.class.getName(), shadowOf(get).getNextStartedActivity().getComponent().getClassName());
        assertTrue(get.isFinishing());

        // The extra carries the text to show; the test expects that exact text as the latest
        // toast.
        Intent show = new Intent().putExtra(WechatHandlerActivity.EXTRA_EXT_INFO, "社保卡已激活");
        WXEntryActivity act = Robolectric.buildActivity(WXEntryActivity.class, show).create().get();
        assertEquals("社保卡已激活", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(act).getNextStartedActivity());
        assertTrue(act.isFinishing());
    }
}

package com.dorvotra.powerapp.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvotra.powerapp.PowerApplication;

/**
 * Sets a web view up for the pages and binds it to the native services. The page learns its sid,
 * which every service call passes first, from the user agent: "... PowerSid/&lt;sid&gt;".
 */
public class PowerWebViewUtil {
    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    public int initWebView(Activity activity, WebView webView) {
        mWebView = webView;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        webView.setWebChromeClient(new PowerWebChromeClient(activity, webView));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every link inside this web view instead of handing it to
                // another app.
                return false;
            }
        });
        // The sid exists only after binding, so the user agent is set afterwards. The first view
        // bound gets sid 1.
        int sid = PowerApplication.getInstance().getServiceManagerInstance().bindWebView(activity, webView);
        // Appended to the default agent, for example "... PowerSid/1".
        settings.setUserAgentString(settings.getUserAgentString() + " PowerSid/" + sid);
        return sid;
    }

    public void setHardwarePaint(boolean hardware) {
        // Needs initWebView to have run first, since that is what sets mWebView.
        mWebView.setLayerType(hardware ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
    }
}

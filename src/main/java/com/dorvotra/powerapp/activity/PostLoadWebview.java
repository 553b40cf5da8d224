package com.dorvotra.powerapp.activity;

import android.webkit.WebView;

/**
 * Loads its url into its web view when run.
 */
public class PostLoadWebview implements Runnable {
    private WebView mWebView;
    private String mUrl;

    public PostLoadWebview(WebView webView, String url) {
        mWebView = webView;
        mUrl = url;
    }

    @Override
    public void run() {
        // Must run on the web view's thread, like every WebView call.
        mWebView.loadUrl(mUrl);
    }
}

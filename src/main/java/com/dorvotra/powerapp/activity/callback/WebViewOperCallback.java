package com.dorvotra.powerapp.activity.callback;

/**
 * <p>Title:WebView操作回调类 </p>
 * <p>Description:用于WebView操作后调用手机端Activity回调的接口 </p>
 */
public interface WebViewOperCallback {
    //获取onReceivedError时，WebView可返回的历史地址
    public void onGetHisUrl(String url, Object param);
    //获取onReceivedError时，WebView是否可返回上一页面
    public void onGetWebViewCanGoBack(boolean canGoBack, Object param);
}

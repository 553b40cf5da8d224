/*
 * Runs one app window as an Android activity: a root WebView fills the screen inside a
 * pull-to-refresh wrapper, and positioned pop-up WebViews are layered above it in a second
 * RelativeLayout. Each public operation packs its arguments into a Map, appends it to a shared
 * queue and sends a message code to the UI handler. The handler polls one map per message and
 * passes it to the matching underscore method, which does the view work. Maps keyed by pop-up id
 * or by WebView hold wrappers, layout params and positions, and create, resize and close keep them
 * in step. URL lists read once from string resources choose hardware painting, transparency and
 * soft-input mode per page, and lifecycle and key events reach page script through javascript:
 * URLs.
 */
package com.dorvotra.powerapp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lee.pullrefresh.ui.PullToRefreshWebView;
import com.dorvotra.powerapp.AppDefine;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.callback.WebViewOperCallback;
import com.dorvotra.powerapp.core.WindowManager;
import com.dorvotra.powerapp.service.PowerCamera;
import com.dorvotra.powerapp.service.PowerVideo;
import com.dorvotra.powerapp.service.PowerVpn;
import com.dorvotra.powerapp.service.PowerWidgetOne;
import com.dorvotra.powerapp.service.PowerWindow;
import com.dorvotra.powerapp.webview.PowerWebViewUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activity registers itself with WindowManager under the "winid" intent extra, and the page
 * code and services reach it through that id.
 */
public class WindowActivity extends Activity {
    /**
     * Set from the "winid" extra in onCreate. The value "root" marks the main window, which gets
     * the splash image and the press-back-twice-to-exit handling.
     */
    public String mWinID = "";
    private WebView mWebView;

    /**
     * The root WebView is stored under the key "root", so id-based calls such as execScript,
     * changeUrl and getWebView reach it as well as the pop-ups.
     */
    private Map<String, WebView> mMapId2PopWnd = new HashMap<String, WebView>();//用于查找webview的字典，key是popwnd的id

    /**
     * Filled only for pop-ups in _createPopwnd. Because the root WebView has no entry, resizing
     * "root" logs an error and returns.
     */
    private Map<WebView, RelativeLayout.LayoutParams> mWebViewLayoutParam = new HashMap<WebView, RelativeLayout.LayoutParams>();//webview与param的关系字典


    private RelativeLayout.LayoutParams lp0;


    /**
     * Request codes matched in onActivityResult to route each returned result to the camera or
     * video service.
     */
    public static final int RESULT_PHOTO_GRAPH = 1;
    public static final int RESULT_GET_VIDEO = 2;
    public static final int RESULT_IMG_CUT = 3;
    public static final int RESULT_OPEN_ALBUM = 4;
    public static final int RESULT_QR_SCAN = 5;

    /**
     * Message codes for mUIHandler. Each code pairs one public enqueue method with one underscore
     * handler.
     */
    private static final int MSG_CREATEPOPWND = 1;
    private static final int MSG_RESIZEPOPWND = 2;
    private static final int MSG_CREATEACTIVITY = 3;
    private static final int MSG_EXECSCRIPT = 4;
    private static final int MSG_BRINGWEBVIEW = 5;
    private static final int MSG_HIDEWEBVIEW = 6;
    private static final int MSG_RESETPULLSTATE = 7;
    private static final int MSG_CLOSEVIEW = 8;
    private static final int MSG_VPNLOGIN = 9;
    private static final int MSG_VPNLOGOUT = 10;
    private static final int MSG_CHANGEURL = 11;
    private static final int MSG_CHECKWEBVIEWCANGOBACK = 12;
    private static final int MSG_WEBVIEWGOBACK = 13;
    private static final int MSG_WEBVIEWGETHISURL = 14;

    /**
     * Replaced in onCreate by a handler that dispatches queued tasks. The instance created here
     * has no handleMessage override.
     */
    Handler mUIHandler = new Handler();

    /**
     * Holds the key ids (0 for back, 1 for menu) whose presses go to page script. Only the
     * presence of a key matters; the stored value is always 1.
     */
    private Map<Integer, Integer> mMapKeyReport = new HashMap<Integer, Integer>();

     /**
      * Value returned by PowerWebViewUtil.initWebView for the root WebView.
      */
     private int mRootSid;


    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Each enqueue method adds one map and sends one message inside a block locked on this queue,
     * so maps are queued in the same order as their messages. handleMessage polls exactly one map
     * per message, so every message needs exactly one map. For that reason the VPN calls queue
     * empty maps.
     */
    private ConcurrentLinkedQueue<Map> mTaskQueue = new ConcurrentLinkedQueue<Map>();

    /**
     * Maps each WebView to the PullToRefreshWebView wrapping it. Resize, bring-to-front, hide and
     * close act on the wrapper in the layout, not on the WebView itself.
     */
    private Map<WebView, PullToRefreshWebView> mMapWebView2PullLayout = new HashMap<WebView, PullToRefreshWebView>();

    /**
     * These static tables are shared by every window and filled once by the init methods. Each key
     * is a page URL whose value is the same string, so only key lookups are used.
     */
    private static Map<String,String> mHardwareViewMap;
    private static Map<String,String> mSoftinput_resizeMap;
    private static Map<String,String> mTransparentMap;
    /**
     * True only when the softinput_resize resource is exactly "*". It then applies resize mode to
     * every URL, and mSoftinput_resizeMap stays empty.
     */
    private static boolean mAllUrlIsSoftInputResize = false;

    /**
     * mLayout is the content view. mRelativeLayout is added after the root wrapper, so pop-ups
     * placed in it draw above the root page.
     */
    private RelativeLayout mLayout = null;
    private RelativeLayout mRelativeLayout = null;

    /**
     * Splash image shown only for the root window and removed 2000 ms after onCreate.
     */
    private ImageView mImageView = null;

    /**
     * Top and left offset of a WebView in its container, taken from the layout margins. The root
     * WebView is stored at (0,0).
     */
    public class UPos{
        public int top;
        public int left;

        public UPos(int top, int left){
            this.top = top;
            this.left = left;
        }
    }

    ;

    /**
     * Counts onResume calls. The first call, which follows onCreate, is skipped, so only later
     * resumes notify the page.
     */
    private int mResumeJsq = 0;

    /**
     * Positions keyed by WebView, written on create and resize, removed on close and read through
     * getWebViewPos.
     */
    private ConcurrentHashMap<WebView,UPos> mMapWebViewPos = new ConcurrentHashMap<WebView,UPos>();

    /**
     * close() sets mBClosed while holding mLockClose. When mCanntClose is true, close() sets
     * mCloseAfterToast instead of finishing.
     */
    public Object mLockClose = new Object();
    public boolean mBClosed = false;
    public boolean mCanntClose = false;
    public boolean mCloseAfterToast = false;

    /**
     * Pull-to-refresh wrapper of the root WebView, and the first child of mLayout.
     */
    private PullToRefreshWebView mRootPullToRefreshWebView = null;
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //set backgroundcolor for statusbar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The status bar is tinted only if the titleBackColor string resource exists and is
        // non-empty. Color.parseColor throws on a string it cannot parse.
        Integer t_iTitleBackColor = PowerApplication.getInstance().getRserviceInstance().getRID("R.string.titleBackColor");
        if(t_iTitleBackColor != null){
            String t_strBackColor = getString(t_iTitleBackColor);
            if(!"".equals(t_strBackColor)) {
                StatusBarCompat.compat(this,Color.parseColor(t_strBackColor));
            }
        }

        // The static URL tables must be loaded before indexUrl is looked up in them below.
        initHardwareViewRes();
        initSoftinput_resize();
        initTransparent();


        //初始化webview
        Intent intent = getIntent();
        // Without a winid the activity finishes and returns before any view or handler is set up.
        if (intent.getStringExtra("winid") == null) {
            Log.e("创建窗口错误", "没有正确的传入winid，无法创建窗口");
            this.finish();
            return;
        } else {
            mWinID = intent.getStringExtra("winid");
            // Registration lets WindowManager find this activity by id. onResume registers it
            // again.
            WindowManager.getInstance().addWindow(mWinID, this);
            Log.d("", "注册窗口，id:" + intent.getStringExtra("winid"));
        }

        mLayout= new RelativeLayout(this);
       setContentView(mLayout);
        mRootPullToRefreshWebView = new PullToRefreshWebView(this);
        // The root WebView is registered in the wrapper map, the id map under "root", and the
        // position map at (0,0).
        mWebView = mRootPullToRefreshWebView.getRefreshableView();
        getmMapWebView2PullLayout().put(mWebView, mRootPullToRefreshWebView);
        mMapId2PopWnd.put("root", mWebView);

        mMapWebViewPos.put(mWebView, new UPos(0,0));
        final RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
       // The root view starts with a 1-pixel bottom margin. The runnable posted for 2000 ms later
       // sets it to 0 and calls updateViewLayout, which lays the root wrapper out again.
       lp1.setMargins(0, 0,0,1);

        mLayout.addView(mRootPullToRefreshWebView,lp1);

        // Added after the root wrapper so that its pop-up children stack on top of it.
        mRelativeLayout = new RelativeLayout(this);
        mLayout.addView(mRelativeLayout);

        PowerWebViewUtil t_pWebViewUtil = new PowerWebViewUtil();
        mRootSid = t_pWebViewUtil.initWebView(this, mWebView);

        // Unlike the pop-up URLs in _createPopwnd, this URL is matched against the tables as-is,
        // with any query string included.
        final String indexUrl = intent.getStringExtra("winurl");

        if (mHardwareViewMap.containsKey(indexUrl)) {
            t_pWebViewUtil.setHardwarePaint(true);
        }

        if (mTransparentMap.containsKey(indexUrl)){
            mWebView.setBackgroundColor(Color.TRANSPARENT);
        }
        // Listed URLs, or all URLs when the flag is set, get SOFT_INPUT_ADJUST_UNSPECIFIED. Every
        // other page gets SOFT_INPUT_ADJUST_PAN.
        if(mSoftinput_resizeMap.containsKey(indexUrl) || mAllUrlIsSoftInputResize ){
            getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
        }else{
            getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }




        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if ("http".equalsIgnoreCase(indexUrl.substring(0,4))) {
                    mWebView.loadUrl(indexUrl);
                } else {
                    mWebView.loadUrl(AppDefine.BASE_PATH + indexUrl);
                }
            }
        }, 200);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                lp1.setMargins(0, 0,0,0);
                mLayout.updateViewLayout(mRootPullToRefreshWebView, lp1);
            }
        }, 2000);

        // The map is polled before the switch, so every message consumes one queued map even in
        // the default case. The VPN cases poll their empty map and ignore it.
        mUIHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                Map param = mTaskQueue.poll();
                switch (msg.what) {
                    case MSG_CREATEPOPWND:
                        _createPopwnd(param);
                        break;
                    case MSG_RESIZEPOPWND:
                        _resizePopWnd(param);
                        break;
                    case MSG_CREATEACTIVITY:
                        _createActivity(param);
                        break;
                    case MSG_EXECSCRIPT:
                        _execScript(param);
                        break;
                    case MSG_BRINGWEBVIEW:
                        _bringWebViewToFront(param);
                        break;
                    case MSG_HIDEWEBVIEW:
                        _hideWebView(param);
                        break;
                    case MSG_CLOSEVIEW:
                        _closePopWnd(param);
                        break;
                    case MSG_RESETPULLSTATE:
                        _resetPullLayout(param);
                        break;
                    case MSG_VPNLOGIN:
                        _vpnLogin();
                        break;
                    case MSG_VPNLOGOUT:
                        _vpnLogout();
                        break;
                    case MSG_CHANGEURL:
                        _changeUrl(param);
                        break;
                    case MSG_CHECKWEBVIEWCANGOBACK:
                        _checkWebViewCanGoBack(param);
                        break;
                    case MSG_WEBVIEWGOBACK:
                        _webViewGoBack(param);
                        break;
                    case MSG_WEBVIEWGETHISURL:
                        _getWebViewHisUrl(param);
                        break;
                    default:
                    break;
                }
                super.handleMessage(msg);
            }

        };

        try {
            Thread.sleep(0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Only the root window shows the splash. It covers the page in full and is removed after
        // 2000 ms.
        if("root".equalsIgnoreCase(mWinID)) {
            mImageView = new ImageView(this);
            mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            mImageView.setImageResource(PowerApplication.getInstance().getRserviceInstance().getRID("R.drawable.splash"));
            RelativeLayout.LayoutParams params1=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            mLayout.addView(mImageView,params1);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLayout.removeView(mImageView);
                }
            }, 2000);
        }
    }

    /**
     * Runs once per process: the map is static, so a second window sees it non-null and returns.
     * The hardwaregui resource is a semicolon-separated URL list, so "a.html;b.html" yields the
     * keys a.html and b.html. A missing or empty resource leaves the map empty.
     */
    private void initHardwareViewRes() {
        if (null != mHardwareViewMap){
            return;
        }
        mHardwareViewMap = new HashMap<>();
        Integer t_iHardwareUrlList = PowerApplication.getInstance().getRserviceInstance().getRID("R.string.hardwaregui");
        if(t_iHardwareUrlList != null){
            String t_strHardwareUrlList = getString(t_iHardwareUrlList);

            if(!"".equals(t_strHardwareUrlList)) {
                String[] t_srcHardwareUrls = t_strHardwareUrlList.split(";");
                for (String url:t_srcHardwareUrls){
                    mHardwareViewMap.put(url,url);
                }
            }
        }
    }

    /**
     * Same parsing as initHardwareViewRes, except that "*" sets mAllUrlIsSoftInputResize and
     * returns, leaving the map empty.
     */
    private void initSoftinput_resize() {
        if (null != mSoftinput_resizeMap){
            return;
        }
        mSoftinput_resizeMap = new HashMap<>();
        Integer t_irecord = PowerApplication.getInstance().getRserviceInstance().getRID("R.string.softinput_resize");
        if(t_irecord != null){
            String t_strRecord = getString(t_irecord);

            if(!"".equals(t_strRecord)) {

                if("*".equals(t_strRecord)){
                    mAllUrlIsSoftInputResize = true;
                    return;
                }

                String[] t_srcRecord = t_strRecord.split(";");
                for (String url:t_srcRecord){
                    mSoftinput_resizeMap.put(url,url);
                }
            }
        }
    }

    /**
     * Same one-time, semicolon-separated parsing, applied to the transparent resource.
     */
    private void initTransparent(){
        if (null != mTransparentMap){
            return;
        }
        mTransparentMap = new HashMap<>();
        Integer t_irecord = PowerApplication.getInstance().getRserviceInstance().getRID("R.string.transparent");
        if(t_irecord != null){
            String t_strRecord = getString(t_irecord);

            if(!"".equals(t_strRecord)) {
                String[] t_srcRecord = t_strRecord.split(";");
                for (String url:t_srcRecord){
                    mTransparentMap.put(url,url);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        // From the second onResume on, the window is registered again and the page's
        // _PowerWindow.onResume is called. Any exception is ignored, so the Activity lifecycle
        // still reaches super.onResume.
        if(mResumeJsq > 0) {
            try {
                WindowManager.getInstance().addWindow(mWinID, this);
                mWebView.loadUrl("javascript:window._PowerWindow.onResume()");
                } catch (Exception e) {
            }
        }
        mResumeJsq++;
        super.onResume();
    }

    @Override
    protected void onPause() {
        try {
            // The page is told of the pause before super.onPause. Script errors are ignored.
            mWebView.loadUrl("javascript:window._PowerWindow.onPause()");
        } catch (Exception e) {
        }
        super.onPause();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Photo and video results are forwarded only on RESULT_OK. Crop, album and QR results are
        // forwarded with any result code, so their services may receive null data on cancel.
        if (requestCode == RESULT_PHOTO_GRAPH) {
            if (resultCode == Activity.RESULT_OK) {
                PowerCamera t_pexCamera = (PowerCamera) PowerApplication.getInstance().getServiceManagerInstance().getService("pexCamera");
                try {
                    t_pexCamera.onActivityResult();
                } catch (Exception e) {
                    logger.error("执行powerCamera.onActivityResult异常，powerCamera=" + t_pexCamera);
                }
            }
        } else if (requestCode == RESULT_GET_VIDEO) {
            if (resultCode == Activity.RESULT_OK) {
                PowerVideo pexVideo = (PowerVideo) PowerApplication.getInstance().getServiceManagerInstance().getService("pexVideo");
                pexVideo.onActivityResult(data);
            }
        } else if (requestCode == RESULT_IMG_CUT) {
            PowerCamera pexCamera = (PowerCamera) PowerApplication.getInstance().getServiceManagerInstance().getService("pexCamera");
            pexCamera.onActivityCutResult();
        } else if (requestCode == RESULT_OPEN_ALBUM) {
            PowerCamera pexCamera = (PowerCamera) PowerApplication.getInstance().getServiceManagerInstance().getService("pexCamera");
            pexCamera.onActivityOpenAlbum(data);
        } else if (requestCode == RESULT_QR_SCAN) {
            PowerCamera pexCamera = (PowerCamera) PowerApplication.getInstance().getServiceManagerInstance().getService("pexCamera");
            pexCamera.onActivityQrScan(data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * popwnd操作
     */
    public void createPopwnd(String inId, String inUrl, int inX, int inY, int inWidth, int inHeight) {
        // Coordinates and size are boxed as Integer here and unboxed in _createPopwnd.
        Message msg = new Message();
        msg.what = MSG_CREATEPOPWND;

        Map<String, Object> param = new HashMap<String, Object>();
        param.put("id", inId);
        param.put("url", inUrl);
        param.put("x", inX);
        param.put("y", inY);
        param.put("w", inWidth);
        param.put("h", inHeight);

        synchronized (mTaskQueue) {
            mTaskQueue.add(param);
            mUIHandler.sendMessage(msg);
        }
    }

    /**
     * Builds a wrapper whose layout params come from x, y, w and h, replacing the MATCH_PARENT
     * values given to the constructor. It then registers the WebView in all four maps. A repeated
     * id overwrites the id-map entry, and the earlier pop-up stays in the container but can no
     * longer be reached by id.
     */
    private void _createPopwnd(Map inParm) {
        PullToRefreshWebView t_UIModel=new PullToRefreshWebView(this);
        WebView t_uiWebView = t_UIModel.getRefreshableView();
        getmMapWebView2PullLayout().put(t_uiWebView, t_UIModel);

        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.leftMargin = (int) inParm.get("x");
        lp.topMargin = (int) inParm.get("y");
        lp.width = (int) inParm.get("w");
        lp.height = (int) inParm.get("h");
        mRelativeLayout.addView(t_UIModel, lp);

        mMapId2PopWnd.put((String) inParm.get("id"), t_uiWebView);
        mWebViewLayoutParam.put(t_uiWebView,lp );

        mMapWebViewPos.put(t_uiWebView, new UPos(lp.topMargin, lp.leftMargin));

        PowerWebViewUtil t_pWebViewUtil = new PowerWebViewUtil();

        t_pWebViewUtil.initWebView(this, t_uiWebView);
        String targetUrl = (String) inParm.get("url");
        // 配置表按不带参数的地址匹配
        String key = targetUrl;
        // Tables are matched on the URL without its query, so "page.html?a=1" is looked up as
        // "page.html". Because the test is > 0, a URL that starts with "?" keeps its full text as
        // the key.
        if(targetUrl.indexOf("?") > 0){
            key = targetUrl.substring(0, targetUrl.indexOf("?"));
        }

        if(mHardwareViewMap.containsKey(key)) {
            t_pWebViewUtil.setHardwarePaint(true);
        }

        if(mTransparentMap.containsKey(key)){
            t_uiWebView.setBackgroundColor(Color.TRANSPARENT);
        }else{
            // Pop-ups not listed as transparent get a fixed light-blue background.
            t_uiWebView.setBackgroundColor(android.graphics.Color.parseColor("#7bb0e8"));
        }

        // Same prefix rule as the root page: "http" in any case loads as-is, and anything else
        // gets AppDefine.BASE_PATH in front.
        if (!"http".equalsIgnoreCase(targetUrl.substring(0,4))) {
            targetUrl = AppDefine.BASE_PATH + targetUrl;
        }
        // The resolved URL is handed to a PostLoadWebview runnable posted 100 ms later, after the
        // view has been added and initialised.
        PostLoadWebview t_pPostLoadWebview = new PostLoadWebview(t_uiWebView, targetUrl);

        new Handler().postDelayed(t_pPostLoadWebview, 100);

    } ;

    public void resizePopWnd(String inId, int inX, int inY, int inWidth, int inHeight) {
        Message msg = new Message();
        msg.what = MSG_RESIZEPOPWND;

        Map<String, Object> param = new HashMap<String, Object>();
        param.put("id", inId);
        param.put("x", inX);
        param.put("y", inY);
        param.put("w", inWidth);
        param.put("h", inHeight);
        Log.d("debug", "debug break: 1, resizePopWnd");
        synchronized (mTaskQueue) {
            mTaskQueue.add(param);
            mUIHandler.sendMessage(msg);
        }
        Log.d("debug", "debug break: 2, resizePopWnd");
    }

    /**
     * Changes the same LayoutParams object stored at creation, then updateViewLayout applies it to
     * the wrapper. An unknown id, or "root", finds no params and returns after logging.
     */
    private void _resizePopWnd(Map inParam) {
        WebView t_uiWebView = mMapId2PopWnd.get(inParam.get("id"));
        PullToRefreshWebView t_parentLayout=getmMapWebView2PullLayout().get(t_uiWebView);
        RelativeLayout.LayoutParams lp = mWebViewLayoutParam.get(t_uiWebView);
        if(lp == null){
            Log.e("error", "无法根据webview找到param, id:" + inParam.get("id"));
            return ;
        }
        lp.leftMargin = (int) inParam.get("x");
        lp.topMargin = (int) inParam.get("y");
        lp.width = (int) inParam.get("w");
        lp.height = (int) inParam.get("h");

        // The position map gets the new top and left, so getWebViewPos reflects the resize.
        mMapWebViewPos.put(t_uiWebView, new UPos(lp.topMargin, lp.leftMargin));

        mRelativeLayout.updateViewLayout(t_parentLayout, lp);

    }

    /**
     * activity操作
     */
    public void createActivity(Intent inIntent, int inAniId) {
        Message msg = new Message();
        msg.what = MSG_CREATEACTIVITY;

        Map<String, Object> param = new HashMap<String, Object>();
        param.put("intent", inIntent);
        param.put("aniid", inAniId);

        synchronized (mTaskQueue) {
            mTaskQueue.add(param);
            mUIHandler.sendMessage(msg);
        }
    }

    /**
     * overridePendingTransition must run right after startActivity to affect that transition.
     * Animation ids 0 and 1 slide in from the right, 3 from the top, and 5 fades. Any other id
     * keeps the default transition.
     */
    private void _createActivity(Map inParam) {
        Intent t_inIntent = (Intent) inParam.get("intent");
        int t_inAniId = (int) inParam.get("aniid");

        startActivity(t_inIntent);

        switch (t_inAniId) {
            case 0:
                overridePendingTransition(PowerApplication.getInstance().getRserviceInstance().getRID("R.anim.in_right"), 0);
                break;
            case 1:
                overridePendingTransition(PowerApplication.getInstance().getRserviceInstance().getRID("R.anim.in_right"), 0);
                break;
            case 3:
                overridePendingTransition(PowerApplication.getInstance().getRserviceInstance().getRID("R.anim.in_top"), 0);
                break;
            case 5:
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
        }
    }

    public void bringWebViewToFront(WebView inWebView){
        Message msg = new Message();
        msg.what = MSG_BRINGWEBVIEW;

        Map<String, Object> param = new HashMap<String, Object>();
        param.put("bringwebview", inWebView);

        synchronized (mTaskQueue) {
            mTaskQueue.add(param);
            mUIHandler.sendMessage(msg);
        }

    }
    /**
     * Makes the wrapper visible and raises it above its sibling pop-ups. It undoes _hideWebView.
     */
    private void _bringWebViewToFront(Map inParam){
        WebView t_uiWebView = (WebView)inParam.get("bringwebview");
        PullToRefreshWebView t_parentLayout=getmMapWebView2PullLayout().get(t_uiWebView);
        t_parentLayout.setVisibility(View.VISIBLE);
        mRelativeLayout.bringChildToFront(t_parentLayout);

    }

    public void hideWebView(WebView inWebView){
        Message msg = new Message();
        msg.what = MSG_HIDEWEBVIEW;

        Map<String, Object> param = new HashMap<String, Object>();
        param.put("hidewebview", inWebView);

        synchronized (mTaskQueue) {
            mTaskQueue.add(param);
            mUIHandler.sendMessage(msg);
        }

    }

    /**
     * INVISIBLE keeps the wrapper's layout space and page state, so bringWebViewToFront can show
     * it again.
     */
    private void _hideWebView(Map msgParam){
        WebView t_uiWebView = (WebView)msgParam.get("hidewebview");
        PullToRefreshWebView t_parentLayout=getmMapWebView2PullLayout().get(t_uiWebView);
        t_parentLayout.setVisibility(View.INVISIBLE);
    }

    public void closePopWnd(String viewId) {
        Message msg = new Message();
        msg.what = MSG_CLOSEVIEW;

        Map<String, Object> param = new HashMap<String, Object>();
        param.put("viewid", viewId);

        synchronized (mTaskQueue) {
            mTaskQueue.add(param);
            mUIHandler.sendMessage(msg);
        }
    }

    /**
     * Unknown ids give a null layout. removeView(null) is guarded by the catch, and the map
     * removals then do nothing (the position map, a ConcurrentHashMap, takes no null key).
     * A closed view leaves every map and the service manager, and is destroyed.
     */
    private void _closePopWnd(Map inParm) {
        String id = (String) inParm.get("viewid");
        WebView closeWebView = mMapId2PopWnd.get(id);
        PullToRefreshWebView t_parentLayout=getmMapWebView2PullLayout().get(closeWebView);

        try {
            mRelativeLayout.removeView(t_parentLayout);

        } catch (Exception e) {
            e.printStackTrace();
        }

        getmMapWebView2PullLayout().remove(closeWebView);
        mMapId2PopWnd.remove(id);
        if (closeWebView != null) {
            mMapWebViewPos.remove(closeWebView);
            mWebViewLayoutParam.remove(closeWebView);
            PowerApplication.getInstance().getServiceManagerInstance().removeWebView(closeWebView);
            closeWebView.destroy();
        }
    }


    /**
     * 执行js
     */

    public void execScript(String popId, String inScript) {
        Log.d("debug", "debugpushmsg: in execScript");
        Message msg = new Message();
        msg.what = MSG_EXECSCRIPT;

        Map<String, Object> param = new HashMap<String, Object>();

        param.put("script", inScript);
        WebView uiWebView = mMapId2PopWnd.get(popId);
        if (uiWebView == null) {
            Log.e("error", "debug: execScript执行时遇到的webview为null");
            return;
        }
        param.put("scriptWebView", uiWebView);

        synchronized (mTaskQueue) {
            mTaskQueue.add(param);
            mUIHandler.sendMessage(msg);
        }
    }

    /**
     * No lookup or null check here. A null WebView makes loadUrl throw in _execScript, and that
     * exception is ignored.
     */
    public void execScript(WebView inWebView, String inScript) {
        Message msg = new Message();
        msg.what = MSG_EXECSCRIPT;

        Map<String, Object> param = new HashMap<String, Object>();
        param.put("script", inScript);
        param.put("scriptWebView", inWebView);

        synchronized (mTaskQueue) {
            mTaskQueue.add(param);
            mUIHandler.sendMessage(msg);
        }
    }

    /**
     * The script runs by loading a javascript: URL, so "foo(1)" becomes "javascript:foo(1)".
     * Exceptions are ignored.
     */
    private void _execScript(Map inParm) {
        String script = (String) inParm.get("script");
        WebView execWebview = (WebView) inParm.get("scriptWebView");
        Log.v("debug", "debugnotify: execScript:" + script);
        try {
            execWebview.loadUrl("javascript:" + script);
        } catch (Exception e) {
        }
    }

    /**
     * As in execScript, an unknown id returns before queueing, and the WebView is resolved at call
     * time.
     */
    public void changeUrl(String popId, String inUrl){
        Message msg = new Message();
        msg.what = MSG_CHANGEURL;

        Map<String, Object> param = new HashMap<String, Object>();

        param.put("url", inUrl);
        WebView uiWebView = mMapId2PopWnd.get(popId);
        if (uiWebView == null) {
            Log.e("error", "debug: changeUrl执行时遇到的webview为null");
            return;
        }
        param.put("webView", uiWebView);

        synchronized (mTaskQueue) {
            mTaskQueue.add(param);
            mUIHandler.sendMessage(msg);
        }

    }

    /**
     * Same prefix rule as page loading: "http" in any case loads unchanged, and anything else is
     * prefixed with AppDefine.BASE_PATH. Failures are logged, not thrown.
     */
    private void _changeUrl(Map inParam){
        String inUrl = (String)inParam.get("url");
        WebView webView = (WebView)inParam.get("webView");
        try{
            if ("http".equalsIgnoreCase(inUrl.substring(0,4))) {
                webView.loadUrl(inUrl);
            } else {
                webView.loadUrl(AppDefine.BASE_PATH + inUrl);
            }
        }catch (Exception e){
            Log.e("WebViewLoadUrl Error", e.getMessage());
        }
    }

    /**
     * Negative steps test going back and positive steps test going forward, as in
     * WebView.canGoBackOrForward. For an unknown id nothing is queued and the callback is never
     * invoked.
     */
    public void checkWebViewCanGoBack(String id, int steps, Object signal, WebViewOperCallback callBack){
        Message msg = new Message();
        msg.what = MSG_CHECKWEBVIEWCANGOBACK;

        Map<String, Object> param = new HashMap<String, Object>();
        param.put("steps", steps);
        param.put("signal", signal);
        param.put("callback", callBack);

        WebView uiWebView = mMapId2PopWnd.get(id);
        if (uiWebView == null) {
            Log.e("error", "debug: changeUrl执行时遇到的webview为null");
            return;
        }
        param.put("webView", uiWebView);

        synchronized (mTaskQueue) {
            mTaskQueue.add(param);
            mUIHandler.sendMessage(msg);
        }
    }

    /**
     * The answer goes to the callback on the UI thread, and the caller's signal object is passed
     * back unchanged.
     */
    private void _checkWebViewCanGoBack(Map param){
        int steps = (int)param.get("steps");
        WebView webView = (WebView)param.get("webView");
        Object signal = param.get("signal");
        WebViewOperCallback callBack = (WebViewOperCallback)param.get("callback");
        boolean canGoBack = webView.canGoBackOrForward(steps);
        callBack.onGetWebViewCanGoBack(canGoBack, signal);

    }

    /**
     * For an unknown id nothing is queued.
     */
    public void webViewGoBack(String id, int steps){
        Message msg = new Message();
        msg.what = MSG_WEBVIEWGOBACK;

        Map<String, Object> param = new HashMap<String, Object>();
        param.put("steps", steps);

        WebView uiWebView = mMapId2PopWnd.get(id);
        if (uiWebView == null) {
            Log.e("error", "debug: changeUrl执行时遇到的webview为null");
            return;
        }
        param.put("webView", uiWebView);

        synchronized (mTaskQueue) {
            mTaskQueue.add(param);
            mUIHandler.sendMessage(msg);
        }
    }

    /**
     * Only the direction is used: steps == 1 goes forward one page, and any other value, such as
     * -3, goes back one page.
     */
    private void _webViewGoBack(Map param){
        int steps = (int)param.get("steps");
        WebView webView = (WebView)param.get("webView");

        // Navigation runs with LOAD_CACHE_ONLY set, and the previous cache mode is restored right
        // after goBack or goForward returns.
        int iCacheMode = webView.getSettings().getCacheMode();
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        if(steps == 1){
            webView.goForward();
        }else {
            webView.goBack();
        }
        webView.getSettings().setCacheMode(iCacheMode);
    }

    /**
     * The callback receives the URL at the current index plus steps, along with the signal. For an
     * unknown id nothing is queued and the callback is never invoked.
     */
    public void getWebViewHisUrl(String id, int steps, Object signal, WebViewOperCallback callBack){
        Message msg = new Message();
        msg.what = MSG_WEBVIEWGETHISURL;
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("steps", steps);
        param.put("signal", signal);
        param.put("callback", callBack);
        WebView uiWebView = mMapId2PopWnd.get(id);
        if (uiWebView == null) {
            Log.e("error", "debug: changeUrl执行时遇到的webview为null");
            return;
        }
        param.put("webView", uiWebView);
        synchronized (mTaskQueue) {
            mTaskQueue.add(param);
            mUIHandler.sendMessage(msg);
        }
    }

    private void _getWebViewHisUrl(Map param){
        int steps = (int) param.get("steps");
        WebView webView = (WebView) param.get("webView");
        try {
            // The item at current index plus steps is reported through the callback. An
            // out-of-range index yields null and throws, and the catch reports "" instead.
            WebBackForwardList  wbbflist = webView.copyBackForwardList();
            int curIndex = wbbflist.getCurrentIndex();
            WebHistoryItem item = wbbflist.getItemAtIndex(curIndex + steps);
            Log.i("","here item url is : " + item.getUrl());
            Object signal = param.get("signal");
            WebViewOperCallback callback = (WebViewOperCallback) param.get("callback");
            callback.onGetHisUrl(item.getUrl(), signal);
        }catch (Exception e){
            ((WebViewOperCallback) param.get("callback")).onGetHisUrl("", param.get("signal"));
        }
    }

    /**
     * The empty map keeps the rule of one map per message, even though _vpnLogin reads nothing
     * from it.
     */
    public void vpnLogin(){
        Message msg = new Message();
        msg.what = MSG_VPNLOGIN;

        Map<String, Object> param = new HashMap<String, Object>();
        synchronized (mTaskQueue) {
            mTaskQueue.add(param);
            mUIHandler.sendMessage(msg);
        }
    }

    /**
     * The VPN service is handed this activity for its login flow.
     */
    private void _vpnLogin(){
        PowerVpn t_pexVpn = (PowerVpn) PowerApplication.getInstance().getServiceManagerInstance().getService("pexVpn");
        t_pexVpn.loginByActivity(this);
    }

    public void vpnLogout(){
        Message msg = new Message();
        msg.what = MSG_VPNLOGOUT;

        Map<String, Object> param = new HashMap<String, Object>();
        synchronized (mTaskQueue) {
            mTaskQueue.add(param);
            mUIHandler.sendMessage(msg);
        }
    }

    /**
     * Like login, this runs on the UI thread through the queue.
     */
    private void _vpnLogout(){
        PowerVpn t_pexVpn = (PowerVpn) PowerApplication.getInstance().getServiceManagerInstance().getService("pexVpn");
        t_pexVpn.doVpnLogout();
    }

    /**
     * Returns null for a WebView that was never registered or has been closed.
     */
    public UPos getWebViewPos(WebView v){
        return mMapWebViewPos.get(v);
    }

    public void resetPullLayout(WebView inWebView,String type){
        Message msg = new Message();
        msg.what = MSG_RESETPULLSTATE;

        Map<String, Object> param = new HashMap<String, Object>();
        param.put("webView",inWebView);
        param.put("type", type);

        synchronized (mTaskQueue) {
            mTaskQueue.add(param);
            mUIHandler.sendMessage(msg);
        }
    }

    /**
     * Ends both the pull-up and the pull-down refresh states of the wrapper. A WebView with no
     * wrapper throws NullPointerException, which is ignored.
     */
    private void _resetPullLayout(Map param){
        try {
            WebView t_uiWebView = (WebView) param.get("webView");
            PullToRefreshWebView t_parentLayout = mMapWebView2PullLayout.get(t_uiWebView);
            t_parentLayout.onPullUpRefreshComplete();
            t_parentLayout.onPullDownRefreshComplete();
        }catch (Exception e){

        }
    }

    /**
     * When mCanntClose is false the window finishes at once. Otherwise only mCloseAfterToast is
     * set, and the activity stays open.
     */
    public void close(int iCode) {
        synchronized (mLockClose){
            this.mBClosed = true;
        }

        if(!this.mCanntClose) {
            this.finish();
        }else{
            this.mCloseAfterToast = true;
        }
    }

    /**
     * "root" returns the main WebView. A closed or unknown id returns null.
     */
    public WebView getWebView(String winId){
        return mMapId2PopWnd.get(winId);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("调试", "debug: onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    public RelativeLayout getmLayout() {
        return mLayout;
    }

    public void setmLayout(RelativeLayout mLayout) {
        this.mLayout = mLayout;
    }

    @Override
    protected void onDestroy() {
        // The activity leaves the service manager and WindowManager first. Then each WebView is
        // hidden, removed from the service manager and emptied of child views.
        super.onDestroy();
        PowerApplication.getInstance().getServiceManagerInstance().removeActivity(this);
        WindowManager.getInstance().removeWindow(mWinID);

        for (String key: mMapId2PopWnd.keySet()) {
            // Each view is handled in its own try block, so a failure on one does not skip the
            // rest.
            try {
                WebView t_closeView = mMapId2PopWnd.get(key);
                t_closeView.setVisibility(View.GONE);
                PowerApplication.getInstance().getServiceManagerInstance().removeWebView(t_closeView);
                t_closeView.removeAllViews();
            } catch (Exception e) {
            }
        }
        // Only the id map is cleared here.
        mMapId2PopWnd.clear();
    }

    @Override
    public void finish() {
        super.finish();
        // The out_right exit animation applies to every finish, including close() and the back-key
        // exit.
        overridePendingTransition(0, PowerApplication.getInstance().getRserviceInstance().getRID("R.anim.out_right"));
    }

    /**
     * Time of the last back press on the root window that showed the exit toast; 0 before the
     * first press.
     */
    private long m_lastClickTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back maps to id 0 and menu to id 1. If setReportKey registered that id, the page's
        // onKeyPressed(id) is called and the key is not consumed. This runs before the root
        // window's exit handling, so it bypasses that handling.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            int iId = -1;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                iId = 0;
            }
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                iId = 1;
            }

            if (mMapKeyReport.containsKey(iId)) {
                String script = "javascript:window._PowerWindow.onKeyPressed(" + iId + ")";
                mWebView.loadUrl(script);
                return false;
            }
        }

        // On the root window the first back press shows a 2000 ms toast and records the time. A
        // second press within 2000 ms exits through pexWidgetOne and finishes. Example: a press at
        // t=0 toasts, one at t=1500 exits, and one at t=2500 toasts again.
        if (keyCode == KeyEvent.KEYCODE_BACK && "root".equals(mWinID)) {
            if (m_lastClickTime == 0 || System.currentTimeMillis() - m_lastClickTime > 2000) {
                PowerWindow t_pexWindow = (PowerWindow) PowerApplication.getInstance().getServiceManagerInstance().getService("pexWindow");
                if (t_pexWindow != null) {
                    try {
                        t_pexWindow.toast(1, 0, "再按一次返回退出系统", 2000);
                    } catch (Exception e) {
                    }
                }

                m_lastClickTime = System.currentTimeMillis();
                return false;
            } else {
                PowerWidgetOne t_pWidgetOne = (PowerWidgetOne) PowerApplication.getInstance().getServiceManagerInstance().getService("pexWidgetOne");
                t_pWidgetOne.exit(0);
                this.finish();
                return false;
            }
        } else {
            // Other windows and other keys fall back to default handling, where back finishes the
            // activity.
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Returns the map itself, so changes callers make to it affect this window's wrapper lookups.
     */
    public Map<WebView, PullToRefreshWebView> getmMapWebView2PullLayout() {
        return mMapWebView2PullLayout;
    }

    /**
     * point 1 enables reporting for the key id, and any other value disables it. The ids follow
     * onKeyDown: 0 for back, 1 for menu.
     */
    public void setReportKey(int key, int point) {
        if (point == 1) {
            mMapKeyReport.put(key,1);
        } else {
            mMapKeyReport.remove(key);
        }
    }

    /**
     * Only the positive button acts: it exits through pexWidgetOne and finishes this window. Other
     * buttons do nothing.
     */
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    PowerWidgetOne t_pWidgetOne = (PowerWidgetOne) PowerApplication.getInstance().getServiceManagerInstance().getService("pexWidgetOne");
                    t_pWidgetOne.exit(0);
                    WindowActivity.this.finish();
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
    }
}

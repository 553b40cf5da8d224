/*
 * Shows a full-screen splash image, then runs start-up work on a background thread and opens
 * WindowActivity at the start page as the "root" window. The worker handles a pending notification
 * parameter, starts the push service and, on the first launch in a process, waits out the minimum
 * display time. It then syncs the bundled html assets, which may show a wait dialog. All UI work,
 * both the wait dialog and the final navigation, is posted to mHandler as a message, so it runs on
 * the main thread rather than on the worker.
 */
package com.dorvotra.powerapp.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.core.PowerAssetManager;
import com.dorvotra.powerapp.service.PowerStorage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplashActivity extends Activity {
  /**
   * Message codes for mHandler. The worker thread posts these so that dialogs and the activity
   * switch happen on the main thread.
   */
  private static final int MSG_SUCCESS = 0;
  private static final int MSG_CREATEWAITDLG = 1;
  private static final int MSG_CLOSEWAITDLG = 2;

  /**
   * Default minimum display time in milliseconds. It is replaced by R.string.splash_sleep when
   * that resource exists.
   */
  private static final int SPLASH_MIN_TIME = 2000;
  /**
   * Static, so the flag is shared by every splash instance in the process and stays false once the
   * first navigation has happened.
   */
  private static boolean mBFirstTime = true; // 仅第一次启动时等待启动图的最短显示时间

  private static final Logger log =
      LoggerFactory.getLogger(SplashActivity.class);
  private RelativeLayout mLayout = null;
  private ImageView mImageView = null;
  private ProgressDialog mWaitDlg = null;

  // 消息处理
  private Handler mHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      // Used only to resolve resource ids by name through the R service.
      PowerApplication app = (PowerApplication) getApplication();
      switch (msg.what) {
      case MSG_SUCCESS: {
        // The user left the splash (back) while it waited: no window is opened behind it.
        if (SplashActivity.this.isFinishing()) {
          break;
        }
        Intent intent = new Intent(SplashActivity.this, WindowActivity.class);
        // getRID gives null when no such resource exists. Both that case and an empty string fall
        // back to "index.html".
        Integer id =
            app.getRserviceInstance().getRID("R.string.index");
        String s = "index.html";
        if (id != null) {
          s = getString(id);
          if (s == null || "".equals(s)) {
            s = "index.html";
          }
        }

        // 这里需要具体根据appid去获取，此处默认为index.html
        intent.putExtra("winurl", s);
        // Marks the opened window as the root one, which WindowManager.closeAllWindow skips.
        intent.putExtra("winid", "root");
        SplashActivity.this.startActivity(intent);
        // The fade pair set here applies to the startActivity call just above. finish() then sets
        // its own exit transition.
        SplashActivity.this.overridePendingTransition(android.R.anim.fade_in,
            android.R.anim.fade_out);
        mBFirstTime = false; // 之后启动不再等待最短显示时间
        SplashActivity.this.finish();
      }
        break;
      case MSG_CREATEWAITDLG: {
        // A second create message before a close replaces mWaitDlg, so only the newest dialog can be
        // dismissed.
        mWaitDlg = new ProgressDialog(SplashActivity.this);
        mWaitDlg.setMessage("首次运行初始化中...");
        mWaitDlg.setIndeterminate(true);
        mWaitDlg.setCancelable(false);
        mWaitDlg.show();
      }
        break;
      case MSG_CLOSEWAITDLG: {
        if (mWaitDlg != null) {
          mWaitDlg.dismiss();
          mWaitDlg = null;
        }
        break;
      }
      }
    }
  };

  /**
   * Runs on the thread started in onCreate. The order matters: push handling, then starting the
   * service, then the timed wait, then the asset check, and only then the success message.
   */
  private Runnable mRunnable = new Runnable() {

    @Override
    public void run() {
      PowerApplication app = (PowerApplication) getApplication();
      int nMinTime = SPLASH_MIN_TIME;
      
      Integer id =
          app.getRserviceInstance().getRID("R.string.splash_sleep");
      
      if(id != null){
        // The resource must hold a plain integer in milliseconds, for example "3000". Otherwise
        // parseInt throws on this thread.
        nMinTime = Integer.parseInt(getString(id));
      }
      
      log.debug("here is log");
      // Elapsed time is measured from here, so the notification handling and the service start
      // count toward the minimum display time.
      long time = System.currentTimeMillis();
      
      //如果存在消息参数，直接调用push
      Intent intent = getIntent();
      String notifyParams =
          intent.getStringExtra("POWER_NOTIFY_MESSAGE_PARAM");
      
      // Normalising null to "" leaves a single emptiness test for the branch below.
      if (notifyParams == null) {
        notifyParams = "";
      }
      
      Log.d("debug", "debugpushmsg: notifyparam:" + notifyParams);
      
      if(notifyParams != null && !"".equals(notifyParams)){
        // Sid 1 is the first window bound through ServiceManager.bindWebView, because sids start
        // at 1.
        WindowActivity wndActivity = (WindowActivity)
            app.getServiceManagerInstance().getActivity(1);
        
        Log.d("debug", "debugpushmsg: windowactivity:" + wndActivity);
        
        
        if(wndActivity != null){ //窗口存在直接调用 不在存储
          // 转义参数，避免破坏js字符串
          String escapedParams = notifyParams.replace("\\", "\\\\").replace("'", "\\'")
              .replace("\n", "\\n").replace("\r", "\\r");
          wndActivity.execScript("root", "javascript:window._PowerWindow.onShellCommand('" + escapedParams + "')");
          // The parameter was delivered to the open window, so with a minimum of 0 the wait below
          // never sleeps.
          nMinTime = 0;
        }else{
          // No window is open yet, so the parameter is kept under storage slot 0 with the same key
          // it arrived with.
          PowerStorage storage = (PowerStorage) app.getServiceManagerInstance()
              .getService("pexStorage");
          storage.init(SplashActivity.this);
          storage.setItem(0, "POWER_NOTIFY_MESSAGE_PARAM", notifyParams);
        }
      }

      //后台启动推送服务
      Intent serviceIntent = new Intent();
      // The action is the app's package name plus ".PushService", and setPackage keeps the intent
      // inside this app.
      serviceIntent.setAction(getPackageName()+".PushService");
      serviceIntent.setPackage(getPackageName());
      startService(serviceIntent);
      
      // 检查执行目录
      if (mBFirstTime) {
        // Example: a 2000 ms minimum with 300 ms already spent sleeps for 1700 ms. Elapsed time at
        // or above the minimum skips the sleep.
        time = System.currentTimeMillis() - time;
        if (time < nMinTime)
          try {
            Thread.sleep(nMinTime - time);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
      }
      // Passes this activity as the context because copyApp casts it to SplashActivity to show and
      // close the wait dialog.
      PowerAssetManager.checkAppRunDir(SplashActivity.this);

      // 检查完毕后发送消息
      mHandler.obtainMessage(MSG_SUCCESS).sendToTarget();
    }
  };

  @Override
  protected void onPause() {
    super.onPause();
    // Push SDK lifecycle hooks, paired with onResume below.
    JPushInterface.onPause(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    JPushInterface.onResume(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    log.debug("in splashactivity onCreate");

    PowerApplication app = (PowerApplication) getApplication();
    // Must come before setContentView, or the window feature request is rejected.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    mLayout = new RelativeLayout(this);
    setContentView(mLayout);

    mImageView = new ImageView(this);
    mImageView.setImageResource(app.getRserviceInstance().getRID("R.drawable.splash"));// 默认
    // FIT_XY stretches the image to the full screen and ignores its aspect ratio.
    mImageView.setScaleType(ImageView.ScaleType.FIT_XY);// 拉伸填充
    RelativeLayout.LayoutParams params =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);
    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    mLayout.addView(mImageView, params);
    // onCreate returns at once, so the splash image is drawn while the worker runs.
    new Thread(mRunnable).start();
  }

  @Override
  public void finish() {
    super.finish();
    // Every finish of this activity uses no enter animation and a fade-out exit.
    this.overridePendingTransition(0, android.R.anim.fade_out);
  }

  // 创建等待框
  public void createWaitDlg(String text) {
    // Posting instead of building the dialog here lets callers on the worker thread, such as
    // PowerAssetManager.copyApp, request the dialog.
    mHandler.obtainMessage(MSG_CREATEWAITDLG).sendToTarget();
  }

  // 关闭等待框
  public void closeWaitDlg() {
    // Dismissal also goes through the handler, so it is queued after any pending create message.
    mHandler.obtainMessage(MSG_CLOSEWAITDLG).sendToTarget();
  }

}

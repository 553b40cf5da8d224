/*
 * Implements the window calls that page script makes: opening and closing windows and popovers,
 * loading dialogs and toasts, confirm and date/time dialogs, running script in other pages,
 * pull-to-refresh and history queries. A window is addressed either by sid through getActivity, or
 * by name through WindowManager when a name is given. User choices come back asynchronously, by
 * running PowerWindow.cb* JavaScript in the caller's WebView through execScript. mMapToast holds
 * the progress dialog for each sid, guarded by mLockDialog and paired with each WindowActivity's
 * mLockClose and mCanntClose. The two history queries block on a private lock until the activity
 * answers through the WebViewOperCallback methods, which store the answer in fields.
 */
package com.dorvotra.powerapp.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshWebView;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.activity.callback.WebViewOperCallback;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.powerapp.core.WindowManager;
import com.dorvotra.powerapp.service.toast.ToastCancelCallback;
import com.dorvotra.powerapp.utils.MyDatePickerDialog;
import com.dorvotra.powerapp.utils.MyProgressDialog;
import com.dorvotra.powerapp.utils.MyTimePickerDialog;

import java.util.concurrent.ConcurrentHashMap;

public class PowerWindow extends BaseService implements WebViewOperCallback {
	/**
	 * Holds the progress dialog for each sid. toast mode 1 adds the entry and closeToast removes
	 * it, so containsKey tells whether a dialog is pending or shown.
	 */
	private ConcurrentHashMap<Integer,MyProgressDialog> mMapToast = new ConcurrentHashMap<Integer, MyProgressDialog>();
	/**
	 * Serializes the immediate show, the delayed show and closeToast, so a dialog is not shown
	 * after it was removed.
	 */
	private Object mLockDialog = new Object();
	/**
	 * Written by onGetWebViewCanGoBack and read by checkFrameCanGoBack after its wait returns.
	 */
	private boolean mBcanWebViewGoBack = false;
	/**
	 * Written by onGetHisUrl and read by getFrameGoBack after its wait returns.
	 */
	private String mGetHisUrl = "";

	/**
	 * Starts a new WindowActivity carrying the window id and URL as "winid" and "winurl" extras;
	 * extra is handed on to createActivity. An unknown sid does nothing.
	 */
	@JavascriptInterface
	public void open(int sid, String strWinId, String strWinUrl, int extra, int extra2) {
		
		WindowActivity srcActivity = (WindowActivity) getActivity(sid);
		if(srcActivity != null) {
			Intent intent = new Intent(srcActivity.getApplicationContext(), WindowActivity.class);
			intent.putExtra("winurl", strWinUrl);
			intent.putExtra("winid", strWinId);
			srcActivity.createActivity(intent, extra);
		}
	}
	
	@JavascriptInterface
	public void toast(int sid, int mode, String strMsg, int second) {
		Activity activity = getActivity(sid);
		if (null == activity) {
			return;
		}
		
		// A new dialog for the same sid first cancels the old one, so the old one is not left
		// showing with no map entry to close it.
		if (mMapToast.containsKey(sid)) {
			closeToast(sid);
		}
		
		toast(sid, activity, false, false, mode, strMsg, second,null);
	}
	
	/**
	 * Mode 1 shows a progress dialog; any other mode shows a plain Toast. second is in
	 * milliseconds. For a dialog it schedules closeToast when it is above 0, and for a Toast it
	 * chooses between one short show and a repeating loop.
	 */
	public void toast(final int sid, Activity activity,boolean cancelabel,boolean delay,int mode, String strMsg, int second, ToastCancelCallback cb) {
		if (1 == mode) {
			MyProgressDialog pdLoading  = new MyProgressDialog(activity,strMsg, PowerApplication.getInstance().getRserviceInstance().getRID("R.anim.frame"), sid, cb);
			WindowActivity wndActivity = (WindowActivity) activity;
			pdLoading.mActivity = wndActivity;
			pdLoading.setMessage(strMsg);
			pdLoading.setIndeterminate(true);
			pdLoading.setCancelable(cancelabel);
			pdLoading.setOwnerActivity(activity);
			// Stored before it is shown, so a closeToast from another thread can already find and
			// cancel it.
			mMapToast.put(sid, pdLoading);
			if(!delay)
			{
				synchronized(mLockDialog)
				{
					// Checked again under the lock because closeToast may have removed the entry
					// since the put.
					if(mMapToast.containsKey(sid))
					{
						MyProgressDialog pd = mMapToast.get(sid);
						synchronized(wndActivity.mLockClose)
						{
							// A window that is already closed gets no dialog. Otherwise
							// mCanntClose stays true until closeToast clears it.
							if(wndActivity.mBClosed) //如果窗口已经关闭则不再显示
							{
								return;
							}
							wndActivity.mCanntClose = true; //窗口有其它线程操作，暂时不能关闭
							pd.show();
						}
					}
				}
			}
			else
			{				
				// With delay, the dialog appears after 1000 ms and only if it is still in the map,
				// so a closeToast within that second keeps it from ever showing. Exceptions from
				// show are swallowed.
				new Handler().postDelayed(new Runnable(){
					public void run() {
						MyProgressDialog pd = null;
						synchronized(mLockDialog)
						{
							if(mMapToast.containsKey(sid))
							{
								pd  = mMapToast.get(sid);
								try{pd.show();}catch(Exception e){}
							}						
						}						
				      }}, 1000);
			}
			// For example second = 3000 closes the dialog three seconds after this call.
			if (second > 0) {
				new Handler().postDelayed(new Runnable(){
					public void run() {
						closeToast(sid);
			      }}, second);
			}	
		} else {
			Toast toast = Toast.makeText(activity.getApplicationContext(), strMsg, Toast.LENGTH_SHORT);
			// Up to 2000 ms one short Toast is enough. Longer values become whole seconds, so 5000
			// gives 5 and 2500 gives 2.
			if (second <= 2000) {
				toast.show();
			} else {
				showToast(toast, second/1000);
			}
		}
	}
	
	private void showToast(final Toast toast, final int second) {
		// Runs off the caller's thread and shows the Toast again once a second for the given
		// number of seconds, then cancels it.
		new Thread(new Runnable() {
			int tempSecond = 0;
			public void run() {
				while (tempSecond < second) {
					toast.show();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					tempSecond++;
				}
				toast.cancel();
			}
		}).start();
	}
	
	@JavascriptInterface
	public void closeToast(int sid) {
		// Takes the same lock as the show paths, so a dialog cannot be shown while its entry is
		// being removed.
		synchronized(mLockDialog)
		{		
			WindowActivity wndActivity;
			if(mMapToast.containsKey(sid) == false)
			{
				return;
			}
			MyProgressDialog pd = mMapToast.get(sid);
			// The window is taken from the dialog itself, which recorded it when it was created.
			wndActivity = pd.mActivity;
			if(null != pd)
			{
				pd.cancel();
				mMapToast.remove(sid);
			}
			// Lets the window be closed again now that its dialog is gone.
			synchronized(wndActivity.mLockClose) //解除窗口不能关闭状态
			{
				wndActivity.mCanntClose = false;
			}
			// A close requested while the dialog was showing is carried out here.
			if(wndActivity.mCloseAfterToast) // 如果接受到关闭窗口的通知则立即关闭窗口
			{
				wndActivity.mCanntClose = false;
				wndActivity.close(0);
			}
		}
	}
	
	@JavascriptInterface
	public void confirm(int sid, String title, String message, String[] cancelButtonInfo) {
		// Up to three labels in cancelButtonInfo become the positive, neutral and negative
		// buttons, and a click reports index 0, 1 or 2 to PowerWindow.cbConfirm. An empty array
		// gives a dialog with no buttons.
		final WindowActivity activity = (WindowActivity) getActivity(sid);
		if(null == activity)
		{
			return;
		}
		// The callback WebView is looked up by sid, so the answer runs in the page that asked.
		final WebView webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid);
		
		AlertDialog.Builder alertDialog  = new AlertDialog.Builder(activity);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		if (cancelButtonInfo.length >= 1) {
			alertDialog.setPositiveButton(cancelButtonInfo[0],
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.execScript(webView, "javascript:PowerWindow.cbConfirm(0);");
					}
				});
		}
		if (cancelButtonInfo.length >= 2) {
			alertDialog.setNeutralButton(cancelButtonInfo[1],
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.execScript(webView, "javascript:PowerWindow.cbConfirm(1);");
					}
				});
		}
		if (cancelButtonInfo.length >= 3) {
			alertDialog.setNegativeButton(cancelButtonInfo[2],
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.execScript(webView, "javascript:PowerWindow.cbConfirm(2);");
					}
				});
		}
		alertDialog.create().show();
	}
	
	@JavascriptInterface
	public void openDatePicker(int sid, int year, int month, int day) {
	    // month is handed to the dialog unchanged. The listener adds 1 and pads to two digits, so
	    // 2015, month 5, day 3 is reported as "2015-06-03".
	    final WindowActivity activity = (WindowActivity) getActivity(sid);
		if(null == activity) {
			return;
		}
	    final WebView webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid);
		DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view1, int year1, int monthOfYear, int dayOfMonth) {
				String strYear = Integer.toString(year1);
				String strMonth = Integer.toString(monthOfYear + 1);
				if (strMonth.length() == 1) {
					strMonth = "0" + strMonth;
				}
				String strDay = Integer.toString(dayOfMonth);
				if (strDay.length() == 1) {
					strDay = "0" + strDay;
				}
				String strDate = strYear + "-" + strMonth + "-" + strDay;
				activity.execScript(webView, "javascript:PowerWindow.cbOpenDatePicker('" + strDate + "');");
			}
		};
		
		// Before Honeycomb the dialog is built without the Holo light theme argument.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			MyDatePickerDialog datePicker = new MyDatePickerDialog(activity, dateListener, year, month, day);
			datePicker.show();
		}
		else {
			MyDatePickerDialog datePicker = new MyDatePickerDialog(activity, AlertDialog.THEME_HOLO_LIGHT, dateListener, year, month, day);
			datePicker.show();
		}
	}
	
	@JavascriptInterface
	public void openTimePicker(int sid, int hour, int minute) {
	    // The picker runs in 24-hour mode. Minutes are padded but the hour is not, so 9:05 is
	    // reported as "9:05".
	    final WindowActivity activity = (WindowActivity) getActivity(sid);
		if(null == activity) {
			return;
		}
	    final WebView webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid);
		TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				String strHour = Integer.toString(hourOfDay);
				String strMinutes = Integer.toString(minute);
				if (strMinutes.length() == 1) {
					strMinutes = "0" + strMinutes;
				}
				String strTime = strHour + ":" + strMinutes;
				activity.execScript(webView, "javascript:PowerWindow.cbOpenTimePicker('" + strTime + "');");
			}
		};
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
			MyTimePickerDialog timePicker = new MyTimePickerDialog(activity, timeListener, hour, minute, true);
			timePicker.show();
		}
		else {
			MyTimePickerDialog timePicker = new MyTimePickerDialog(activity, AlertDialog.THEME_HOLO_LIGHT, timeListener, hour, minute, true);
			timePicker.show();
		}
	}
	
	@JavascriptInterface
	public void openPopover(int sid, String strWinId, String strwinURL, String strExtra, String strBasePath, int left, int top, int width, int height, int r, int g) {
	    // Position and size arrive in dp relative to the calling WebView. They are converted to px
	    // and offset by that WebView's position; for example left 10 at density 2 with the WebView
	    // at left 0 gives 20 px.
	    WindowActivity srcActivity = (WindowActivity) getActivity(sid);
		if(null == srcActivity)
		{
			return;
		}
		WindowActivity.UPos webViewPos = srcActivity.getWebViewPos(PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid));
		Log.d("debug", "sizeerr: create popwnd, name: " + strWinId  + ",width:" + Dp2Px(srcActivity.getApplicationContext(), width) + ", height: " +  Dp2Px(srcActivity.getApplicationContext(), height));
		
		// Locks the activity, the same monitor the other window operations use, while the popover
		// is created.
		synchronized(srcActivity)
		{
			// 弹出窗口位置相对于当前webview的位置
			int popLeft = Dp2Px(srcActivity.getApplicationContext(),left) + webViewPos.left;
			int popTop = webViewPos.top + Dp2Px(srcActivity.getApplicationContext(),top);
			srcActivity.createPopwnd(strWinId,strwinURL, popLeft, popTop,Dp2Px(srcActivity.getApplicationContext(),width), Dp2Px(srcActivity.getApplicationContext(),height));
		}
	}

	@JavascriptInterface
	public void setPopoverFrame(int sid, String strWinId, int left, int top, int width , int height ) {
	    // Uses the same dp-to-px conversion and WebView offset as openPopover. The inner
	    // synchronized on the same object is reentrant and takes no further lock.
	    WindowActivity srcActivity = (WindowActivity) getActivity(sid);
		if(null == srcActivity)
		{
			return;
		}
		
		synchronized(srcActivity)
		{
			WindowActivity.UPos webViewPos = srcActivity.getWebViewPos(PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid));
			Log.d("debug", "sizeerr: resize popwnd, name:" + strWinId + ",width:" + Dp2Px(srcActivity.getApplicationContext(), width) + ", height: " +  Dp2Px(srcActivity.getApplicationContext(), height));			 
			synchronized(srcActivity)
			{
			srcActivity.resizePopWnd(strWinId, Dp2Px(srcActivity.getApplicationContext(),left) + webViewPos.left, Dp2Px(srcActivity.getApplicationContext(),top) + webViewPos.top,  Dp2Px(srcActivity.getApplicationContext(),width), Dp2Px(srcActivity.getApplicationContext(), height));
			}
		}
	}
	
	@JavascriptInterface
	public void bringToFront(int sid) {
		// Brings the caller's WebView to the front, then runs the page's onResume handler in it.
		WindowActivity activity = (WindowActivity) getActivity(sid);
		if(null == activity)
		{
			return;
		}
		synchronized(activity)
		{
			activity.bringWebViewToFront(PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid));
			activity.execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid), "javascript:window._PowerWindow.onResume()");
		}
	}

	/**
	 * Accepts the call and does nothing.
	 */
	@JavascriptInterface
	public void sendToBack(int sid) {
	}

	@JavascriptInterface 
	public void hide(int sid) {
		// Hides the WebView that belongs to sid.
		WindowActivity activity = (WindowActivity) getActivity(sid);
		if(null == activity)
		{
			return;
		}
		synchronized(activity)
		{
			activity.hideWebView(PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid));
		}
	}
	
	@JavascriptInterface
	public void closePopover(int sid, String strWinId) {
		// Closes the popover named strWinId within the caller's window.
		WindowActivity activity = (WindowActivity) getActivity(sid);
		if(null == activity)
		{
			return;
		}
		synchronized(activity)
		{
			activity.closePopWnd(strWinId);	
		}
	}
	
	@JavascriptInterface
	public void close(int sid, int extra) {
		// The window whose id is "root" is never closed through this call.
		WindowActivity activity = (WindowActivity) getActivity(sid);
		if(null == activity)
		{
			return;
		}
		if("root".equals(activity.mWinID))
		{
			return;
		}
		synchronized(activity)
		{
			activity.close(extra);
		}
	}
	
	@JavascriptInterface
	public void closeAll(int sid) {
		// Closes every window through WindowManager; sid is not used.
		WindowManager.getInstance().closeAllWindow();
	}
	
	@JavascriptInterface
	public void evaluateScript(int sid, String strWinId, int extra, String strScript) {
		// Runs the script in the "root" page of the named window. An unknown name does nothing,
		// and extra is not used.
		WindowActivity winActivity = (WindowActivity) WindowManager.getInstance().getWindow(strWinId);
		if(winActivity != null)
		{
			winActivity.execScript("root", strScript);
		}
	}

	@JavascriptInterface
	public boolean isWindowOpened(int sid, String strWinId)
	{
		// True only when WindowManager knows a window with this id.
		WindowActivity winActivity = (WindowActivity) WindowManager.getInstance().getWindow(strWinId);
		return winActivity != null;
	}
	
	@JavascriptInterface
	public void evaluatePopoverScript(int sid, String strWinName, String strPageName, String strScript) {
		// An empty window name targets the caller's own window; strPageName picks the page inside
		// it.
		WindowActivity activity;
		if ("".equals(strWinName)) {
			activity = (WindowActivity)getActivity(sid);
		} else {
			activity = (WindowActivity) WindowManager.getInstance().getWindow(strWinName);
		}
		if(null == activity) {
			return;
		}
		synchronized(activity) {
			activity.execScript(strPageName, strScript);
		}
	}

	/**
	 * 改变iframe中的url。
	 */
	@JavascriptInterface
	public void  setFrameUrl(int sid, String strWinName, String strPageName, String strUrl){
		// The window is chosen as in evaluatePopoverScript, and changeUrl is done under the
		// activity's monitor.
		WindowActivity activity;
		if ("".equals(strWinName)) {
			activity = (WindowActivity) getActivity(sid);
		} else {
			activity = (WindowActivity) WindowManager.getInstance().getWindow(strWinName);
		}
		if(null == activity) {
			return;
		}
		synchronized(activity) {
			activity.changeUrl(strPageName, strUrl);
		}
	}

	@JavascriptInterface
	public void frameGoBack(int sid, String strWinName, String strPageName, int steps) {
		// Same window choice as above; steps is handed to webViewGoBack, and this call takes no
		// lock on the activity.
		WindowActivity activity;
		if ("".equals(strWinName)) {
			activity = (WindowActivity) getActivity(sid);
		} else {
			activity = (WindowActivity) WindowManager.getInstance().getWindow(strWinName);
		}
		if (null == activity) {
			return;
		}
		activity.webViewGoBack(strPageName, steps);
	}
	
	/**
	 * 得到iframe历史页面的url
	 */
	@JavascriptInterface
	public String getFrameGoBack(int sid, String strWinName, String strPageName, int steps) {
		// Returns "" when the window or page does not exist, or when the wait is interrupted.
		WindowActivity activity;
		if ("".equals(strWinName)) {
			activity = (WindowActivity) getActivity(sid);
		} else {
			activity = (WindowActivity) WindowManager.getInstance().getWindow(strWinName);
		}
		if (null == activity || null == activity.getWebView(strPageName)) {
			return "";
		}
		// The lock is held before the request is made, and the callback must take the same lock to
		// notify. So the notify cannot come before wait has released it, and this thread blocks
		// until onGetHisUrl answers.
		Object lock = new Object();
		synchronized(lock) {
			activity.getWebViewHisUrl(strPageName, steps, lock, this);
			try {
				lock.wait();
			} catch (InterruptedException e) {
				Log.e("PowerWindow", "wait for activity check webview can go back Exception:"+e.getMessage());
				return "";
			}
		}
		return mGetHisUrl;
	}
	
	/**
	 * 检查指定页面是否能够回退指定的步骤
	 * return true/false
	 */
	@JavascriptInterface
	public boolean checkFrameCanGoBack(int sid, String strWinName, String strPageName, int steps) {
		// Returns false when the window or page does not exist, or when the wait is interrupted;
		// otherwise it blocks until onGetWebViewCanGoBack answers.
		WindowActivity activity;
		if ("".equals(strWinName)) {
			activity = (WindowActivity) getActivity(sid);
		} else {
			activity = (WindowActivity) WindowManager.getInstance().getWindow(strWinName);
		}
		if (null == activity || null == activity.getWebView(strPageName)) {
			return false;
		}

		Object lock = new Object();
		synchronized(lock) {
			activity.checkWebViewCanGoBack(strPageName, steps, lock, this);
			try {
				lock.wait();
			} catch (InterruptedException e) {
				Log.e("PowerWindow", "wait for activity check webview can go back Exception:"+e.getMessage());
				return false;
			}
		}
		return mBcanWebViewGoBack;
	}
	
	  // 将dp转换为px
    public int Dp2Px(Context context, float dp) {
        // Rounds to the nearest pixel: 15 dp at density 1.5 gives 22.5 + 0.5 = 23.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
     // 将px转换为dp
	public int Px2Dp(Context context, float px) {
		// Rounds the same way: 45 px at density 1.5 gives 30 + 0.5, truncated to 30.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (px/scale + 0.5f);
	}
	
	/**
	 * 设置是否可以进行下拉刷新
	 */
	@JavascriptInterface
	public void setEnablePullScreen(int sid, String enable) {
		// "1" turns on pull-down refresh and "2" pull-up loading. Neither is ever turned off here,
		// and the listener is installed for any value.
		WindowActivity activity = (WindowActivity) getActivity(sid);
		if(null == activity) {
			return;
		}
		WebView webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid);
		
		PullToRefreshWebView ptrLayout = activity.getmMapWebView2PullLayout().get(webView);
		
		if ("1".equals(enable)) {
	    	ptrLayout.setPullRefreshEnabled(true); // 设置下拉刷新
	    }
		if ("2".equals(enable)) {
		    ptrLayout.setPullLoadEnabled(true); // 设置上拉加载
		}
		// The listener keeps only the sid and looks up the activity and WebView again at pull
		// time. If that window is gone, the pull is ignored; otherwise the page gets
		// onPullScreen('1') or ('2').
		PowerOnRefreshListener refreshListener= new PowerOnRefreshListener() { 
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<WebView> refreshView) {
				WindowActivity activity = (WindowActivity) PowerWindow.this.getActivity(this.getmSid());
				if (null == activity) {
					return;
				}

				
				activity.execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(this.getmSid()), "javascript:window._PowerWindow.onPullScreen('1')");
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<WebView> refreshView) {
				WindowActivity activity = (WindowActivity) PowerWindow.this.getActivity(this.getmSid());
				if (null == activity) {
					return;
				}
				activity.execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(this.getmSid()), "javascript:window._PowerWindow.onPullScreen('2')");
			}
		};
		refreshListener.setmSid(sid);
		ptrLayout.setOnRefreshListener(refreshListener);

	}
	
	/**
	 * 重置下拉刷新状态
	 */
	@JavascriptInterface
	public void resetPullState(int sid, String state) {
		// Hands state to resetPullLayout for the caller's WebView, under the activity's monitor.
		WindowActivity activity = (WindowActivity) getActivity(sid);
		if(null == activity) {
			return;
		}
		WebView webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid);
		synchronized(activity) {
			activity.resetPullLayout(webView, state);
		}
	}
	
	/**
	 * 设置index对应按键的keycode
	 * @param index 按键的索引
	 * @param keyCode 按键的keycode
	 */	
	@JavascriptInterface
	public void setReportKey(int sid, int index, int keyCode) {
		// Hands the index and key code to the activity, under the activity's monitor.
		WindowActivity activity = (WindowActivity) getActivity(sid);
		if(null == activity) {
			return;
		}
		synchronized(activity) {
			activity.setReportKey(index, keyCode);
		}
	}

	/**
	 * The result is stored before notify, so the thread waiting in checkFrameCanGoBack reads it
	 * once it wakes.
	 */
	@Override
	/**
	 * activity检查指定的页面能否回退
	 */
	public void onGetWebViewCanGoBack(boolean bCanGoBack, Object lock) {
		mBcanWebViewGoBack = bCanGoBack;
		synchronized(lock){
			Log.i("", "debug 20150618: try notify"+lock);
			lock.notify();
			Log.i("", "debug 20150618: try notify ok"+lock);
		}
	}

	@Override
	public void onGetHisUrl(String strUrl, Object lock) {
		mGetHisUrl = strUrl;
		synchronized(lock){
			lock.notify();
		}
	}
}

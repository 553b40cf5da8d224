/*
 * Pull-to-refresh listener base for WebViews that only stores a sid through setmSid, for
 * subclasses to read back with getmSid.
 */
package com.dorvotra.powerapp.service;

import android.webkit.WebView;

import com.lee.pullrefresh.ui.PullToRefreshBase;

/**
 * 从下拉刷新派生的监听类，在本类中进行暴露注入sid的接口，传递给具体的实现类
 */
abstract public class PowerOnRefreshListener implements PullToRefreshBase.OnRefreshListener<WebView> {
	private int mSid;
	
	public int getmSid() {
		return mSid;
	}

	public void setmSid(int sid) {
		mSid = sid;
	}
}

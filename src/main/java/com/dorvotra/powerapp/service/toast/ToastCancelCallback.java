package com.dorvotra.powerapp.service.toast;

/**
 * Toast页面关闭监听器.
 */
public interface ToastCancelCallback {
	/**
	 * 当toast关闭时调用此方法.
	 */
	public void onCloseToast();
}

/*
 * A layout view that inflates the webview_reload layout into itself, looking up the resource id by
 * name at run time.
 */
package com.dorvotra.powerapp.service.toast;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.dorvotra.powerapp.PowerApplication;

/**
 * Toast中显示的Web视图.
 */
public class WebReloadView extends RelativeLayout {
	public WebReloadView(Context context) {
		super(context);

		LayoutInflater layoutInflater = LayoutInflater.from(context);
		layoutInflater.inflate(PowerApplication.getInstance().getRserviceInstance().getRID("R.layout.webview_reload"), this);
	}
}

/*
 * A progress dialog that swaps in a layout, caption view and image view looked up by resource name
 * through the application's id service, then plays a frame animation behind a caption. onCreate
 * runs initView, then initData, then wires an image button so a click closes the toast with the
 * stored id through the "pexWindow" window service and then tells the optional cancel callback.
 */
package com.dorvotra.powerapp.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.service.PowerWindow;
import com.dorvotra.powerapp.service.toast.ToastCancelCallback;

/**
 * 自定义的进度条对话框
 *
 */
public class MyProgressDialog extends ProgressDialog implements View.OnClickListener{

	/**
	 * May be null; onClick checks before notifying it.
	 */
	private ToastCancelCallback mToastCancelCallback;
	private TextView mLoadingTv;
	private ImageView mImageView;
	private String mLoadingTip;
	/**
	 * Drawable resource set as the image background; initData casts the result to
	 * AnimationDrawable, so it must be a frame animation.
	 */
	private int mResid;
	private AnimationDrawable mAnimation;
	public WindowActivity mActivity;
	/**
	 * Id handed to closeToast when the close button is clicked.
	 */
	private int mSid;
	
	public MyProgressDialog(Context context, String content, int id, int sid, ToastCancelCallback toastCancelback) {
		super(context);
		mLoadingTip = content;
		mResid = id;
		mSid = sid;
		mToastCancelCallback = toastCancelback;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// initView must come first, because initData dereferences the text and image views it
		// finds.
		initView();
		initData();
		Integer viewId = PowerApplication.getInstance().getRserviceInstance().getRID("R.id.imageButton1");
		// getRID yields null when the name does not resolve; the button then gets no listener.
		if (viewId != null){
			ImageButton imageButton = (ImageButton)findViewById(viewId);
			imageButton.setOnClickListener(this);
		}
		
	}

    private void initData() {
        mImageView.setBackgroundResource(mResid);

        mAnimation = (AnimationDrawable) mImageView.getBackground();

        // Starting is posted to the view's queue so it runs once the view is attached, not inside
        // onCreate.
        mImageView.post(new Runnable() {
            @Override
            public void run() {
                mAnimation.start();
            }
        });

        mLoadingTv.setText(mLoadingTip);
    }
    
    /**
     * Only valid after onCreate, since mLoadingTv is assigned in initView.
     */
    public void setContent(String content){
    	mLoadingTv.setText(content);
    } 
    
    private void initView() {
    	
        setContentView(PowerApplication.getInstance().getRserviceInstance().getRID("R.layout.progress_dialog")); 

        mLoadingTv = (TextView) findViewById(PowerApplication.getInstance().getRserviceInstance().getRID("R.id.loadingTv"));
        mImageView = (ImageView) findViewById(PowerApplication.getInstance().getRserviceInstance().getRID("R.id.loadingIv"));
    }
	
    
	@Override
	public void onClick(View view) {
		Integer viewId = PowerApplication.getInstance().getRserviceInstance().getRID("R.id.imageButton1");
		// If the id does not resolve, viewId is null and unboxing it throws.
		if (view.getId() == viewId){
			PowerWindow wm = (PowerWindow) PowerApplication.getInstance().getServiceManagerInstance().getService("pexWindow");
				
			// Closes the toast first, then notifies the callback.
			wm.closeToast(mSid);
			if (mToastCancelCallback != null)
				mToastCancelCallback.onCloseToast();
		}
	}
}

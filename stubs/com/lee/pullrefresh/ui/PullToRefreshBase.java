/* Stand-in for the pull-to-refresh library (outside code no registry serves): a container that
   holds one refreshable view and reports a long vertical drag that starts at its top (pull down)
   or bottom (pull up) to an OnRefreshListener, once until the matching complete call. */
package com.lee.pullrefresh.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

    public interface OnRefreshListener<V extends View> {

        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final float PULL_THRESHOLD_DP = 60f;

    private final T mRefreshableView;
    private final float mThreshold;
    private OnRefreshListener<T> mListener;
    private boolean mPullRefreshEnabled;
    private boolean mPullLoadEnabled;
    private boolean mPullDownRefreshing;
    private boolean mPullUpRefreshing;

    private float mDownY;
    private boolean mDownAtTop;
    private boolean mDownAtBottom;

    public PullToRefreshBase(Context context) {
        super(context);
        mThreshold = PULL_THRESHOLD_DP * context.getResources().getDisplayMetrics().density;
        mRefreshableView = createRefreshableView(context);
        addView(mRefreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context);

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setPullRefreshEnabled(boolean enabled) {
        mPullRefreshEnabled = enabled;
    }

    public void setPullLoadEnabled(boolean enabled) {
        mPullLoadEnabled = enabled;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mListener = listener;
    }

    public void onPullDownRefreshComplete() {
        mPullDownRefreshing = false;
    }

    public void onPullUpRefreshComplete() {
        mPullUpRefreshing = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDownAtTop = !mRefreshableView.canScrollVertically(-1);
                mDownAtBottom = !mRefreshableView.canScrollVertically(1);
                // Keep receiving this gesture even if the child ignores the down event.
                return true;
            case MotionEvent.ACTION_MOVE:
                checkPull(ev.getY() - mDownY);
                break;
            case MotionEvent.ACTION_UP:
                checkPull(ev.getY() - mDownY);
                mDownAtTop = false;
                mDownAtBottom = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mDownAtTop = false;
                mDownAtBottom = false;
                break;
            default:
                break;
        }
        return handled;
    }

    private void checkPull(float dy) {
        if (mListener == null) {
            return;
        }
        if (dy >= mThreshold && mDownAtTop && mPullRefreshEnabled && !mPullDownRefreshing) {
            mPullDownRefreshing = true;
            mListener.onPullDownToRefresh(this);
        } else if (-dy >= mThreshold && mDownAtBottom && mPullLoadEnabled && !mPullUpRefreshing) {
            mPullUpRefreshing = true;
            mListener.onPullUpToRefresh(this);
        }
    }
}

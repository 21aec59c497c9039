/*
 * A vertical LinearLayout that stacks a text header above a view supplied by the subclass.
 * onInterceptTouchEvent watches touches passing to the child and takes over the gesture once a
 * downward drag beyond the touch slop starts while the child is at its top and no refresh is
 * running. onTouchEvent then updates the header text by drag distance, and on a release past the
 * threshold sets mRefreshing and calls the listener. The refresh stays active until the owner
 * calls onPullDownRefreshComplete; no code here calls onPullUpToRefresh.
 */
package com.obraren.pullrefreshlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 下拉刷新控件：可刷新的视图上方有一个显示最后更新时间的头部，
 * 视图在顶部时向下拉过阈值后松开即触发刷新
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    /**
     * Distance in dp that a pull must pass to trigger a refresh. It is converted to pixels in the
     * constructor; for example, density 2.0 gives 120 px.
     */
    private static final float PULL_THRESHOLD_DP = 60;

    public interface OnRefreshListener<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    protected T mRefreshableView;
    private TextView mHeaderView;
    private OnRefreshListener<T> mRefreshListener;
    /**
     * Empty until setLastUpdatedLabel is called, so the header's last-updated line can be blank.
     */
    private CharSequence mLastUpdatedLabel = "";
    /**
     * Y position of the gesture's ACTION_DOWN. Every pull distance is measured from it.
     */
    private float mStartY;
    /**
     * True once this view has taken the current gesture away from the child.
     */
    private boolean mPulling;
    /**
     * Set when a refresh starts and cleared only by onPullDownRefreshComplete. It blocks a second
     * refresh and keeps the header showing.
     */
    private boolean mRefreshing;
    private final int mTouchSlop;
    private final float mThreshold;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mThreshold = PULL_THRESHOLD_DP * context.getResources().getDisplayMetrics().density;
        mHeaderView = new TextView(context);
        mHeaderView.setGravity(android.view.Gravity.CENTER);
        mHeaderView.setPadding(0, 16, 0, 16);
        mHeaderView.setVisibility(GONE);
        addView(mHeaderView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Called from this constructor, so a subclass override runs before the subclass's own
        // fields are initialised and must not rely on them.
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    //可刷新的视图是否已经滚动到顶部
    protected abstract boolean isReadyForPullDown();

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mRefreshListener = listener;
    }

    public void setLastUpdatedLabel(CharSequence label) {
        mLastUpdatedLabel = label;
    }

    public void onPullDownRefreshComplete() {
        mRefreshing = false;
        mHeaderView.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every new gesture resets the start point and gives the child the first chance at the
        // touch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mStartY = ev.getY();
            mPulling = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && !mRefreshing && isReadyForPullDown()
                && ev.getY() - mStartY > mTouchSlop) {
            mPulling = true;
        }
        // Once this returns true, the rest of the gesture goes to onTouchEvent here instead of to
        // the child.
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Computed before the switch. For ACTION_DOWN the start point is reset instead of using
        // this value.
        float distance = ev.getY() - mStartY;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mRefreshing && isReadyForPullDown() && distance > 0) {
                    // For example, with a threshold of 120 px, a 100 px drag shows "下拉刷新" and a
                    // 150 px drag shows "松开刷新".
                    showHeader(distance > mThreshold ? "松开刷新" : "下拉刷新");
                }
                return true;
            case MotionEvent.ACTION_UP:
                mPulling = false;
                // A release short of the threshold, or with no listener set, only hides the
                // header.
                if (!mRefreshing && isReadyForPullDown() && distance > mThreshold && mRefreshListener != null) {
                    mRefreshing = true;
                    showHeader("正在刷新...");
                    mRefreshListener.onPullDownToRefresh(this);
                } else if (!mRefreshing) {
                    mHeaderView.setVisibility(GONE);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mPulling = false;
                if (!mRefreshing) {
                    mHeaderView.setVisibility(GONE);
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private void showHeader(String state) {
        // The header shows two lines: the state text, then the last-updated label.
        mHeaderView.setText(state + "\n最后更新：" + mLastUpdatedLabel);
        mHeaderView.setVisibility(VISIBLE);
    }
}

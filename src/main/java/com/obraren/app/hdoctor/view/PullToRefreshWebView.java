/*
 * Pull-to-refresh container whose refreshable child is a BaseWebView. A pull counts only while the
 * page is scrolled to its very top.
 */
package com.obraren.app.hdoctor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.obraren.pullrefreshlib.PullToRefreshBase;

public class PullToRefreshWebView extends PullToRefreshBase<WebView> {

    public PullToRefreshWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected WebView createRefreshableView(Context context, AttributeSet attrs) {
        // The layout attributes apply to the container, not to the web view created here.
        return new BaseWebView(context);
    }

    @Override
    protected boolean isReadyForPullDown() {
        return mRefreshableView.getScrollY() == 0;
    }
}

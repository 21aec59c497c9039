/*
 * WebView subclass whose constructors only pass through. The settings the portal pages need are
 * applied only when initSettings is called, so code that creates one must call it explicitly.
 */
package com.obraren.app.hdoctor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class BaseWebView extends WebView {

    public BaseWebView(Context context) {
        super(context);
    }

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 门户页面需要的设置：JavaScript、DOM存储、缓存和文件上传
     */
    public void initSettings(Context context) {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        // LOAD_DEFAULT lets normal HTTP cache headers decide when cached content is used.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Together with the next line, pages are laid out at their viewport width and zoomed out
        // to fit the screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDefaultTextEncodingName("utf-8");
    }
}

/*
 * Checks how the WebViewClient in HomeActivity and SubActivity routes each URL. It calls
 * shouldOverrideUrlLoading directly, as a clicked link would, and reads the started intents or
 * loaded URLs from Robolectric shadows. The static helpers idle, web, go and sub, together with
 * the portal address B, are imported by the other test classes in this package.
 */
package com.obraren.app.hdoctor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obraren.app.hdoctor.activity.*;
import com.obraren.app.hdoctor.utils.SpUtil;
import com.obraren.app.hdoctor.view.PullToRefreshWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LinkRoutingTest {
    /**
     * No server answers at B; tests inspect intents and loaded URLs, never page content.
     */
    static final String B = "http://portal.example";

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // 第tab个页面（按加入顺序）的WebView
    static WebView web(Activity a, int tab) {
        ViewGroup content = (ViewGroup) a.findViewById(R.id.content);
        // Returns the WebView inside the pull-to-refresh wrapper, which is the view whose shadow
        // holds the clients.
        return ((PullToRefreshWebView) content.getChildAt(tab).findViewById(R.id.pull_webview)).getRefreshableView();
    }

    static void go(WebView w, String url) {
        // Idling afterwards runs posted work, such as a started activity or a page load, before
        // the test reads the shadows.
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
        idle();
    }

    static SubActivity sub(String url) {
        return Robolectric.buildActivity(SubActivity.class, new Intent().putExtra("startUrl", url)).setup().get();
    }

    @Test
    public void homeTabLinksReachTheirTargets() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The openid stored here is appended as &openid=o1 to portal login links, as the later
        // assertion shows.
        SpUtil.putString(home, "OPEN_ID_EXT", "o1");
        ShadowActivity s = shadowOf(home);
        WebView w = web(home, 0);
        // A tel: link leaves the app through an ACTION_VIEW intent that carries the same URI.
        go(w, "tel:10086");
        Intent i = s.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("tel:10086", i.getDataString());
        go(w, B + "/QRCODE/APP");
        assertEquals(ScannerActivity.class.getName(), s.getNextStartedActivity().getComponent().getClassName());
        go(w, B + "/weixin/api/querySignInfo?obj_id=1");
        i = s.getNextStartedActivity();
        assertEquals(ImageGridActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(B + "/weixin/api/querySignInfo?obj_id=1", i.getStringExtra("querySignInfo"));
        go(w, B + "/weixin/weixinlogin?state=1");
        // Login and detail pages open SubActivity for a result, while the scanner and image grid
        // use plain starts.
        i = s.getNextStartedActivityForResult().intent;
        assertEquals(SubActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(B + "/weixin/weixinlogin?state=1&openid=o1", i.getStringExtra("startUrl"));
        go(w, B + "/weixin/doctor/detail");
        assertEquals(B + "/weixin/doctor/detail", s.getNextStartedActivityForResult().intent.getStringExtra("startUrl"));
        // 第三方页面用浏览器打开，不带openid
        go(w, "http://other.example/weixin/weixinlogin?state=1");
        i = s.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://other.example/weixin/weixinlogin?state=1", i.getDataString());
        go(w, B + "/weixin/mydesk/index");
        // A mydesk URL stays in HomeActivity: it loads in the second tab's WebView and makes that
        // tab visible.
        assertEquals(B + "/weixin/mydesk/index", shadowOf(web(home, 1)).getLastLoadedUrl());
        assertTrue(web(home, 1).isShown());
    }

    @Test
    public void subWindowLinksStayOrLogIn() {
        // logout is a static flag that outlives a test, so it is reset first.
        BaseActivity.logout = false;
        SubActivity sub = sub(B + "/weixin/doctor/detail");
        WebView w = web(sub, 0);
        go(w, B + "/weixin/wxLogout");
        assertTrue(BaseActivity.logout);
        go(w, B + "/weixin/doctor/list");
        assertEquals(B + "/weixin/doctor/list", shadowOf(w).getLastLoadedUrl());
        go(w, "http://other.example/page");
        // A foreign URL is not loaded in the sub window, so the last loaded URL is unchanged and a
        // view intent is started instead.
        assertEquals(B + "/weixin/doctor/list", shadowOf(w).getLastLoadedUrl());
        assertEquals("http://other.example/page", shadowOf(sub).getNextStartedActivity().getDataString());
        go(w, B + "/weixin/homedoctor/index");
        // The home page URL ends the sub window with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(sub).getResultCode());
        assertTrue(sub.isFinishing());
    }
}

/*
 * Robolectric tests of HomeActivity, the tabbed portal screen. Each test builds the activity, runs
 * pending main-looper work, and mostly inspects the web view of the tab page added last, feeding
 * it page progress, load errors, touches and key presses through shadows. The checks cover the
 * URLs and headers loaded, tab colours, loading indicators, error and recovery layouts, the stored
 * server address, pull-to-refresh, exiting on back, and the location permission request. The
 * static helpers are shared with other tests in this package.
 */
package com.obraren.app.hdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obraren.app.hdoctor.activity.HomeActivity;
import com.obraren.app.hdoctor.utils.SpUtil;
import com.obraren.app.hdoctor.view.PullToRefreshWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Base address on which the expected page URLs are built.
     */
    private static final String BASE = "http://portal.example";

    public static HomeActivity start() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Idling runs work posted during creation before any assertion looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** The pull view of the tab page that was added last. */
    public static PullToRefreshWebView lastPage(HomeActivity home) {
        ViewGroup content = (ViewGroup) home.findViewById(R.id.content);
        // Pages are added to R.id.content, so the page's pull view is looked up inside the last
        // child.
        return (PullToRefreshWebView) content.getChildAt(content.getChildCount() - 1).findViewById(R.id.pull_webview);
    }

    public static WebView lastWebView(HomeActivity home) {
        return lastPage(home).getRefreshableView();
    }

    public static void tap(HomeActivity home, int id) {
        home.findViewById(id).performClick();
        // The click handlers may post work, so the looper is drained before the caller checks
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsTheDoctorAppOnItsHomePage() {
        HomeActivity home = start();
        // The application id is expected to be the doctor variant.
        assertEquals("com.obraren.app.hdoctor.doctor", HDoctorApplication.appId);
        assertTrue(ImageLoader.getInstance().isInited());
        WebView web = lastWebView(home);
        assertEquals(BASE + "/weixin/app/index-doctor", shadowOf(web).getLastLoadedUrl());
        assertEquals("com.obraren.app.hdoctor.doctor", shadowOf(web).getLastAdditionalHttpHeaders().get("WTX_APP_ID"));
        assertEquals("Android", shadowOf(web).getLastAdditionalHttpHeaders().get("WTX_APP_OS_TYPE"));
        // With no user stored, the user id header is sent as an empty string.
        assertEquals("", shadowOf(web).getLastAdditionalHttpHeaders().get("WTX_USER_ID"));
    }

    @Test
    public void tappedTabTurnsBlueAndLoadsItsPageAndASecondTapReloads() {
        HomeActivity home = start();
        int[] tabs = {R.id.health_education_layout, R.id.personal_center_layout, R.id.studio_layout};
        int[] texts = {R.id.health_education_text, R.id.personal_center_text, R.id.studio_text};
        String[] pages = {"/weixin/healthyeducation/index", "/weixin/homedoctor/index", "/weixin/mydesk/index"};
        // For each tab: its page URL is loaded, its label turns blue, and the home label turns
        // grey.
        for (int i = 0; i < tabs.length; i++) {
            tap(home, tabs[i]);
            assertEquals(BASE + pages[i], shadowOf(lastWebView(home)).getLastLoadedUrl());
            assertEquals(Color.parseColor("#1165d4"), ((TextView) home.findViewById(texts[i])).getCurrentTextColor());
            assertEquals(Color.parseColor("#82858b"), ((TextView) home.findViewById(R.id.home_text)).getCurrentTextColor());
        }
        WebView studio = lastWebView(home);
        // After navigating elsewhere, a second tap on the selected tab must load its index page
        // again.
        studio.loadUrl(BASE + "/weixin/mydesk/other");
        tap(home, R.id.studio_layout);
        assertEquals(BASE + "/weixin/mydesk/index", shadowOf(studio).getLastLoadedUrl());
    }

    @Test
    public void progressBarAndLoadingAnimationFollowThePage() {
        HomeActivity home = start();
        WebView web = lastWebView(home);
        ProgressBar bar = (ProgressBar) home.findViewById(R.id.page_load_progressbar);
        // Progress below 100 shows the bar and the loading animation; 100 hides both.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_animation).getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.layout_animation).getVisibility());
    }

    static void failPage(WebView web, final String url, final int code) {
        // A dynamic proxy stands in for the request. getUrl returns the given address, and every
        // other call answers Boolean.TRUE, so boolean queries such as isForMainFrame report true.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getUrl") ? Uri.parse(url) : Boolean.TRUE);
        shadowOf(web).getWebViewClient().onReceivedError(web, request, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return "error";
            }
        });
    }

    @Test
    public void errorPageShowsReloadLayoutUntilReloadOrNetworkReturn() {
        HomeActivity home = start();
        WebView web = lastWebView(home);
        View content = home.findViewById(R.id.content);
        View error = home.findViewById(R.id.layout_network_not_available);
        String page = BASE + "/weixin/app/index-doctor";

        // An error for a sub-resource rather than the page itself leaves the content visible.
        failPage(web, BASE + "/some.css", -2);
        assertEquals(View.VISIBLE, content.getVisibility());

        // -2 is WebViewClient.ERROR_HOST_LOOKUP. For the page URL it hides the content, shows the
        // error layout, and toasts the network message.
        failPage(web, page, -2);
        assertEquals(View.INVISIBLE, content.getVisibility());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(home.getString(R.string.network_not_available), ShadowToast.getTextOfLatestToast());
        // A different URL is loaded first, so the next check proves the reload button loaded the
        // failed page again.
        web.loadUrl("about:blank");
        home.findViewById(R.id.btn_reload).performClick();
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(View.INVISIBLE, error.getVisibility());

        ShadowToast.reset();
        // -6 is WebViewClient.ERROR_CONNECT, which shows no toast.
        failPage(web, page, -6);
        assertNull(ShadowToast.getTextOfLatestToast());
        web.loadUrl("about:blank");
        // A connectivity broadcast alone must reload the failed page and hide the error layout.
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, error.getVisibility());
    }

    @Test
    public void twoLongPressesOnHomeOpenTheServerAddressDialogWhoseAddressIsTheNextBase() {
        HomeActivity home = start();
        // The first long press shows nothing; the second opens the address dialog.
        home.findViewById(R.id.home_layout).performLongClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        home.findViewById(R.id.home_layout).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = (EditText) shadowOf(dialog).getView();
        // The prefilled address differs from BASE; per the test name it is the next base in turn.
        assertEquals("https://app-server.example", edit.getText().toString());
        edit.setText("http://localhost:8099/");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The trailing slash is dropped before the address is saved under "testUrl".
        assertEquals("http://localhost:8099", SpUtil.getString(home, "testUrl", ""));

        // A fresh activity reads the saved address, so its start page uses it.
        assertEquals("http://localhost:8099/weixin/app/index-doctor", shadowOf(lastWebView(start())).getLastLoadedUrl());
    }

    static MotionEvent touch(int action, float y) {
        // A single-pointer event at x 50 and the given y, with no meta keys.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 50, y, 0);
    }

    @Test
    public void pullingThePageDownReloadsIt() {
        HomeActivity home = start();
        PullToRefreshWebView pull = lastPage(home);
        // A 20 px drag stays short of the pull threshold, so no reload happens.
        pull.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
        pull.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 20));
        pull.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 30));
        assertEquals(0, shadowOf(pull.getRefreshableView()).getReloadInvocations());

        pull.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
        // Moving 190 px from the start goes past both the slop and the threshold, so the header
        // shows.
        pull.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200));
        TextView header = (TextView) pull.getChildAt(0);
        assertEquals(View.VISIBLE, header.getVisibility());
        // The last-updated label must include the current month, day and hour.
        assertTrue(header.getText().toString().contains(new java.text.SimpleDateFormat("MM-dd HH:").format(new java.util.Date())));
        pull.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 300));
        // Releasing past the threshold reloads once, and the header is hidden again after the
        // refresh.
        assertEquals(1, shadowOf(pull.getRefreshableView()).getReloadInvocations());
        assertEquals(View.GONE, header.getVisibility());
    }

    @Test
    public void backAsksForASecondPressWhichEndsTheApp() {
        HomeActivity home = start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        home.dispatchKeyEvent(back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // After 2 seconds the first press no longer counts, so the next press only asks again; the
        // press right after that ends the process.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        home.dispatchKeyEvent(back);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        home.dispatchKeyEvent(back);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void asksForTheLocationPermissionOnlyWhenItIsMissing() {
        HomeActivity home = start();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // Once the permission is granted, a fresh activity requests nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }
}

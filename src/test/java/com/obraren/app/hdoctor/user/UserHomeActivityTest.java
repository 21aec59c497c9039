package com.obraren.app.hdoctor.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.obraren.app.hdoctor.HDoctorApplication;
import com.obraren.app.hdoctor.R;
import com.obraren.app.hdoctor.activity.HomeActivity;
import com.obraren.app.hdoctor.view.PullToRefreshWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserHomeActivityTest {
    @Test
    public void startsUserHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = ((PullToRefreshWebView) home.findViewById(R.id.pull_webview)).getRefreshableView();
        assertEquals("com.obraren.app.hdoctor.user", HDoctorApplication.appId);
        assertEquals("http://portal.example/weixin/app/index-user", shadowOf(web).getLastLoadedUrl());
    }
}

package com.obraren.app.hdoctor.user;

import static com.obraren.app.hdoctor.HomeActivityTest.lastWebView;
import static com.obraren.app.hdoctor.HomeActivityTest.start;
import static com.obraren.app.hdoctor.HomeActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.widget.TextView;

import com.obraren.app.hdoctor.HDoctorApplication;
import com.obraren.app.hdoctor.R;
import com.obraren.app.hdoctor.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs as the user app (see the user-test execution in pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class UserHomeActivityTest {
    private static final String BASE = "http://portal.example";

    @Test
    public void userAppShowsItsFiveTabsEachLoadingItsPage() {
        HomeActivity home = start();
        assertEquals("com.obraren.app.hdoctor.user", HDoctorApplication.appId);
        assertEquals(BASE + "/weixin/app/index-user", shadowOf(lastWebView(home)).getLastLoadedUrl());
        assertEquals("com.obraren.app.hdoctor.user",
                shadowOf(lastWebView(home)).getLastAdditionalHttpHeaders().get("WTX_APP_ID"));
        int[] tabs = {R.id.search_doctor_layout, R.id.search_hospital_layout, R.id.health_education_layout,
                R.id.personal_center_layout};
        int[] texts = {R.id.search_doctor_text, R.id.search_hospital_text, R.id.health_education_text,
                R.id.personal_center_text};
        String[] pages = {"/weixin/homedoctor/doctor-list", "/weixin/hospital/list", "/weixin/healthyeducation/index",
                "/weixin/healthcenter/index"};
        for (int i = 0; i < tabs.length; i++) {
            tap(home, tabs[i]);
            assertEquals(BASE + pages[i], shadowOf(lastWebView(home)).getLastLoadedUrl());
            assertEquals(Color.parseColor("#1165d4"), ((TextView) home.findViewById(texts[i])).getCurrentTextColor());
            assertEquals(Color.parseColor("#82858b"), ((TextView) home.findViewById(R.id.home_text)).getCurrentTextColor());
        }
    }
}

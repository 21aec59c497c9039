/*
 * Exercises the JavaScript bridge that app WebViews register under the name HDOCTOR. It covers
 * login and logout and their effect on the home page's load and user header, and weixinPay round
 * trips that end in WXPayEntryActivity.onResp. The success test installs a package named
 * com.tencent.mm carrying the signature constant read from the SDK class, so the SDK's own checks
 * pass unchanged. Without that package, a reported payment must not reach the page.
 */
package com.obraren.app.hdoctor;

import static com.obraren.app.hdoctor.LinkRoutingTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.*;
import android.os.Bundle;
import android.webkit.WebView;

import com.obraren.app.hdoctor.activity.*;
import com.obraren.app.hdoctor.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    /**
     * Prepay order in the single-quoted form the page passes; the prepayid pp1 is checked later in
     * the intent sent to WeChat.
     */
    static final String ORDER = "{appid:'wx1',partnerid:'p1',prepayid:'pp1',noncestr:'n1',timestamp:'1',sign:'s1'}";

    static JsToAndroid js(WebView w) {
        return (JsToAndroid) shadowOf(w).getJavascriptInterface("HDOCTOR");
    }

    @Test
    public void loginFromSubWindowReloadsHomeAndLogoutBlanksIt() {
        BaseActivity.logout = false;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Opening the personal center adds tab 1, which becomes pc.
        home.findViewById(R.id.personal_center_layout).performClick();
        idle();
        WebView pc = web(home, 1);
        go(pc, B + "/weixin/login?returnUrl=%2Fweixin%2Fhomedoctor%2Findex");
        IntentForResult r = shadowOf(home).getNextStartedActivityForResult();
        // Robolectric does not run started activities, so the SubActivity is built by hand from
        // the captured intent.
        SubActivity sub = Robolectric.buildActivity(SubActivity.class, r.intent).setup().get();
        js(web(sub, 0)).login("abc");
        assertEquals(Activity.RESULT_OK, shadowOf(sub).getResultCode());
        assertTrue(sub.isFinishing());
        // The OK result makes home reload the decoded returnUrl (%2F becomes /) with the
        // WTX_USER_ID header set to abc.
        shadowOf(home).receiveResult(r.intent, Activity.RESULT_OK, null);
        assertEquals(B + "/weixin/homedoctor/index", shadowOf(pc).getLastLoadedUrl());
        assertEquals("abc", shadowOf(pc).getLastAdditionalHttpHeaders().get("WTX_USER_ID"));

        js(pc).logout();
        go(pc, B + "/weixin/doctor/detail");
        r = shadowOf(home).getNextStartedActivityForResult();
        // After logout, a cancelled login window leaves pc blanked with empty data, and tab 0 gets
        // an empty user header.
        shadowOf(home).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("", shadowOf(pc).getLastLoadDataWithBaseURL().data);
        assertEquals("", shadowOf(web(home, 0)).getLastAdditionalHttpHeaders().get("WTX_USER_ID"));
    }

    // 微信按errCode 0回复支付结果
    static void paid() {
        PayResp resp = new PayResp();
        // Creating the entry activity is enough to call onResp; the rest of its lifecycle is not
        // needed.
        Robolectric.buildActivity(WXPayEntryActivity.class).create().get().onResp(resp);
        idle();
    }

    @Test
    public void payWithoutWeChatNeverCallsThePage() {
        WebView w = web(sub(B + "/pay"), 0);
        js(w).weixinPay(ORDER, "onPaid");
        idle();
        paid();
        // Without a WeChat package the page is never called back, so /pay stays the last loaded
        // URL.
        assertEquals(B + "/pay", shadowOf(w).getLastLoadedUrl());
    }

    @Test
    public void paySuccessCallsThePage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // 装上带微信签名证书（SDK里的公开证书）的com.tencent.mm，SDK的签名检查照常进行
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.signatures = new Signature[]{new Signature((String) ReflectionHelpers.getStaticField(
                Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
        wx.applicationInfo = new ApplicationInfo();
        wx.applicationInfo.metaData = new Bundle();
        wx.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "wx.PayUI");
        shadowOf(app.getPackageManager()).installPackage(wx);

        Intent entry = new Intent().setClassName(app, app.getPackageName() + ".wxapi.WXPayEntryActivity");
        // The entry name under the app package must resolve to an alias whose target is
        // WXPayEntryActivity, so the result has a place to land.
        assertEquals(WXPayEntryActivity.class.getName(),
                app.getPackageManager().resolveActivity(entry, 0).activityInfo.targetActivity);

        SubActivity sub = sub(B + "/pay");
        WebView w = web(sub, 0);
        js(w).weixinPay(ORDER, "onPaid");
        idle();
        // The order's prepayid travels in the intent started for WeChat, and the page is not
        // called yet.
        assertEquals("pp1", shadowOf(sub).getNextStartedActivity().getStringExtra("_wxapi_payreq_prepayid"));
        assertEquals(B + "/pay", shadowOf(w).getLastLoadedUrl());
        paid();
        // After success the callback name passed to weixinPay is run as javascript:onPaid().
        assertEquals("javascript:onPaid()", shadowOf(w).getLastLoadedUrl());
    }
}

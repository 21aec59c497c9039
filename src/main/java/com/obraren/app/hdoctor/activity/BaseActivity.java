/*
 * Base activity whose login and payment hooks do nothing unless a subclass overrides them;
 * JsToAndroid calls both.
 */
package com.obraren.app.hdoctor.activity;

import android.app.Activity;

public class BaseActivity extends Activity {
    public static boolean logout;

    public void login(String mUserOpenId) {
    }

    public void weixinPay(String appid, String partnerid, String prepayid, String noncestr, String timestamp, String sign,String method) {
    }
}

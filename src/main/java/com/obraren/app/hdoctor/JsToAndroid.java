/*
 * Exposes methods that page JavaScript can call through the @JavascriptInterface annotation and
 * forwards them to the owning BaseActivity. Login and logout store or clear the open id in shared
 * preferences. The payment call parses a JSON string and passes its fields to the activity.
 */
package com.obraren.app.hdoctor;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.obraren.app.hdoctor.activity.BaseActivity;
import com.obraren.app.hdoctor.utils.ConstantValue;
import com.obraren.app.hdoctor.utils.SpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class JsToAndroid {
    private BaseActivity mContext;
    /**
     * Bound to the looper of the thread that builds this object; JavaScript-interface calls arrive
     * on a WebView background thread, so weixinPay posts its work here.
     */
    private Handler handler = new Handler();

    public JsToAndroid(BaseActivity context) {
        mContext = context;
    }

    @JavascriptInterface
    public void login(String openId) {
        SpUtil.putString(mContext, ConstantValue.OPEN_ID_EXT, openId);
        mContext.login(openId);
    }

    @JavascriptInterface
    public void logout() {
        SpUtil.putString(mContext, ConstantValue.OPEN_ID_EXT, "");
        // Only sets a static flag for activities to check later; no activity method is called.
        BaseActivity.logout = true;
    }

    @JavascriptInterface
    public void weixinPay(final String json, final String method) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // All six keys are required; if any is missing, getString throws, the error is
                    // only printed and no payment is started.
                    JSONObject jo = new JSONObject(json);
                    String appid = jo.getString("appid");
                    String partnerid = jo.getString("partnerid");
                    String prepayid = jo.getString("prepayid");
                    String noncestr = jo.getString("noncestr");
                    String timestamp = jo.getString("timestamp");
                    String sign = jo.getString("sign");
                    mContext.weixinPay(appid, partnerid, prepayid, noncestr, timestamp, sign,method);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

/*
 * Screen that WeChat opens to deliver a result. handleIntent gives the Intent to a WeChat API
 * object created with the app id JPay recorded, which calls back onReq or onResp. A pay response
 * is passed to JPay, and then the screen finishes. onNewIntent covers a result delivered while the
 * activity already exists.
 */
package com.obraren.app.hdoctor.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obraren.app.hdoctor.jpay.JPay;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付结果的回调页面，两个应用通过清单里的activity-alias共用它，结果交给JPay
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent calls return the newest Intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // When the SDK does not handle the Intent, the screen closes without reporting any result.
        if (!WXAPIFactory.createWXAPI(this, JPay.getAppId()).handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only pay responses are forwarded; other response types just close the screen.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            JPay.onWxPayResult(resp.errCode, resp.errStr);
        }
        finish();
    }
}

/*
 * Starts a WeChat Pay payment from order fields supplied by the caller. It checks that WeChat is
 * installed, builds a PayReq from the fields, records the app id and listener in JPay, and sends
 * the request. The result arrives later through WXPayEntryActivity into JPay.onWxPayResult, which
 * notifies the listener once.
 */
package com.obraren.app.hdoctor.jpay;

import android.app.Activity;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 把网页下的订单交给微信客户端支付，结果由JPay通知监听者
 */
public class IPayLogic {
    /**
     * Local negative codes reported to the listener, kept apart from WeChat's own 0 (success) and
     * -2 (cancel).
     */
    private static final int ERROR_WX_NOT_INSTALLED = -100;
    private static final int ERROR_SEND_REQ = -101;

    private final Activity mContext;

    private IPayLogic(Activity context) {
        mContext = context;
    }

    public static IPayLogic getInstance(Activity context) {
        return new IPayLogic(context);
    }

    public void startWXPay(String appid, String partnerid, String prepayid, String noncestr,
                           String timestamp, String sign, JPay.JPayListener listener) {
        // A new instance is created per call, so each call sees no earlier state from this class.
        IWXAPI api = WXAPIFactory.createWXAPI(mContext, appid);
        if (!api.isWXAppInstalled()) {
            listener.onPayError(ERROR_WX_NOT_INSTALLED, "未安装微信");
            return;
        }
        api.registerApp(appid);
        PayReq req = new PayReq();
        req.appId = appid;
        req.partnerId = partnerid;
        req.prepayId = prepayid;
        req.nonceStr = noncestr;
        req.timeStamp = timestamp;
        req.packageValue = "Sign=WXPay";
        req.sign = sign;
        // Registered before sendReq, so both an immediate send failure and the later WeChat
        // response find the listener.
        JPay.setPayRequest(appid, listener);
        if (!api.sendReq(req)) {
            // Routed through JPay so the listener is cleared just as for a real result. -101 is
            // neither 0 nor -2, so it reaches onPayError.
            JPay.onWxPayResult(ERROR_SEND_REQ, "微信支付请求发送失败");
        }
    }
}

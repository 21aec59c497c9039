/*
 * Keeps static state between starting a payment and receiving its result: the app id and a single
 * listener. Only one payment is tracked at a time, since each setPayRequest replaces the previous
 * listener.
 */
package com.obraren.app.hdoctor.jpay;

/**
 * 微信支付结果的分发：IPayLogic发起支付时登记监听者，WXPayEntryActivity收到微信的PayResp后交给这里
 */
public class JPay {
    //微信返回的结果码：0成功，-2用户取消，其它为错误
    private static final int WX_PAY_SUCCESS = 0;
    private static final int WX_PAY_CANCEL = -2;

    private static JPayListener sListener;
    private static String sAppId;

    public interface JPayListener {
        void onPaySuccess();

        void onPayError(int error_code, String message);

        void onPayCancel();
    }

    static void setPayRequest(String appId, JPayListener listener) {
        sAppId = appId;
        sListener = listener;
    }

    /**
     * Read by WXPayEntryActivity to create its API object. It is null until a payment has been
     * started.
     */
    public static String getAppId() {
        return sAppId;
    }

    public static void onWxPayResult(int errCode, String errStr) {
        // The listener is taken and cleared before dispatch. Each request is therefore reported at
        // most once, and a later result with no new request is dropped.
        JPayListener listener = sListener;
        sListener = null;
        if (listener == null) {
            return;
        }
        // For example, errCode -1 reaches onPayError along with WeChat's errStr.
        if (errCode == WX_PAY_SUCCESS) {
            listener.onPaySuccess();
        } else if (errCode == WX_PAY_CANCEL) {
            listener.onPayCancel();
        } else {
            listener.onPayError(errCode, errStr);
        }
    }
}

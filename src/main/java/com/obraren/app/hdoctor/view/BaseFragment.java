/*
 * Hosts a pull-to-refresh WebView in a fragment whose tag decides which start page it loads and
 * whether it shows its own header bar. onAttach binds the host activity as the FragmentListener,
 * onCreateView inflates the layout and wires the header buttons, and the first onResume builds the
 * WebView, picks the base URL, loads the first page and installs the chrome and view clients.
 * Every load goes through loadUrl, which adds headers, records mCurUrl and stamps the refresh
 * time. The clients then route each link to the dialer, the scanner, the image grid, the system
 * browser, a sub window or the same WebView. They report progress, titles, errors and login events
 * back to the listener, sharing mPageFinished, isLoadErr and mCurUrl between callbacks.
 */
package com.obraren.app.hdoctor.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obraren.app.hdoctor.HDoctorApplication;
import com.obraren.app.hdoctor.JsToAndroid;
import com.obraren.app.hdoctor.R;
import com.obraren.app.hdoctor.activity.BaseActivity;
import com.obraren.app.hdoctor.activity.ImageGridActivity;
import com.obraren.app.hdoctor.activity.ScannerActivity;
import com.obraren.app.hdoctor.utils.ConstantValue;
import com.obraren.app.hdoctor.utils.SpUtil;
import com.obraren.app.hdoctor.utils.Util;
import com.obraren.pullrefreshlib.PullToRefreshBase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * setFragmentTag, and for sub windows setSubFirstUrl, must be called before the first onResume,
 * because the WebView setup and first page choice read them only then.
 */
public class BaseFragment extends Fragment {
    private static final String BASE_TAG = "BASE_FRAGMENT";
    /**
     * Set in onCreateView and returned by getFragmentRootView; null before the view is created.
     */
    private View fragmentRootView;  //Fragment根布局对象

    private PullToRefreshWebView mPullWebView = null;
    private String mSubFirstUrl;  //Fragment内部Activity中首次加载的页面url
    private BaseWebView mWebView = null;
    /**
     * Tested with contains() in onResume, isStartSubActivity and the URL router, but with equals()
     * in reload().
     */
    private String mFragmentTag = "UNKNOWN";  //用于标识类型的tag

    /**
     * True only after a root page finishes without a load error; every onPageStarted resets it to
     * false.
     */
    private boolean mPageFinished = false;  //标识页面是否加载完成
    /**
     * Only read in onPageStarted, to decide whether reaching the login page should close a sub
     * window.
     */
    private int mloginState = ConstantValue.LOGIN_STATE_UNKNOWN;
    /**
     * Last URL handed to loadUrl; the error callbacks compare against it so failures of
     * sub-resources are ignored and only the main request shows the error state.
     */
    private String mCurUrl = "";  //当前请求的url
    /**
     * Set by the error callbacks and cleared on each page start except about:blank, because the
     * error path loads a blank document with a null base URL, which WebView reports as
     * about:blank.
     */
    private boolean isLoadErr = false;

    /**
     * Pull-refresh label format; for example a refresh at 14:05 on 3 March shows as 03-03 14:05.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm"); //设置下拉刷新时间格式为: 月-日 --:--

    // ------------ 通用头标动作条 -----------------start
    private RelativeLayout actionBar;
    private TextView titleView, tv_close;
    private ImageButton backBtn;
    /**
     * Assigned from the host activity in onAttach; every header click and WebView event in this
     * class is reported through it.
     */
    private FragmentListener mListener = null;

    // ------------ 通用头标动作条 -----------------end

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(BASE_TAG + "  " + mFragmentTag, "onCreateView");

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View fragmentLayout = inflater.inflate(R.layout.fragment_content, container, false);
        fragmentRootView = fragmentLayout;
        mPullWebView = (PullToRefreshWebView) fragmentLayout.findViewById(R.id.pull_webview);

        actionBar = (RelativeLayout) fragmentLayout.findViewById(R.id.action_bar);
        titleView = (TextView) fragmentLayout.findViewById(R.id.tv_title);
        backBtn = (ImageButton) fragmentLayout.findViewById(R.id.backBtn);
        tv_close = (TextView) fragmentLayout.findViewById(R.id.tv_close);
        // The header buttons only notify the listener; the actual back, close and URL display are
        // done by the host activity.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onPageBack();
            }
        });
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onPageClose();
            }
        });
        // Returning true consumes the long press so the close click is not also delivered.
        tv_close.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mListener.onShowUrl();
                return true;
            }
        });

        return fragmentLayout;
    }

    /**
     * Assigned in the same first onResume that creates mWebView, so paths guarded by mWebView !=
     * null see it set; every root page check is base plus a ConstantValue path.
     */
    private String base;//应用的根url

    /**
     * Concatenates base and url with no separator, so the caller supplies the leading slash; does
     * nothing until the WebView exists.
     */
    public void reloadUrl(String url) {
        if (mWebView != null) {
            loadUrl(mWebView,base + url);
        }
    }

    /*
   *  无参重新加载页面
   * */
    public void reload() {
        // For personal center and studio tabs the tab's root page is loaded rather than reloading
        // whatever page is current; other tabs reload in place, and if appId contains neither
        // package nothing happens.
        if (mWebView != null) {
            if(HDoctorApplication.appId.contains("com.obraren.app.hdoctor.doctor")) {
                if(mFragmentTag.equals(ConstantValue.PERSONAL_CENTER_FRAGMENT_TAG)){
                    loadUrl(mWebView,base + ConstantValue.DOCTOR_PERSONAL_CENTER_PAGE);
                }else if(mFragmentTag.equals(ConstantValue.STUDIO_FRAGMENT_TAG)){
                    loadUrl(mWebView,base + ConstantValue.DOCTOR_STUDIO_PAGE);
                }else{
                    mWebView.reload();
                }
            }else if(HDoctorApplication.appId.contains("com.obraren.app.hdoctor.user")){
                if(mFragmentTag.equals(ConstantValue.PERSONAL_CENTER_FRAGMENT_TAG)){
                    loadUrl(mWebView,base + ConstantValue.USER_PERSONAL_CENTER_PAGE);
                }else{
                    mWebView.reload();
                }
            }
        }
    }

    public View getFragmentRootView() {
        return fragmentRootView;
    }

    public WebView getWebView() {
        return mWebView;
    }

    public boolean isPageFinished() {
        return mPageFinished;
    }

    public void setPageFinished(boolean pageFinished) {
        mPageFinished = pageFinished;
    }

    public void setLoginState(int state) {
        mloginState = state;
    }

    /**
     * Must be implemented by the host activity; onAttach rejects any activity that does not.
     */
    public interface FragmentListener {
        /**
         * The receiver gets the WebView's callback and is responsible for completing it with the
         * chosen files.
         */
        void onShowFileChooser(ValueCallback<Uri[]> filePathCallback);  //文件选择回调(API 21+)

        void openFileChooser(ValueCallback<Uri> filePathCallback);      //文件选择回调(API < 21)

        void onProgressChanged(String myTag, int progress); //页面加载进度设置

        void onPageLoadingState(int state);   //当前页面加载状态回调

        void onError(int code);   //当前页面加载出错

        void onStartSubActivity(String curUrl);   //打开一个子窗口

        void onDestroySubActivity();    //销毁子窗口

        void onLogout();   //退出登录时调用

        void onAutoLogin();  //子窗口跳转到tab根页面时调用

        void onSwitchTab(int tabId); //切换tab

        void onShowUrl();

        void onPageClose();

        void onPageBack();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(BASE_TAG + "  " + mFragmentTag, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(BASE_TAG + "  " + mFragmentTag, "onResume");
        // Re-evaluated on every resume: only sub-window fragments show the header bar.
        if (mFragmentTag.contains(ConstantValue.SUB_ACTIVITY_FRAGMENT_TAG)) {
            actionBar.setVisibility(View.VISIBLE);
        } else {
            actionBar.setVisibility(View.GONE);
        }
        // One-time setup; later resumes find mWebView set and keep the existing page and clients.
        if (mWebView == null) {
            //设置刷新监听
            mPullWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<WebView> refreshView) {
                    // The refresh is marked complete right after reload is requested, without
                    // waiting for the page to finish, and the label is restamped.
                    mWebView.reload(); //执行刷新操作
                    mPullWebView.onPullDownRefreshComplete();
                    setLastUpdateTime();
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<WebView> refreshView) {

                }
            });

            // The layout's refreshable view must be a BaseWebView for this cast to succeed.
            mWebView = (BaseWebView) mPullWebView.getRefreshableView();
            mWebView.initSettings(getActivity());

            // The host must also be a BaseActivity; pages can call the bound methods under
            // window.HDOCTOR.
            mWebView.addJavascriptInterface(new JsToAndroid((BaseActivity) getActivity()),
                    "HDOCTOR");  //注入Js方法,以便在web页面里可通过"javascript:window.HDOCTOR.<实现的Java方法名>"样式来调用java方法

            //判断应用加载基础url
            String testUrl=SpUtil.getString(getActivity(),"testUrl","");
            // A stored testUrl of two or more characters overrides the default base; empty or
            // one-character values fall back to it.
            if(testUrl.length()>1){
                base=testUrl;
            }else{
                base="http://portal.example";
            }

            //通过Activity中是否加载了子activity标签来判断 ，为子窗口fragment第一次加载其内部的activity中指定的内容
            if (mFragmentTag.contains(ConstantValue.SUB_ACTIVITY_FRAGMENT_TAG)) {
                loadUrl(mWebView, mSubFirstUrl);
            } else {
                // Tab windows pick their root page from the package appId contains and the tag; if
                // nothing matches, no page is loaded.
                if(HDoctorApplication.appId.contains("com.obraren.app.hdoctor.doctor")){
                    if (mFragmentTag.contains(ConstantValue.HOME_FRAGMENT_TAG)) {
                        loadUrl(mWebView,base + ConstantValue.DOCTOR_HOME_PAGE);
                    } else if (mFragmentTag.contains(ConstantValue.HEALTH_EDUCATION_FRAGMENT_TAG)) {
                        loadUrl(mWebView,
                                base + ConstantValue.DOCTOR_HEALTH_EDUCATION_PAGE);
                    } else if (mFragmentTag.contains(ConstantValue.PERSONAL_CENTER_FRAGMENT_TAG)) {
                        loadUrl(mWebView,base + ConstantValue.DOCTOR_PERSONAL_CENTER_PAGE);
                    } else if (mFragmentTag.contains(ConstantValue.STUDIO_FRAGMENT_TAG)) {
                        loadUrl(mWebView,base + ConstantValue.DOCTOR_STUDIO_PAGE);
                    }
                }else if(HDoctorApplication.appId.contains("com.obraren.app.hdoctor.user")){
                    if (mFragmentTag.contains(ConstantValue.HOME_FRAGMENT_TAG)) {
                        loadUrl(mWebView, base + ConstantValue.USER_HOME_PAGE);
                    } else if (mFragmentTag.contains(ConstantValue.SEARCH_DOCTOR_FRAGMENT_TAG)) {
                        loadUrl(mWebView, base + ConstantValue.USER_SEARCH_DOCTOR_PAGE);
                    } else if (mFragmentTag.contains(ConstantValue.SEARCH_HOSPITAL_FRAGMENT_TAG)) {
                        loadUrl(mWebView, base + ConstantValue.USER_SEARCH_HOSPITAL_PAGE);
                    } else if (mFragmentTag.contains(ConstantValue.HEALTH_EDUCATION_FRAGMENT_TAG)) {
                        loadUrl(mWebView, base + ConstantValue.USER_HEALTH_EDUCATION_PAGE);
                    } else if (mFragmentTag.contains(ConstantValue.PERSONAL_CENTER_FRAGMENT_TAG)) {
                        loadUrl(mWebView,base + ConstantValue.USER_PERSONAL_CENTER_PAGE);
                    }
                }
            }

            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // The tag is passed along so the activity can tell which fragment's progress
                    // changed.
                    mListener.onProgressChanged(mFragmentTag, newProgress);
                    super.onProgressChanged(view, newProgress);
                }

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                                 FileChooserParams fileChooserParams) {
                    // Returning true tells WebView the chooser is handled and the callback will be
                    // completed by the listener.
                    mListener.onShowFileChooser(filePathCallback);
                    return true;
                }

                // Not an override: older WebViews invoke this hidden method by name, so it stays
                // without @Override.
                public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                    mListener.openFileChooser(valueCallback);
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);

                    // The title is cached per URL in an app-wide map so onPageFinished can restore
                    // it; an empty title falls back to the app name.
                    String url = view.getUrl();
                    String _title = title;

                    if (TextUtils.isEmpty(title)) {
                        _title = getActivity().getResources().getString(R.string.app_name);
                    }
                    titleView.setText(_title);

                    HashMap<String, String> titleMap = HDoctorApplication.getInstance().getTitleMap();
                    titleMap.put(url, _title);
                }
            });

            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    /**
                     * 防止拨打电话报错
                     * 如果传进来是电话号码...
                     * 则不进入WebView!!!
                     * 用拨打App进行拨打
                     */
                    Log.d("===test","begin "+url);
                    // Checks run in this order and use contains(), so a marker anywhere in the URL
                    // matches; every branch returns true, so WebView never navigates by itself and
                    // permitted loads go through loadUrl to get the headers.
                    if (url.contains("tel:")) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        getActivity().startActivity(i);
                    } else if (url.contains("QRCODE/APP")) {//扫一扫处理
                        Intent openCameraIntent = new Intent(getActivity(), ScannerActivity.class);
                        getActivity().startActivity(openCameraIntent);
                    } else if (url.contains("/weixin/api/querySignInfo")) {
                        Intent signImageIntent = new Intent(getActivity(), ImageGridActivity.class);
                        signImageIntent.putExtra(ConstantValue.Extra.QUERY_SIGN_INFO, url);
                        startActivity(signImageIntent);
                    } else {
                        //登出时处理退出app登录状态
                        if (url.contains("wxLogout")) {
                            mListener.onLogout();
                        }
                        //如果进入主界面 则在fragment管理里切换到医生工作室
                        if (url.contains(base + ConstantValue.DOCTOR_STUDIO_PAGE)) {
                            mListener.onSwitchTab(R.id.studio_layout);
                        } else if (mFragmentTag.contains(ConstantValue.SUB_ACTIVITY_FRAGMENT_TAG) &&
                                (url.equals(base+ ConstantValue.USER_PERSONAL_CENTER_PAGE) ||
                                        url.equals(base + ConstantValue.DOCTOR_PERSONAL_CENTER_PAGE) ||
                                        url.equals(base + ConstantValue.DOCTOR_STUDIO_PAGE))) {
                            /*
                            * 1.当子窗口跳转到三大tab的根页面url时 则触发自动登录
                            * 2.不触发自动跳转的情况：
                            *   (1)子窗口跳转到非根页面的url时
                            *   (2)在tab主窗口里跳转任何页面的url时
                            * */
                            mListener.onAutoLogin();
                        } else {
                            /*
                            * 微信登录页面url缺少openid时补充
                            * */
                            if (url.contains("weixin/weixinlogin") && !url.contains("openid") && isAppUrl(url)) {
                                // For example .../weixin/weixinlogin?x=1 becomes
                                // ...?x=1&openid=ID, and a URL with no query gets ?openid=ID; the
                                // stored value is appended unencoded.
                                String separate="";
                                if(url.contains("?")){
                                    separate+="&";
                                }else{
                                    separate+="?";
                                }
                                String localOpenid=SpUtil.getString(getActivity(),ConstantValue.OPEN_ID_EXT,"");
                                url= url + separate + "openid=" +localOpenid;
                            }
                            Log.d("===test","after "+url);
                            // Hosts other than base are opened in the system browser, so such
                            // pages never run with the HDOCTOR interface.
                            if (!isAppUrl(url)) {  //第三方页面交给系统浏览器，不在注入了HDOCTOR的WebView中打开
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            } else if (isStartSubActivity(url)) {  //子窗口或根页面都不触发创建新窗口
                                mListener.onStartSubActivity(url);
                            } else {
                                loadUrl(view,url);
                            }
                        }
                    }

                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    /**
                     * 页面加载完毕时调用，根页面加载成功则标记为完成
                     */
                    if (!isLoadErr && (url.equals(base + ConstantValue.USER_HOME_PAGE) ||
                            url.equals(base + ConstantValue.USER_SEARCH_DOCTOR_PAGE) ||
                            url.equals(base + ConstantValue.USER_SEARCH_HOSPITAL_PAGE) ||
                            url.equals(base + ConstantValue.USER_HEALTH_EDUCATION_PAGE) ||
                            url.equals(base + ConstantValue.USER_PERSONAL_CENTER_PAGE) ||
                            url.equals(base + ConstantValue.DOCTOR_HOME_PAGE) ||
                            url.equals(base + ConstantValue.DOCTOR_HEALTH_EDUCATION_PAGE) ||
                            url.equals(base + ConstantValue.DOCTOR_PERSONAL_CENTER_PAGE) ||
                            url.equals(base + ConstantValue.DOCTOR_STUDIO_PAGE))) {
                        mPageFinished = true;
                    }
                    // If the title is still the loading placeholder, no title arrived during this
                    // load, so a cached title longer than one character is shown instead.
                    if (titleView.getText().toString().equals(getResources().getString(R.string.page_loading))) {
                        HashMap<String, String> titleMap = HDoctorApplication.getInstance().getTitleMap();
                        String title = titleMap.get(url);
                        if (title != null && title.length() > 1) {
                            titleView.setText(title);
                        }
                    }
                    Log.d(BASE_TAG + "  " + mFragmentTag, "onPageFinished" + url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Each navigation shows the placeholder title until onReceivedTitle or the
                    // cache replaces it.
                    titleView.setText(R.string.page_loading);
                    mPageFinished = false;
                    if (!url.contains("about:blank")) {
                        isLoadErr = false;
                    }

                    //登录状态为1时进入登录页则销毁子窗口
                    if (url.contains("weixin/login") && mloginState == ConstantValue.LOGIN_STATE_SUCCESS) {
                        mListener.onDestroySubActivity();
                    }
                    Log.d(BASE_TAG + "  " + mFragmentTag, "onPageStarted" + url);

                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    // WebResourceRequest.getUrl needs API 21, so older devices skip this handling.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        String requestUrl = request.getUrl().toString();
                        // Only an error on the main document blanks the page and notifies the
                        // listener.
                        if (mCurUrl.equals(requestUrl)) {
                            isLoadErr = true;
                            mWebView.loadDataWithBaseURL(null, "", "text/html",
                                    "utf-8", null);
                            mListener.onError(ConstantValue.ERROR_CODE_UNKNOWN);
                        }
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        String requestUrl = request.getUrl().toString();  //出错请求的url，只处理主页面请求
                        if (mCurUrl.equals(requestUrl)) {
                            isLoadErr = true;
                            mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                            int errCode = ConstantValue.ERROR_CODE_UNKNOWN;
                            // On API 23 and later a host lookup failure is reported as network
                            // unavailable; all other codes stay unknown.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (error.getErrorCode() == WebViewClient.ERROR_HOST_LOOKUP) {
                                    errCode = ConstantValue.ERROR_CODE_NETWORK_NOT_AVAILABLE;
                                }
                            } else if (Util.isNetworkAvailable(getActivity())) {
                                errCode = ConstantValue.ERROR_CODE_NETWORK_NOT_AVAILABLE;
                            }

                            mListener.onError(errCode);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(BASE_TAG + "  " + mFragmentTag, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(BASE_TAG + "  " + mFragmentTag, "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(BASE_TAG + "  " + mFragmentTag, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(BASE_TAG + "  " + mFragmentTag, "onDestroy");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast fails for hosts that do not implement FragmentListener, and the rethrow
            // names the activity.
            mListener = (FragmentListener) activity; //获取实现了该接口的activity对象
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentListener");
        }

        Log.d(BASE_TAG + "  " + mFragmentTag, "onAttach");
    }

    public void setFragmentTag(String tag) {
        mFragmentTag = tag;
    }

    public void setSubFirstUrl(String subFirstUrl) {
        mSubFirstUrl = subFirstUrl;
    }

    /**
     * 加载地址
     *
     * @param webView webview组件
     * @param url     待加载的url
     */
    protected void loadUrl(WebView webView, String url) {
        // The user id header is only added for base-host URLs so the stored openid is not sent
        // elsewhere; app id and OS type go with every load.
        Map<String, String> additionalHttpHeaders = new HashMap<String, String>();
        String localOpenid=SpUtil.getString(getActivity(),ConstantValue.OPEN_ID_EXT,"");
        if (isAppUrl(url)) {
            additionalHttpHeaders.put(ConstantValue.WTX_USER_ID, localOpenid);
        }
        additionalHttpHeaders.put(ConstantValue.WTX_APP_ID, HDoctorApplication.appId);
        additionalHttpHeaders.put(ConstantValue.WTX_APP_OS_TYPE, "Android");
        webView.loadUrl(url, additionalHttpHeaders);
        Log.d("===test","loadUrl "+url+"     openid="+localOpenid+"    appid="+HDoctorApplication.appId);
        // Recorded after the load call so the error callbacks can recognise this request as the
        // main one.
        mCurUrl = url;
        setLastUpdateTime();
    }

    private boolean isAppUrl(String url) {
        if (url == null || base == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri root = Uri.parse(base);
        return target.getScheme() != null && target.getScheme().equalsIgnoreCase(root.getScheme())
                && target.getHost() != null && target.getHost().equalsIgnoreCase(root.getHost())
                && target.getPort() == root.getPort();
    }

    private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        mPullWebView.setLastUpdatedLabel(text);
    }

    private String formatDateTime(long time) {
        // A zero time yields an empty label rather than a 1970 date.
        if (0 == time) {
            return "";
        }

        return mDateFormat.format(new Date(time));
    }

    /**
     * True only in a tab window (not a sub window) and only when the URL is none of the nine root
     * pages.
     */
    private boolean isStartSubActivity(String url) {
        return !mFragmentTag.contains(ConstantValue.SUB_ACTIVITY_FRAGMENT_TAG) && !url.equals(base + ConstantValue.USER_HOME_PAGE) &&
                !url.equals(base + ConstantValue.USER_SEARCH_DOCTOR_PAGE) && !url.equals(base + ConstantValue.USER_SEARCH_HOSPITAL_PAGE) &&
                !url.equals(base + ConstantValue.USER_HEALTH_EDUCATION_PAGE) && !url.equals(base + ConstantValue.USER_PERSONAL_CENTER_PAGE) &&
                !url.equals(base + ConstantValue.DOCTOR_HOME_PAGE) &&
                !url.equals(base + ConstantValue.DOCTOR_HEALTH_EDUCATION_PAGE) && !url.equals(base + ConstantValue.DOCTOR_PERSONAL_CENTER_PAGE) &&
                !url.equals(base + ConstantValue.DOCTOR_STUDIO_PAGE);
    }
}

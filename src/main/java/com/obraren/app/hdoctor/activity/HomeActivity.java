/*
 * Hosts the main tabbed screen, in which each bottom tab shows a web page inside its own
 * BaseFragment, all placed in the same content container. The installed package name picks one of
 * two variants. The doctor variant has four tabs, the user variant has five, and each variant has
 * its own layout, app id, update-check URL and page constants. A tab click goes through switchTab,
 * which recolours the tab bar and calls setTabSelection; that method hides every fragment, creates
 * or shows the chosen one, and calls reload when its page has not finished loading. Fragment
 * callbacks such as progress, errors, tab switches and sub-page launches come back through the
 * FragmentListener methods. mCurViewId, mCurFragmentTag and mCurrentFragment track the visible tab
 * and are shared by all of these methods.
 */
package com.obraren.app.hdoctor.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obraren.app.hdoctor.R;
import com.obraren.app.hdoctor.broadcast.NetBroadcastReceiver;
import com.obraren.app.hdoctor.utils.CheckVersion;
import com.obraren.app.hdoctor.utils.ConstantValue;
import com.obraren.app.hdoctor.utils.SpUtil;
import com.obraren.app.hdoctor.utils.ToastUtil;
import com.obraren.app.hdoctor.utils.Util;
import com.obraren.app.hdoctor.view.BaseFragment;

import java.util.HashMap;
import java.util.Map;

public class HomeActivity extends BaseActivity
		implements View.OnClickListener, BaseFragment.FragmentListener, View.OnLongClickListener {

	private final static String TAG = "HomeActivity";
	
	/**
	 * The first long press on the home tab only raises the counter; the second one, with no tab
	 * switch or sub-activity return in between, resets the counter and opens the server-address
	 * dialog.
	 */
	@Override
	public boolean onLongClick(View v) {
		if(mLongClickCount>=1){
			mLongClickCount = 0;
			changeTestUrlDialog();
		}else{
			mLongClickCount++;
		}
		// Returning false leaves the long press unconsumed, so Android's normal click handling for
		// the view still applies.
		return false;
	}

	LinearLayout rootLayout;
	// Tab布局
	private View home_layout;
	private View search_doctor_layout;
	private View search_hospital_layout;
	private View health_education_layout;
	private View personal_center_layout;
	private View studio_layout;

	private ProgressBar mPageLoadProgressBar;
	//页面UI
	private ImageView mLoadingImage;
	private AnimationDrawable mLoadingAnim;
	private RelativeLayout mLoadingLayout;
	private FrameLayout webViewContent;
	private RelativeLayout rl_network_not_available;
	private Button btn_reload;
	
	private ImageView home_image;
	private ImageView search_doctor_image;
	private ImageView search_hospital_image;
	private ImageView health_education_image;
	private ImageView personal_center_image;
	private ImageView studio_image;
	private TextView home_text;
	private TextView search_doctor_text;
	private TextView search_hospital_text;
	private TextView health_education_text;
	private TextView personal_center_text;
	private TextView studio_text;

	/**
	 * Tag of the visible fragment; onProgressChanged uses it to ignore progress reports from
	 * hidden tabs, and onActivityResult uses it to spot the personal-center tab.
	 */
	private String mCurFragmentTag = "";
	/**
	 * View id of the selected tab. The reload button, the network listener and onClick use it to
	 * decide which page to reload or whether a click is a repeat.
	 */
	private int mCurViewId = R.id.home_layout;
	
	// 用于对Fragment进行管理
	private FragmentManager fragmentManager;

	private BaseFragment homeFragment;
	private BaseFragment search_doctorFragment;
	private BaseFragment search_hospitalFragment;
	private BaseFragment health_educationFragment;
	private BaseFragment personal_centerFragment;
	private BaseFragment studioFragment;
	/**
	 * The fragment that setTabSelection last showed; reload and onActivityResult act only on this
	 * one.
	 */
	private BaseFragment mCurrentFragment;
	
	private Context mContext = null;
	// 用于上传图片的回调
	public ValueCallback<Uri[]> mUploadImageMessage;
	// 是否拍照
	private boolean mbTakePhoto = false;
	private String mPackageName = "";
	private LinearLayout tabLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		
		// Every later branch between the doctor and user variants is made by a substring test on
		// this value.
		mPackageName = getPackageName();
		// 设置Activity显示layout布局
		String  strUrl = SpUtil.getString(this, "testUrl", "");
		// A stored address of length 0 or 1, such as an empty string left by the dialog, falls
		// back to the built-in server address. A value like "ab" is used as it is.
		if (strUrl.length()<=1){
			strUrl = "https://app-server.example";
		}
		// Both the layout and the update-check path depend on the variant, so this must run before
		// initUI, which looks up views that exist only in the matching layout.
		if (mPackageName.contains("com.obraren.app.hdoctor.doctor")) {
			setContentView(R.layout.activity_home_doctor);
			appId = "com.obraren.app.hdoctor.doctor";
			mCheckUpdateUrl = strUrl + ConstantValue.CHECK_UPDATE_DOCTOR_URL;
		} else if (mPackageName.contains("com.obraren.app.hdoctor.user")) {
			setContentView(R.layout.activity_home_user);
			appId = "com.obraren.app.hdoctor.user";
			mCheckUpdateUrl = strUrl + ConstantValue.CHECK_UPDATE_USER_URL;
		}
		
		// 初始化布局元素
		initUI();
		// 初始化数据
		initData();
		// Runs after initUI and initData, so the home tab is already selected and the receiver is
		// registered before any permission prompt appears.
		checkLocationPermission();
	}
	//版本检测
	private void checkVersion()
	{
		// Passes a handler bound to the main looper and the update URL built in onCreate;
		// checkVersion is only reached through the 3-second delay posted in initData.
		CheckVersion mCheckVersion = new CheckVersion(mContext, new Handler(getMainLooper()), mCheckUpdateUrl);
		mCheckVersion.getVersionInfoFromServer();
	}

	/**
	 * 隐藏所有的Fragment。
	 * 
	 */
	private void hideFragments(FragmentTransaction transaction) {
		// The null checks cover tabs the user has never opened, and tabs the current variant never
		// creates, whose fragments stay null.
		if (homeFragment != null) {
			transaction.hide(homeFragment);
		}
		if (search_doctorFragment != null) {
			transaction.hide(search_doctorFragment);
		}
		if (search_hospitalFragment != null) {
			transaction.hide(search_hospitalFragment);
		}
		if (health_educationFragment != null) {
			transaction.hide(health_educationFragment);
		}
		if (personal_centerFragment != null) {
			transaction.hide(personal_centerFragment);
		}
		if (studioFragment != null) {
			transaction.hide(studioFragment);
		}
	}

	/**
	 * 根据传入的index参数来设置选中的tab页。
	 * @param index
	 *            每个tab页对应的布局id。
	 */
	private void setTabSelection(int index) {

		// 开启一个Fragment事务
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// 先隐藏掉所有的Fragment，以防止有多个Fragment显示在界面上的情况
		hideFragments(transaction);
		// Fragments are created lazily. The first visit to a tab adds a new BaseFragment under its
		// tag into the content container, and later visits only show it again. Ids that do not
		// belong to the variant match no branch, so mCurrentFragment keeps its previous value.
		if (mPackageName.contains("com.obraren.app.hdoctor.doctor")) {
			if (index == R.id.home_layout) {
				mCurFragmentTag = ConstantValue.HOME_FRAGMENT_TAG;
				// 如果homeFragment为空，则创建一个并添加到界面上
				if (homeFragment == null) {
					homeFragment = new BaseFragment();
					homeFragment.setFragmentTag(mCurFragmentTag);
					transaction.add(R.id.content, homeFragment);
				} else {
					// 如果homeFragment不为空，则直接将它显示出来
					transaction.show(homeFragment);
				}
				mCurrentFragment = homeFragment;
			} else if (index == R.id.health_education_layout) {
				mCurFragmentTag = ConstantValue.HEALTH_EDUCATION_FRAGMENT_TAG;
				// 如果health_educationFragment为空，则创建一个并添加到界面上
				if (health_educationFragment == null) {
					health_educationFragment = new BaseFragment();
					health_educationFragment.setFragmentTag(mCurFragmentTag);
					transaction.add(R.id.content, health_educationFragment);
				} else {
					transaction.show(health_educationFragment);
				}
				mCurrentFragment = health_educationFragment;
			} else if (index == R.id.personal_center_layout) {
				mCurFragmentTag = ConstantValue.PERSONAL_CENTER_FRAGMENT_TAG;
				// 如果personal_centerFragment为空，则创建一个并添加到界面上
				if (personal_centerFragment == null) {
					personal_centerFragment = new BaseFragment();
					personal_centerFragment.setFragmentTag(mCurFragmentTag);
					transaction.add(R.id.content, personal_centerFragment);
				} else {
					transaction.show(personal_centerFragment);
				}
				mCurrentFragment = personal_centerFragment;
			} else if (index == R.id.studio_layout) {
				mCurFragmentTag = ConstantValue.STUDIO_FRAGMENT_TAG;
				// 如果studioFragment为空，则创建一个并添加到界面上
				if (studioFragment == null) {
					studioFragment = new BaseFragment();
					studioFragment.setFragmentTag(mCurFragmentTag);
					transaction.add(R.id.content, studioFragment);
				} else {
					transaction.show(studioFragment);
				}
				mCurrentFragment = studioFragment;
			}
		} else if (mPackageName.contains("com.obraren.app.hdoctor.user")) {
			if (index == R.id.home_layout) {
				mCurFragmentTag = ConstantValue.HOME_FRAGMENT_TAG;
				// 如果homeFragment为空，则创建一个并添加到界面上
				if (homeFragment == null) {
					homeFragment = new BaseFragment();
					homeFragment.setFragmentTag(mCurFragmentTag);
					transaction.add(R.id.content, homeFragment);
				} else {
					// 如果homeFragment不为空，则直接将它显示出来
					transaction.show(homeFragment);
				}
				mCurrentFragment = homeFragment;
			} else if (index == R.id.search_doctor_layout) {
				mCurFragmentTag = ConstantValue.SEARCH_DOCTOR_FRAGMENT_TAG;
				// 如果search_doctorFragment为空，则创建一个并添加到界面上
				if (search_doctorFragment == null) {
					search_doctorFragment = new BaseFragment();
					search_doctorFragment.setFragmentTag(mCurFragmentTag);
					transaction.add(R.id.content, search_doctorFragment);
				} else {
					transaction.show(search_doctorFragment);
				}
				mCurrentFragment = search_doctorFragment;
			} else if (index == R.id.search_hospital_layout) {
				mCurFragmentTag = ConstantValue.SEARCH_HOSPITAL_FRAGMENT_TAG;
				// 如果search_hospitalFragment为空，则创建一个并添加到界面上
				if (search_hospitalFragment == null) {
					search_hospitalFragment = new BaseFragment();
					search_hospitalFragment.setFragmentTag(mCurFragmentTag);
					transaction.add(R.id.content, search_hospitalFragment);
				} else {
					transaction.show(search_hospitalFragment);
				}
				mCurrentFragment = search_hospitalFragment;
			} else if (index == R.id.health_education_layout) {
				mCurFragmentTag = ConstantValue.HEALTH_EDUCATION_FRAGMENT_TAG;
				// 如果health_educationFragment为空，则创建一个并添加到界面上
				if (health_educationFragment == null) {
					health_educationFragment = new BaseFragment();
					health_educationFragment.setFragmentTag(mCurFragmentTag);
					transaction.add(R.id.content, health_educationFragment);
				} else {
					transaction.show(health_educationFragment);
				}
				mCurrentFragment = health_educationFragment;
			} else if (index == R.id.personal_center_layout) {
				mCurFragmentTag = ConstantValue.PERSONAL_CENTER_FRAGMENT_TAG;
				// 如果personal_centerFragment为空，则创建一个并添加到界面上
				if (personal_centerFragment == null) {
					personal_centerFragment = new BaseFragment();
					personal_centerFragment.setFragmentTag(mCurFragmentTag);
					transaction.add(R.id.content, personal_centerFragment);
				} else {
					transaction.show(personal_centerFragment);
				}
				mCurrentFragment = personal_centerFragment;
			}
		}
		// The page is loaded only when the current fragment reports that no page has finished. A
		// newly created tab, or one cleared after logout, gets its URL, while a tab that has
		// already loaded keeps its content and scroll position.
		transaction.commit();
		//判断URL是否加载过
        if(!mCurrentFragment.isPageFinished()) {
        	reload(index);
        }
	}

	/**
	 * 在这里获取到每个需要用到的控件的实例，并给它们设置好必要的点击事件。
	 */
	private void initUI() {
		// The framework FragmentManager is used here, which matches the android.app transaction
		// and BaseFragment types used by setTabSelection.
		fragmentManager = getFragmentManager();
		//在这里获取到每个需要用到的控件的实例，并给它们设置好必要的点击事件
		mPageLoadProgressBar = (ProgressBar) findViewById(R.id.page_load_progressbar);
		mLoadingImage = (ImageView) findViewById(R.id.iv_animation);
		// The image's background must be an AnimationDrawable in the layout, or this cast throws
		// during startup.
		mLoadingAnim = (AnimationDrawable) mLoadingImage.getBackground();
		mLoadingLayout = (RelativeLayout) findViewById(R.id.layout_animation);
				
		webViewContent = (FrameLayout) findViewById(R.id.content);
		rl_network_not_available = (RelativeLayout) findViewById(R.id.layout_network_not_available);
		btn_reload = (Button) findViewById(R.id.btn_reload);
		// Reloads the tab recorded in mCurViewId, then swaps the error panel for the web content.
		btn_reload.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				reload(mCurViewId);
				webViewContent.setVisibility(View.VISIBLE);
				rl_network_not_available.setVisibility(View.INVISIBLE);
			}
	    });

		Drawable mDrawable = getResources().getDrawable(R.drawable.reload);
		// setCompoundDrawables draws nothing unless bounds are set, so the icon is fixed at 80 by
		// 80 pixels here.
		mDrawable.setBounds(0,0,80,80);
		btn_reload.setCompoundDrawables(mDrawable, null, null, null);

		if (mPackageName.contains("com.obraren.app.hdoctor.doctor")) {
			home_layout = findViewById(R.id.home_layout);
			health_education_layout = findViewById(R.id.health_education_layout);
			personal_center_layout = findViewById(R.id.personal_center_layout);
			studio_layout = findViewById(R.id.studio_layout);

			home_layout.setOnClickListener(this);
			health_education_layout.setOnClickListener(this);
			home_layout.setOnLongClickListener(this);
			personal_center_layout.setOnClickListener(this);
			studio_layout.setOnClickListener(this);

			home_image = (ImageView) findViewById(R.id.home_image);
			health_education_image = (ImageView) findViewById(R.id.health_education_image);
			personal_center_image = (ImageView) findViewById(R.id.personal_center_image);
			studio_image = (ImageView) findViewById(R.id.studio_image);

			home_text = (TextView) findViewById(R.id.home_text);
			health_education_text = (TextView) findViewById(R.id.health_education_text);
			personal_center_text = (TextView) findViewById(R.id.personal_center_text);
			studio_text = (TextView) findViewById(R.id.studio_text);
		} else if (mPackageName.contains("com.obraren.app.hdoctor.user")) {
			home_layout = findViewById(R.id.home_layout);
			search_doctor_layout = findViewById(R.id.search_doctor_layout);
			search_hospital_layout = findViewById(R.id.search_hospital_layout);
			health_education_layout = findViewById(R.id.health_education_layout);
			personal_center_layout = findViewById(R.id.personal_center_layout);

			home_layout.setOnClickListener(this);
			home_layout.setOnLongClickListener(this);
			search_doctor_layout.setOnClickListener(this);
			search_hospital_layout.setOnClickListener(this);
			health_education_layout.setOnClickListener(this);
			personal_center_layout.setOnClickListener(this);

			home_image = (ImageView) findViewById(R.id.home_image);
			search_doctor_image = (ImageView) findViewById(R.id.search_doctor_image);
			search_hospital_image = (ImageView) findViewById(R.id.search_hospital_image);
			health_education_image = (ImageView) findViewById(R.id.health_education_image);
			personal_center_image = (ImageView) findViewById(R.id.personal_center_image);

			home_text = (TextView) findViewById(R.id.home_text);
			search_doctor_text = (TextView) findViewById(R.id.search_doctor_text);
			search_hospital_text = (TextView) findViewById(R.id.search_hospital_text);
			health_education_text = (TextView) findViewById(R.id.health_education_text);
			personal_center_text = (TextView)findViewById(R.id.personal_center_text);
		}
		// The home tab's fragment is created and loaded here, but unlike switchTab this call does
		// not recolour the tab bar, so the highlighted state comes from the layout itself.
		setTabSelection(R.id.home_layout);
	}

	private void initData() {
		// The counter is reset here and on every tab switch and activity result, so both long
		// presses have to happen with none of these events in between.
		mLongClickCount = 0;
		//版本检测
		Handler mainHandler = new Handler();
		Runnable myRunnable = new Runnable() {
		    public void run() {
		    	checkVersion();
		    }
		};
		// The version check waits 3000 milliseconds after startup, so it runs after the first page
		// load has begun.
		mainHandler.postDelayed(myRunnable, 3000);
		//检测网络是否连接
		netBroadcastReceiver = new NetBroadcastReceiver();
		//网络状态改变时，启动广播
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// This registration is paired with unregisterReceiver in onDestroy; initData must run
		// exactly once per activity instance for that pairing to hold.
		registerReceiver(netBroadcastReceiver, mFilter);
		//设置网络状态改变事件处理
		netBroadcastReceiver.setNetEventListener( new NetBroadcastReceiver.OnNetEvent() {
			// Acts only while the error panel is showing and the network is back. It then reloads
			// the tab in mCurViewId and restores the content view; in any other case a
			// connectivity change is ignored.
			public void onNetChange() {
				//检查错误界面显示,是否加载过页面
				if(rl_network_not_available.getVisibility() == View.VISIBLE) {
					//检查网络状态
					if(Util.isNetworkAvailable(HomeActivity.this)) {
						reload(mCurViewId);
						webViewContent.setVisibility(View.VISIBLE);
						rl_network_not_available.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
	}

	/**
	 * Counts consecutive long presses on the home tab; see onLongClick.
	 */
	private int mLongClickCount;// 按越多次　长按计数越多
	/**
	 * Built in onCreate as the chosen server base plus the variant's update path.
	 */
	private String mCheckUpdateUrl;
	/**
	 * Sent as a request header by loadUrl; set in onCreate to the variant's package prefix.
	 */
	private String appId = "";
	/**
	 * Maps a tab's view id to that variant's page constant and loads it into mCurrentFragment, so
	 * it must run after setTabSelection has made the matching fragment current. Ids that are not
	 * tabs of the current variant do nothing.
	 */
	private void reload(int viewId){
		if (mPackageName.contains("com.obraren.app.hdoctor.doctor")) {
			if (viewId == R.id.home_layout) {
				mCurrentFragment.reloadUrl(ConstantValue.DOCTOR_HOME_PAGE);
			} else if (viewId == R.id.personal_center_layout){
				mCurrentFragment.reloadUrl(ConstantValue.DOCTOR_PERSONAL_CENTER_PAGE);
			} else if (viewId == R.id.health_education_layout){
				mCurrentFragment.reloadUrl(ConstantValue.DOCTOR_HEALTH_EDUCATION_PAGE);
			}else if (viewId == R.id.studio_layout){
				mCurrentFragment.reloadUrl(ConstantValue.DOCTOR_STUDIO_PAGE);
			}
		} else if (mPackageName.contains("com.obraren.app.hdoctor.user")) {
			if (viewId == R.id.home_layout) {
				mCurrentFragment.reloadUrl(ConstantValue.USER_HOME_PAGE);
			} else if (viewId == R.id.search_doctor_layout){
				mCurrentFragment.reloadUrl(ConstantValue.USER_SEARCH_DOCTOR_PAGE);
			} else if (viewId == R.id.search_hospital_layout){
				mCurrentFragment.reloadUrl(ConstantValue.USER_SEARCH_HOSPITAL_PAGE);
			} else if (viewId == R.id.health_education_layout){
				mCurrentFragment.reloadUrl(ConstantValue.USER_HEALTH_EDUCATION_PAGE);
			} else if (viewId == R.id.personal_center_layout){
				mCurrentFragment.reloadUrl(ConstantValue.USER_PERSONAL_CENTER_PAGE);
			} 
		}
	}
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		// 加载动画正在显示时，停止并隐藏
		if(mLoadingLayout.getVisibility() == View.VISIBLE) {
			mLoadingAnim.stop();
			mLoadingLayout.setVisibility(View.GONE);
		}
		webViewContent.setVisibility(View.VISIBLE);
		rl_network_not_available.setVisibility(View.INVISIBLE);

		// Tapping the tab that is already selected reloads its page instead of switching.
		if (viewId == mCurViewId) {
			reload(viewId);
		} else {
			// tab切换时隐藏进度条
			mPageLoadProgressBar.setVisibility(View.GONE);
			// 切换其他fragment的tab
			switchTab(viewId);
		}
	}

	/**
	 * mCurViewId is updated before setTabSelection runs, so the reload button and the network
	 * listener act on the new tab. An id that matches no tab still clears every highlight and
	 * still updates mCurViewId, but shows no fragment.
	 */
	public void switchTab(int viewId) {
		mLongClickCount = 0;
		mCurViewId = viewId;
		// 先将所有tab置为灰色
		clearSelection();
		if (mPackageName.contains("com.obraren.app.hdoctor.doctor")) {
			// 切换到不同的Fragment之后，将图片换成亮色，字体颜色换成亮蓝色
			if (viewId == R.id.home_layout) {
				home_image.setImageResource(R.drawable.home_selected);
				// Selected tabs use this blue for their label, and clearSelection resets all
				// labels to grey.
				home_text.setTextColor(Color.parseColor("#1165d4"));
				setTabSelection(R.id.home_layout);
			} else if (viewId == R.id.health_education_layout) {
				health_education_image
						.setImageResource(R.drawable.health_education_selected);
				health_education_text.setTextColor(Color.parseColor("#1165d4"));
				setTabSelection(R.id.health_education_layout);
			} else if (viewId == R.id.personal_center_layout) {
				personal_center_image
						.setImageResource(R.drawable.personal_center_selected);
				personal_center_text.setTextColor(Color.parseColor("#1165d4"));
				setTabSelection(R.id.personal_center_layout);
			} else if (viewId == R.id.studio_layout) {
				studio_image.setImageResource(R.drawable.studio_selected);
				studio_text.setTextColor(Color.parseColor("#1165d4"));
				setTabSelection(R.id.studio_layout);
			}
		} else if (mPackageName.contains("com.obraren.app.hdoctor.user")) {
			if (viewId == R.id.home_layout) {
				home_image.setImageResource(R.drawable.home_selected);
				home_text.setTextColor(Color.parseColor("#1165d4"));
				setTabSelection(R.id.home_layout);
			} else if (viewId == R.id.search_doctor_layout) {
				search_doctor_image
						.setImageResource(R.drawable.search_doctor_selected);
				search_doctor_text.setTextColor(Color.parseColor("#1165d4"));
				setTabSelection(R.id.search_doctor_layout);
			} else if (viewId == R.id.search_hospital_layout) {
				search_hospital_image
						.setImageResource(R.drawable.search_hospital_selected);
				search_hospital_text.setTextColor(Color.parseColor("#1165d4"));
				setTabSelection(R.id.search_hospital_layout);
			} else if (viewId == R.id.health_education_layout) {
				health_education_image
						.setImageResource(R.drawable.health_education_selected);
				health_education_text.setTextColor(Color.parseColor("#1165d4"));
				setTabSelection(R.id.health_education_layout);
			} else if (viewId == R.id.personal_center_layout) {
				personal_center_image
						.setImageResource(R.drawable.personal_center_selected);
				personal_center_text.setTextColor(Color.parseColor("#1165d4"));
				setTabSelection(R.id.personal_center_layout);
			}
		}
	}

	/**
	 * 清除掉所有的选中状态。
	 */
	private void clearSelection() {
		// Resets every tab of the current variant to its unselected icon and grey text; switchTab
		// then highlights exactly one of them.
		if (mPackageName.contains("com.obraren.app.hdoctor.doctor")) {
			home_image.setImageResource(R.drawable.home_unselected);
			home_text.setTextColor(Color.parseColor("#82858b"));
			health_education_image
					.setImageResource(R.drawable.health_education_unselected);
			health_education_text.setTextColor(Color.parseColor("#82858b"));
			personal_center_image
					.setImageResource(R.drawable.personal_center_unselected);
			personal_center_text.setTextColor(Color.parseColor("#82858b"));
			studio_image.setImageResource(R.drawable.studio_unselected);
			studio_text.setTextColor(Color.parseColor("#82858b"));
		} else if (mPackageName.contains("com.obraren.app.hdoctor.user")) {
			home_image.setImageResource(R.drawable.home_unselected);
			home_text.setTextColor(Color.parseColor("#82858b"));
			search_doctor_image
					.setImageResource(R.drawable.search_doctor_unselected);
			search_doctor_text.setTextColor(Color.parseColor("#82858b"));
			search_hospital_image
					.setImageResource(R.drawable.search_hospital_unselected);
			search_hospital_text.setTextColor(Color.parseColor("#82858b"));
			health_education_image
					.setImageResource(R.drawable.health_education_unselected);
			health_education_text.setTextColor(Color.parseColor("#82858b"));
			personal_center_image
					.setImageResource(R.drawable.personal_center_unselected);
			personal_center_text.setTextColor(Color.parseColor("#82858b"));
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private NetBroadcastReceiver netBroadcastReceiver;
	@Override
	protected void onDestroy() {
		// 结束BroadcastReceiver监听
		unregisterReceiver(netBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	/**
	 * 显示权限申请。
	 */
	public void checkLocationPermission() {
		String mLocationPermission = Manifest.permission.ACCESS_FINE_LOCATION;
		if (ContextCompat.checkSelfPermission(this, mLocationPermission)
				== PackageManager.PERMISSION_GRANTED) {
			Log.i(TAG, "user has the Location Permission already!");
		} else {
			Log.i(TAG, "user do not have Location Permission permission!");
			// When Android says a rationale should be shown, the code only logs and does not
			// request the permission during this launch.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, mLocationPermission)) {
				Log.i(TAG, "we should explain why we need this permission!");

			} else {
				Log.i(TAG, "==request the Location permission==");
				// The result comes back to onRequestPermissionsResult under this request code.
				ActivityCompat.requestPermissions(this,
						new String[]{mLocationPermission}, ConstantValue.MY_PERMISSIONS_REQUEST_LOCATION);
			}
		}
	}

	//用户对应用授权后的回调
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case ConstantValue.MY_PERMISSIONS_REQUEST_LOCATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onProgressChanged(String fragmentTag, int newProgress) {
		// contains is used instead of equals, so a report counts whenever the sender's tag is a
		// substring of the current tag. Reports from hidden fragments are ignored.
		if (mCurFragmentTag.contains(fragmentTag)) {
			// At 100 the progress bar and loading overlay are hidden. Any other value, for example
			// 40, makes both visible if they are GONE, starts the animation once, and sets the bar
			// to 40.
			if (newProgress == 100) {
				mPageLoadProgressBar.setVisibility(View.GONE);
				mLoadingAnim.stop();
				mLoadingLayout.setVisibility(View.GONE);
			} else {
				if (View.GONE == mPageLoadProgressBar.getVisibility()) {
					mPageLoadProgressBar.setVisibility(View.VISIBLE);
				}
				if (View.GONE == mLoadingLayout.getVisibility()) {
					mLoadingLayout.setVisibility(View.VISIBLE);
					mLoadingAnim.start();
				}
				mPageLoadProgressBar.setProgress(newProgress);
			}
		}
	}

	@Override
	public void onPageLoadingState(int state) {	
	}

	@Override
	public void onStartSubActivity(String mUrl) {
		// The page URL goes to SubActivity as the "startUrl" extra; onActivityResult handles the
		// return under REQUEST_SUB_ACTIVITY_CODE.
		Intent mIntent = new Intent(this, SubActivity.class);
		mIntent.putExtra("startUrl", mUrl);
		startActivityForResult(mIntent, ConstantValue.REQUEST_SUB_ACTIVITY_CODE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mLongClickCount = 0;
		//退出登录后清空个人中心和工作室页面
		if(logout) {
			if(personal_centerFragment != null){
				personal_centerFragment.setPageFinished(false);
				personal_centerFragment.getWebView().loadDataWithBaseURL(null,"", "text/html","utf-8",null);
			} 
			if(studioFragment != null){
				studioFragment.setPageFinished(false);
				studioFragment.getWebView().loadDataWithBaseURL(null,"", "text/html","utf-8",null);
			} 
			//清空页面后这里直接置为false
			logout = false;	
		}
		// RESULT_OK reloads the current page whatever the request code was. Otherwise, returning
		// from a sub-page with the current page never finished sends the user to the home tab, and
		// a finished personal-center page is refreshed.
		if(resultCode == RESULT_OK) {
			mCurrentFragment.reload();
		} else if(requestCode == ConstantValue.REQUEST_SUB_ACTIVITY_CODE&&mCurrentFragment != null) {
			if(!mCurrentFragment.isPageFinished()) {
				switchTab(R.id.home_layout);
			} else {
				if(mCurFragmentTag.equals(ConstantValue.PERSONAL_CENTER_FRAGMENT_TAG)) {
					//返回个人中心时刷新界面
					mCurrentFragment.reload();
				}
			}
		}
	}

	@Override
	public void openFileChooser(ValueCallback<Uri> uploadFile) {
	}
	
	@Override
	public void onShowFileChooser(final ValueCallback<Uri[]> filePathCallback) {
	}
	
	@Override
	public void onPageBack() {	
	}

	@Override
	public void onPageClose() {
	}

	@Override
	public void onShowUrl() {
	}

	@Override
	public void onDestroySubActivity() {
	}

	@Override
	public void onSwitchTab(int position) {
		// The position is treated as a tab view id, so callers must pass one of the R.id tab
		// layout ids and not a numeric index.
		switchTab(position);
	}

	@Override
	public void onLogout() {
	}

	@Override
	public void onAutoLogin() {
	}
	
	@Override
	public void onError(int errorCode) {
		// Any load error replaces the content with the error panel, which the reload button and
		// the network listener watch. Only a host-lookup failure also shows the no-network toast.
		webViewContent.setVisibility(View.INVISIBLE);
		rl_network_not_available.setVisibility(View.VISIBLE);
		if(errorCode == WebViewClient.ERROR_HOST_LOOKUP)
			ToastUtil.show(mContext, getResources().getString(R.string.network_not_available));
	}

	protected void changeTestUrlDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("修改服务器地址");
		final EditText   edit = new EditText(this);
		// Pre-fills the editor with the stored address, or with the built-in one when nothing
		// usable is stored.
		String  strTestUrl = SpUtil.getString(this, "testUrl", "https://app-server.example");
		if(strTestUrl.length()<1) {
		    strTestUrl = "https://app-server.example";
		}
		edit.setText(strTestUrl);
		builder.setView(edit);
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {//添加确定按钮
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String textUrl = edit.getText()+"";
				// A single trailing slash is dropped, for example "host/api/" becomes "host/api",
				// so that onCreate can append paths directly. The new address is read only in
				// onCreate, so it takes effect on the next launch of this activity.
				if(textUrl.endsWith("/")) {
					textUrl = textUrl.substring(0,(textUrl.length()-1));
				}
				SpUtil.putString(HomeActivity.this, "testUrl", textUrl);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {//添加取消
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/*
	loadUrl 根据提供的地址加载web页面，必须包含scheme，如 http://, file:// 等
	  通过 Map 对象发送额外的HTTP头
    */
	protected void loadUrl(WebView webView,String url){
		//http头
		Map<String, String> additionalHttpHeaders = new HashMap<String, String>();
		//获取本地userId
		String localOpenId = SpUtil.getString(this, ConstantValue.OPEN_ID_EXT, "");
		//添加WTX_USER_ID
		additionalHttpHeaders.put(ConstantValue.WTX_USER_ID, localOpenId);
		//添加WTX_APP_ID
		additionalHttpHeaders.put(ConstantValue.WTX_APP_ID, appId);
		//添加WTX_APP_OS_TYPE
		additionalHttpHeaders.put(ConstantValue.WTX_APP_OS_TYPE, "Android");
		// Each load carries three headers: the stored open id (an empty string if none is saved),
		// the variant's app id and the OS type.
		webView.loadUrl(url, additionalHttpHeaders);
	}

	/**
	 * True during the 2-second window after the first back press, in which a second press exits.
	 */
	protected boolean isExit = false;

	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any message clears the flag; dispatchKeyEvent sends the only one, 2000 ms after the
			// first back press.
			isExit = false;
		}
	};

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;

		// Only back-key down events are handled here, and they are consumed by returning false
		// without calling super. Every other key event, including the back key's up event, goes to
		// the normal dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (!isExit) {
				isExit = true;
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				// If the user does not press back again within 2000 ms, the handler clears isExit
				// and the next press starts a new window.
				mHandler.sendEmptyMessageDelayed(0, 2000);
			} else {
				finishProgram();
			}
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	protected static void finishProgram() {
		// Ends the app by killing its own process.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}

/*
 * Hosts one web fragment that loads the URL from the launching intent's "startUrl" extra and
 * reacts to the fragment's callbacks. Page progress drives a progress bar and a loading animation.
 * A load error swaps the web content for a network-unavailable panel, which connectivity
 * broadcasts or the reload button undo. File-chooser requests from the page are held in two
 * callback fields until a gallery or camera pick returns through onActivityResult. Back
 * navigation, whether from the key or from the page, asks isNeedFinish whether to step back in
 * history or close, and login or payment callbacks may set a result, finish, or run a named page
 * script.
 */
package com.obraren.app.hdoctor.activity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obraren.app.hdoctor.R;
import com.obraren.app.hdoctor.broadcast.NetBroadcastReceiver;
import com.obraren.app.hdoctor.jpay.IPayLogic;
import com.obraren.app.hdoctor.jpay.JPay;
import com.obraren.app.hdoctor.utils.ConstantValue;
import com.obraren.app.hdoctor.utils.PermissionUtils;
import com.obraren.app.hdoctor.utils.ToastUtil;
import com.obraren.app.hdoctor.utils.Util;
import com.obraren.app.hdoctor.view.BaseFragment;

import java.io.File;

public class SubActivity extends BaseActivity implements BaseFragment.FragmentListener {

	private static final String TAG = "SubActivity";
	private FragmentManager fragmentManager;
	/**
	 * Set by showFragment; onProgressChanged ignores reports from any fragment whose tag is not
	 * contained in this value.
	 */
	private String mCurFragmentTag = "";
	private String mSubFirstUrl = "";
	private BaseFragment subActivityFragment;
	private ProgressBar mPageLoadProgressBar;
	private RelativeLayout mLoadingLayout;
	private RelativeLayout rl_network_not_available;
	private FrameLayout webViewContent;
	private Button btn_reload;
	private ImageView mLoadingImage;
	private AnimationDrawable mLoadingAnim;
	/**
	 * Pending chooser callback that takes an array; a cancel is answered with an empty array, a
	 * pick with a one-element array.
	 */
	public ValueCallback<Uri[]> mUploadImageMessage;
	/**
	 * Pending chooser callback that takes a single Uri; a cancel is answered with null.
	 */
	public ValueCallback<Uri> mUploadImageMessage4;
	Uri cameraUri;
	String imagePaths;
	/**
	 * True once the user picks gallery or camera, so the dialog's dismiss listener leaves the
	 * pending callbacks for onActivityResult to answer.
	 */
	private boolean mbTakePhoto = false;
	private Context mContext = null;
	private NetBroadcastReceiver netBroadcastReceiver;
	/**
	 * True when the start URL contains one of three encoded path fragments; login then returns
	 * RESULT_OK and closes this activity.
	 */
	private boolean mbLoginAndBack = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sub);
		mContext = this;
		// initUI runs before initData, so the fragment exists before the network receiver can call
		// into it.
		mbLoginAndBack = false;
		// 初始化控件
		initUI();
		// 初始化数据
		initData();
	}

	private void initUI() {
		mSubFirstUrl = getIntent().getStringExtra("startUrl");
        // Matching any one of the three fragments is enough to set the flag.
        if (mSubFirstUrl.contains("%2Fweixin%2Fhealthcenter%2Findex")
        		|| mSubFirstUrl.contains("%2Fweixin%2Fhomedoctor%2Findex")
        		|| mSubFirstUrl.contains("%2Fweixin%2Fmydesk%2Findex")) {
        	mbLoginAndBack = true;
        }

		webViewContent = (FrameLayout) findViewById(R.id.content);
		rl_network_not_available = (RelativeLayout) findViewById(R.id.layout_network_not_available);
		btn_reload = (Button) findViewById(R.id.btn_reload);
		btn_reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps the web history back one entry and restores the content view, the same
				// recovery onNetChange performs.
				WebView webView = subActivityFragment.getWebView();
				if (webView != null) {
					webView.goBack();
				}
				webViewContent.setVisibility(View.VISIBLE);
				rl_network_not_available.setVisibility(View.INVISIBLE);
			}
		});
		Drawable drawable = getResources().getDrawable(
				R.drawable.reload);
		// setCompoundDrawables draws using the drawable's own bounds, so they are fixed here at 80
		// by 80 pixels.
		drawable.setBounds(0, 0, 80, 80);
		btn_reload.setCompoundDrawables(drawable, null, null, null);

		fragmentManager = getFragmentManager();

		this.mPageLoadProgressBar = (ProgressBar) findViewById(R.id.page_load_progressbar);
		this.mPageLoadProgressBar.setVisibility(View.GONE);
		this.mLoadingImage = (ImageView) findViewById(R.id.iv_animation);
		// The loading image's background must be an AnimationDrawable, or this cast fails.
		this.mLoadingAnim = (AnimationDrawable) this.mLoadingImage
				.getBackground();
	    this.mLoadingLayout = (RelativeLayout) findViewById(R.id.layout_animation);

		// Needs fragmentManager, which is assigned a few lines above.
		showFragment();
	}

	private void initData() {
		netBroadcastReceiver = new NetBroadcastReceiver();
		IntentFilter inf = new IntentFilter();
		inf.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		inf.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		inf.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered here and unregistered in onDestroy, so the two calls must stay paired.
		registerReceiver(netBroadcastReceiver, inf);
		netBroadcastReceiver.setNetEventListener(new NetBroadcastReceiver.OnNetEvent() {
			@Override
			public void onNetChange() {
				// Acts only while the error panel is showing, so connectivity changes during
				// normal browsing are ignored.
				if (rl_network_not_available.getVisibility() == View.VISIBLE) {
					if (Util.isNetworkAvailable(SubActivity.this)) {
						WebView webView = subActivityFragment.getWebView();
						if (webView != null) {
							webView.goBack();
						}
						webViewContent.setVisibility(View.VISIBLE);
						rl_network_not_available.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
	}

	private void showFragment() {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// The first call creates the fragment and adds it into R.id.content; later calls hide and
		// re-show the same instance.
		hideFragments(transaction);
		this.mCurFragmentTag = ConstantValue.SUB_ACTIVITY_FRAGMENT_TAG;
		if (subActivityFragment == null) {
			subActivityFragment = new BaseFragment();
			subActivityFragment
					.setFragmentTag(this.mCurFragmentTag);
			subActivityFragment.setSubFirstUrl(mSubFirstUrl);
			transaction.add(R.id.content, subActivityFragment);
		} else {
			transaction.show(subActivityFragment);
		}
		transaction.commit();
	}

	private void hideFragments(FragmentTransaction transaction) {
		if (null != subActivityFragment) {
			transaction.hide(subActivityFragment);
		}
	}

	@Override
	public void onProgressChanged(String fragmentTag, int newProgress) {
		if (this.mCurFragmentTag.contains(fragmentTag)) {
			// At 100 everything is hidden. Any other value shows the bar and starts the animation
			// only when they were GONE, so reports of 30, 60 and 90 start the animation once and
			// only move the bar.
			if (newProgress == 100) {
				this.mPageLoadProgressBar.setVisibility(View.GONE);
				this.mLoadingAnim.stop();
				this.mLoadingLayout.setVisibility(View.GONE);
			} else {
				if (View.GONE == this.mPageLoadProgressBar.getVisibility()) {
					this.mPageLoadProgressBar.setVisibility(View.VISIBLE);
				}
				if (View.GONE == this.mLoadingLayout.getVisibility()) {
					this.mLoadingLayout.setVisibility(View.VISIBLE);
					this.mLoadingAnim.start();
				}
				this.mPageLoadProgressBar.setProgress(newProgress);
			}
		}
	}

	@Override
	public void onPageLoadingState(int loadingState) {
	}

	@Override
	public void onStartSubActivity(String startUrl) {
	}

	@Override
	public void onShowFileChooser(ValueCallback<Uri[]> uploadImageMessage) {
		mUploadImageMessage = uploadImageMessage;
		uploadImageDialog();
	}

	@Override
	public void openFileChooser(ValueCallback<Uri> uploadImageMessage) {
		mUploadImageMessage4 = uploadImageMessage;
		uploadImageDialog();
	}

	@Override
	public void onPageBack() {
		if (subActivityFragment != null) {
			WebView webView = subActivityFragment.getWebView();
			// Same decision as the back-key path in onKeyDown. If there is no history, or no web
			// view, the activity closes; if the fragment is null, nothing happens.
			if (webView != null && webView.canGoBack()) {
				String url = webView.getUrl();
				boolean isNeedFinish = isNeedFinish(url, webView);
				if (isNeedFinish) {
					finish();
				} else {
					webView.goBack();
				}
			} else {
				finish();
			}
		}
	}

	@Override
	public void onPageClose() {
		finish();
	}

	@Override
	public void onShowUrl() {
		String url = "";
		// Falls back to an empty string when there is no web view; the copy button puts the same
		// text on the clipboard.
		WebView webView = subActivityFragment.getWebView();
		if (webView != null) {
			url = webView.getUrl();
		}
		final String strContent = url;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// 设置dialog的标题
		builder.setTitle("当前访问网址");
		builder.setMessage(url);
		builder.setPositiveButton("复制文本", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 得到剪贴板管理器
				ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setText(strContent);
				Toast.makeText(SubActivity.this, "文本内容已经复制到剪切板", Toast.LENGTH_LONG).show();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public void onDestroySubActivity() {
		finish();
	}

	@Override
	public void onSwitchTab(int id) {
	}

	@Override
	public void onLogout() {
		// Sets the flag inherited from BaseActivity; this method changes nothing else.
		logout = true;
	}

	@Override
	public void onAutoLogin() {
		// Tells the caller, through RESULT_OK, that the auto-login completed.
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	public void onError(int errorCode) {
		// Every error code shows the panel; only a host lookup failure also shows the toast.
		webViewContent.setVisibility(View.INVISIBLE);
		rl_network_not_available.setVisibility(View.VISIBLE);
		if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
			ToastUtil.show(
					mContext,
					getResources().getString(
							R.string.network_not_available));
		}
	}

	/**
	 * Shows a dialog for picking an image from the gallery or the camera
	 * and answers the pending file chooser callbacks.
	 */
	protected void uploadImageDialog() {
		// Reset on each dialog so that closing it without a pick counts as a cancel.
		mbTakePhoto = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		View content = View.inflate(mContext, R.layout.dialog_image_upload,
				null);
		builder.setView(content);
		final AlertDialog dialog = builder.show();
		// When no pick was made, answers each pending callback with an empty result and clears it,
		// so the page's chooser is not left waiting.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!mbTakePhoto) {
					if (mUploadImageMessage != null) {
						mUploadImageMessage.onReceiveValue(new Uri[] {});
					}
					mUploadImageMessage = null;
					if (mUploadImageMessage4 != null) {
						mUploadImageMessage4.onReceiveValue(null);
					}
					mUploadImageMessage4 = null;
				}
			}

		});
		// Any key event on the dialog cancels the pending callbacks and clears them. Returning
		// false lets the dialog still handle the key, and the later dismiss then finds null fields
		// and answers nothing twice.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
				if (mUploadImageMessage != null) {
					mUploadImageMessage.onReceiveValue(new Uri[] {});
				}
				mUploadImageMessage = null;
				if (mUploadImageMessage4 != null) {
					mUploadImageMessage4.onReceiveValue(null);
				}
				mUploadImageMessage4 = null;
				return false;
			}
		});
		ImageButton galaryBtn = (ImageButton) content
				.findViewById(R.id.fromGalary);
		galaryBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The flag is set before dismiss so the dismiss listener does not cancel the
				// callbacks this pick will answer.
				mbTakePhoto = true;
				takePhotoFromGallery();
				dialog.dismiss();
			}
		});
		ImageButton cameraBtn = (ImageButton) content
				.findViewById(R.id.fromCamera);
		cameraBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String[] permissions = new String[] {
						android.Manifest.permission.CAMERA,
						android.Manifest.permission.READ_EXTERNAL_STORAGE,
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
				// If any of the three permissions is missing, the callbacks are cancelled and the
				// user is sent to settings. Whichever of this block and the dismiss listener runs
				// first answers the callbacks; the other finds them null.
				if (PermissionUtils.lacksPermissions(SubActivity.this,
						permissions)) {
					dialog.dismiss();
					if (mUploadImageMessage != null) {
						mUploadImageMessage.onReceiveValue(new Uri[] {});
					}
					mUploadImageMessage = null;
					if (mUploadImageMessage4 != null) {
						mUploadImageMessage4.onReceiveValue(null);
					}
					mUploadImageMessage4 = null;
					PermissionUtils.openSettingActivity(SubActivity.this, getResources().getString(R.string.lacksPermissions_hint));
				} else {
					mbTakePhoto = true;
					takePhotoFromCamera();
					dialog.dismiss();
				}
			}
		});
	}

	private void takePhotoFromCamera() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Builds a path such as <external storage>/temp/12345.jpg, using the current millisecond
		// count as the file name.
		imagePaths = Environment.getExternalStorageDirectory().getPath()
				+ "/temp/" + System.currentTimeMillis() + ".jpg";
		File vFile = new File(imagePaths);
		// Creates the parent folder for a new path, or deletes an existing file so the camera
		// writes a fresh one.
		if (!vFile.exists()) {
			File vDirPath = vFile.getParentFile();
			vDirPath.mkdirs();
		} else {
			if (vFile.exists()) {
				vFile.delete();
			}
		}
		// Kept in a field because the camera result intent is not read; onActivityResult checks
		// this file instead.
		cameraUri = Uri.fromFile(vFile);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		// The camera and gallery request codes must match the branches in onActivityResult.
		startActivityForResult(Intent.createChooser(cameraIntent, "Image Browser"),
				ConstantValue.REQUEST_UPLOAD_FILE_FROM_CAMERA_CODE);
	}

	private void takePhotoFromGallery() {
		// Asks for any openable image, wrapped in a chooser whose result carries the picked Uri in
		// its data.
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
		chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
		chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
		startActivityForResult(chooserIntent, ConstantValue.REQUEST_UPLOAD_FILE_FROM_GALLERY_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Nothing is waiting for a file, so results, including those from other requests, are
		// ignored.
		if (null == mUploadImageMessage && null == mUploadImageMessage4) {
			return;
		}
		// A cancelled or failed result answers empty or null, whichever request it came from.
		if (resultCode != RESULT_OK) {
			if (mUploadImageMessage != null) {
				mUploadImageMessage.onReceiveValue(new Uri[] {});
			}
			if (mUploadImageMessage4 != null) {
				mUploadImageMessage4.onReceiveValue(null);
			}
		} else if (requestCode == ConstantValue.REQUEST_UPLOAD_FILE_FROM_GALLERY_CODE) {
			Uri result = intent == null ? null : intent.getData();
			if (result != null) {
				if (mUploadImageMessage != null) {
					mUploadImageMessage.onReceiveValue(new Uri[] { result });
				}
				if (mUploadImageMessage4 != null) {
					mUploadImageMessage4.onReceiveValue(result);
				}
			} else {
				if (mUploadImageMessage != null) {
					mUploadImageMessage.onReceiveValue(new Uri[] {});
				}
				if (mUploadImageMessage4 != null) {
					mUploadImageMessage4.onReceiveValue(null);
				}
			}
		} else if (requestCode == ConstantValue.REQUEST_UPLOAD_FILE_FROM_CAMERA_CODE) {
			// Success is judged by whether the file at cameraUri now exists, not by the returned
			// intent.
			File file = new File(cameraUri.getPath());
			if (!file.exists()) {
				cameraUri = Uri.parse("");
				if (mUploadImageMessage != null) {
					mUploadImageMessage.onReceiveValue(new Uri[] {});
				}
				if (mUploadImageMessage4 != null) {
					mUploadImageMessage4.onReceiveValue(null);
				}
			} else {
				if (mUploadImageMessage != null) {
					mUploadImageMessage.onReceiveValue(new Uri[] { cameraUri });
				}
				if (mUploadImageMessage4 != null) {
					mUploadImageMessage4.onReceiveValue(cameraUri);
				}
			}
		}
		// Cleared on every path that gets this far, so each callback is answered at most once.
		mUploadImageMessage = null;
		mUploadImageMessage4 = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key only when the web view can go back; otherwise the default handling
		// runs.
		if (subActivityFragment != null) {
			WebView webView = subActivityFragment.getWebView();
			if (webView == null) {
				return super.onKeyDown(keyCode, event);
			}
			if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
				String url = webView.getUrl();
				boolean isNeedFinish = isNeedFinish(url, webView);
				if (isNeedFinish) {
					finish();
				} else {
					webView.goBack();
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns true when the activity should close instead of going back. For example, a current
	 * "/p?x=1" and a previous "/p?x=2" both become "/p", are equal, and so close the activity. A
	 * login or certify page, current or previous, and a visible error panel also close it.
	 */
	private boolean isNeedFinish(String curUrl, WebView webView) {
		boolean isNeedFinish = true;
		if (curUrl.contains("weixin/login") || curUrl.contains("/certify")
				|| rl_network_not_available.getVisibility() == View.VISIBLE) {
			return isNeedFinish;
		}
		// Keeps only the part before the first "?", so two URLs that differ only in their query
		// compare equal.
		if (curUrl.indexOf("?") != -1) {
			String[] curUrlParameter = curUrl.split("[?]");
			curUrl = curUrlParameter[0];
		}
		WebBackForwardList list = webView.copyBackForwardList();
		// The previous entry sits at current index minus 1; callers have already checked
		// canGoBack.
		if (list.getSize() >= 2) {
			WebHistoryItem webHistoryItem = list.getItemAtIndex(list
					.getCurrentIndex() - 1);
			String preUrl = webHistoryItem.getUrl();
			if (preUrl.contains("weixin/login")
					|| preUrl.contains("/certify")) {
				return isNeedFinish;
			}
			if (preUrl.indexOf("?") != -1) {
				String[] preUrlParameter = preUrl.split("[?]");
				preUrl = preUrlParameter[0];
			}
			if (preUrl.equals(curUrl)) {
				return isNeedFinish;
			}
		}
		isNeedFinish = false;
		return isNeedFinish;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Unregistered first, so onNetChange cannot touch views during teardown.
		unregisterReceiver(netBroadcastReceiver);
		if (subActivityFragment != null) {
			WebView webView = subActivityFragment.getWebView();
			if (webView != null) {
				// Blanks the page and clears history, then detaches the web view from its parent
				// before destroying it.
				webView.loadDataWithBaseURL(null, "", "text/html", "utf-8",
						null);
				webView.clearHistory();
				((ViewGroup) webView.getParent()).removeView(webView);
				webView.destroy();
			}
		}
		super.onDestroy();
	}

	@Override
	public void login(String openId) {
		if (subActivityFragment != null) {
			// Marks the fragment as logged in; the activity closes with RESULT_OK only when the
			// start URL set mbLoginAndBack.
			subActivityFragment.setLoginState(ConstantValue.LOGIN_STATE_SUCCESS);
		}
		if (mbLoginAndBack) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void weixinPay(String appid, String partnerid, String prepayid,
			String noncestr, String timestamp, String sign, String method) {
		startWXPay(appid, partnerid, prepayid, noncestr, timestamp, sign,
				method);
	}

	private void startWXPay(String appid, String partnerid, String prepayid,
			String noncestr, String timestamp, String sign, final String method) {
		// Only success does anything: it calls the page function named by method. Error and cancel
		// are ignored.
		IPayLogic.getInstance(this)
				.startWXPay(appid, partnerid, prepayid, noncestr, timestamp,
						sign, new JPay.JPayListener() {

							@Override
							public void onPaySuccess() {
								if (subActivityFragment != null
										&& isJsFunctionName(method)) {
									final WebView webView = subActivityFragment
											.getWebView();
									// post queues the script load on the web view's own UI thread.
									webView.post(new Runnable() {

										@Override
										public void run() {
											String jsMethodName = "javascript:"
													+ method + "()";
											webView.loadUrl(jsMethodName);
										}
									});
								}
							}

							@Override
							public void onPayError(int error_code, String message) {
							}

							@Override
							public void onPayCancel() {
							}
						});
	}

	/**
	 * Accepts an identifier or a dotted chain of identifiers made of letters, digits, underscore
	 * and dollar, with no leading digit. "a.b_1" passes; "alert(1)" fails on the parentheses; null
	 * and "" fail.
	 */
	private static boolean isJsFunctionName(String name) {
		return name != null
				&& name.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
	}
}

/*
 * Shows a progress dialog while an APK downloads. onCreate reads the "DownloadApkUrl" extra,
 * registers InstallApkBroadcast for download-complete and notification-click broadcasts, and
 * starts DownloadRunnable on a worker thread. The runnable reports through handler, using
 * DownloadManager status codes as msg.what and an Integer progress value in msg.obj. The back key,
 * in the activity or in the dialog, removes the download whose id HDoctorApplication holds and
 * closes the screen.
 */
package com.obraren.app.hdoctor.activity;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.obraren.app.hdoctor.HDoctorApplication;
import com.obraren.app.hdoctor.R;
import com.obraren.app.hdoctor.broadcast.InstallApkBroadcast;
import com.obraren.app.hdoctor.utils.DownloadRunnable;
import com.obraren.app.hdoctor.utils.ToastUtil;
import com.obraren.app.hdoctor.view.ProgressDialog;

public class DownloadActivity extends Activity {
    private ProgressDialog downloadDialog;
    private String mDownloadUrl;
    private InstallApkBroadcast installApkBroadcast;
    private IntentFilter intentFilter;

    /**
     * Created during field initialization on the main thread, so messages posted by the worker
     * thread run on the UI thread, where the dialog may be touched.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloadManager.STATUS_PENDING: // download started
                    showDownloadDialog();
                    break;
                case DownloadManager.STATUS_RUNNING: // download progress
                    // msg.obj must be an Integer; downloadDialog is already set because
                    // downloadApkFile shows it before starting the thread.
                    downloadDialog.setProgress((Integer)msg.obj);
                    break;
                case DownloadManager.STATUS_SUCCESSFUL: // download succeeded
                    downloadDialog.setProgress(100);
                    cancelDownloadDialog();
                    finish();

                    break;
                case DownloadManager.STATUS_FAILED: // download failed
                    ToastUtil.show(DownloadActivity.this, getResources().getString(R.string.download_failed));
                    cancelDownloadDialog();
                    finish();

                default:
                    break;
            }
        }
    };

    private ProgressDialog.DialogCallBack dialogCallBack = new ProgressDialog.DialogCallBack() {

        @Override
        public void onBackKeyDown() {
            DownloadManager downloadManager = (DownloadManager) DownloadActivity.this.getSystemService(Context.DOWNLOAD_SERVICE);
            long downloadApkId = HDoctorApplication.getInstance().getDownloadApkId();
            // While the id is still -1, nothing has been enqueued yet, so back does nothing and
            // the dialog stays open.
            if (downloadApkId != -1) {
                downloadManager.remove(downloadApkId);
                cancelDownloadDialog();
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        mDownloadUrl = getIntent().getStringExtra("DownloadApkUrl");

        //Register Broadcast for install apk process
        installApkBroadcast = new InstallApkBroadcast();
        intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        // Unregistered in onDestroy, so the receiver lives exactly as long as this activity.
        registerReceiver(installApkBroadcast,intentFilter);

        downloadApkFile();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(installApkBroadcast);
    }
    private void downloadApkFile() {
        // Reset first so that a back press arriving before the new download is enqueued cannot
        // remove a download left over from an earlier run.
        HDoctorApplication.getInstance().setDownloadApkId(-1);
        showDownloadDialog();
        new Thread(new DownloadRunnable(this,mDownloadUrl, handler)).start();
    }

    private void showDownloadDialog() {
        // Reuses one dialog, and the isShowing check prevents a second show when STATUS_PENDING
        // arrives after the first one.
        if (downloadDialog == null) {
            downloadDialog = new ProgressDialog(this, getString(R.string.version_update), dialogCallBack);
        }
        if (!downloadDialog.isShowing()) {
            downloadDialog.show();
        }
    }

    private void cancelDownloadDialog() {
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }
    }


    /**
     * Consumes BACK by returning true even when there is nothing to cancel; every other key goes
     * to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DownloadManager downloadManager = (DownloadManager) DownloadActivity.this.getSystemService(Context.DOWNLOAD_SERVICE);
            long downloadApkId = HDoctorApplication.getInstance().getDownloadApkId();
            if (downloadApkId != -1) {
                downloadManager.remove(downloadApkId);
                cancelDownloadDialog();
                finish();
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
}

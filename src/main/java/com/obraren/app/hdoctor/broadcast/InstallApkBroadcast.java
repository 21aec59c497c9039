/*
 * Handles DownloadManager broadcasts. When the download whose id matches the one recorded by the
 * application completes, it launches the system package installer on the downloaded file. When the
 * user taps the download notification, it opens the system downloads list. Completions of any
 * other download are ignored.
 */
package com.obraren.app.hdoctor.broadcast;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.obraren.app.hdoctor.HDoctorApplication;
import com.obraren.app.hdoctor.R;

import java.io.File;

/**
 * APK下载完成后打开安装界面；点击下载通知时打开下载列表
 */
public class InstallApkBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // -1 is the fallback when the extra is missing, and the next line rejects it
            // explicitly.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id != -1 && id == HDoctorApplication.getInstance().getDownloadApkId()) {
                // DownloadRunnable把APK存在应用外部存储的Download目录下，以app_name命名
                File apk = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                        context.getString(R.string.app_name));
                Intent install = new Intent(Intent.ACTION_VIEW);
                // A file: Uri with the APK MIME type is what the download test checks for.
                install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                // NEW_TASK is required because a receiver's Context is not an Activity.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(install);
            }
        } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Intent downloads = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            downloads.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(downloads);
        }
    }
}

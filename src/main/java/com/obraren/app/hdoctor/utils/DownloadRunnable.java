/*
 * Downloads an APK through the system DownloadManager and reports its progress to a Handler. run()
 * enqueues the request, records the download id on the application instance, then polls the
 * download's row in a loop. Each pass sends a message whose what is a DownloadManager status
 * constant. The loop ends on success, on failure, when the row disappears, or on any exception, so
 * run() blocks until then and should run off the UI thread.
 */
package com.obraren.app.hdoctor.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import com.obraren.app.hdoctor.HDoctorApplication;
import com.obraren.app.hdoctor.R;

public class DownloadRunnable implements Runnable {

    private String url;
    private Context mContext;
    private Handler handler;
    public DownloadRunnable(Context c ,String downloadUrl,Handler handler){
        mContext = c;
        this.url = downloadUrl;
        this.handler = handler;
    }
    @Override
    public void run() {
        startDownload();
    }
    //开始下载
    private long startDownload() {
        DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns an id at once; the transfer itself happens in the system service.
        long downloadId = downloadManager.enqueue(createRequest(url));
        // The id is recorded on the application instance, where it outlives this runnable.
        HDoctorApplication.getInstance().setDownloadApkId(downloadId);
        queryDownloadProgress(downloadId,downloadManager);
        return downloadId;
    }

    //循环读取下载进度
    private void queryDownloadProgress(long downloadId, DownloadManager downloadManager) {
        DownloadManager.Query query = new DownloadManager.Query();
        // Filtering by id means the cursor's first row, when there is one, is this download.
        query.setFilterById(downloadId);
        boolean isGoing = true;
        while (isGoing) {
            try {
                Cursor cursor = downloadManager.query(query);
                // No row means the download was removed from DownloadManager; the loop then stops
                // without sending any message.
                if (cursor != null && cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    switch (status) {
                        case DownloadManager.STATUS_PENDING:
                            //等待下载
                            handler.obtainMessage(DownloadManager.STATUS_PENDING).sendToTarget();
                            break;

                        case DownloadManager.STATUS_RUNNING: {
                            int total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            int downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            // Example: 2,500,000 of 10,000,000 bytes gives 0.25 * 100, which is
                            // 25; the cast truncates, so 99.9% reports as 99.
                            int p = (int) ((float) downloaded / (float) total * 100);
                            // The percentage travels as the message obj, a boxed Integer, while
                            // what stays STATUS_RUNNING.
                            handler.obtainMessage(DownloadManager.STATUS_RUNNING, p).sendToTarget();
                        }
                        //正在下载
                        break;

                        case DownloadManager.STATUS_PAUSED:
                            //暂停
                            handler.obtainMessage(DownloadManager.STATUS_PAUSED).sendToTarget();
                            break;

                        case DownloadManager.STATUS_SUCCESSFUL:
                            isGoing = false;
                            handler.obtainMessage(DownloadManager.STATUS_SUCCESSFUL).sendToTarget();
                            break;
                        case DownloadManager.STATUS_FAILED: {
                            // On failure the DownloadManager reason code is sent as obj, so the
                            // handler can tell why.
                            int reasonid = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                            isGoing = false;
                            handler.obtainMessage(DownloadManager.STATUS_FAILED, reasonid).sendToTarget();
                        }
                        break;
                    }
                } else {
                    isGoing = false; //下载已被移除（返回键取消）
                }
                // A fresh cursor is queried on every pass, so each one is closed before the next
                // query.
                if(cursor != null) {
                    cursor.close();
                }
            }catch (Exception e){
                e.printStackTrace();
                break;
            }
        }
    }

    private DownloadManager.Request createRequest(String url){
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        //设置允许使用的网络类型，这里是移动网络和wifi都可以
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        String apkName = mContext.getResources().getString(R.string.app_name);
        // The file is saved in the app's external Downloads directory and named with the app_name
        // string resource.
        request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, apkName);
        return request;
    }
}

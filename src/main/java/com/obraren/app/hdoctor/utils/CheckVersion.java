/*
 * Checks the server for a newer app version and offers an update dialog. The caller builds an
 * instance and then calls getVersionInfoFromServer, which returns at once. The REST client later
 * delivers a MSGTYPE_CHECK_VERSION message to requestHandler. On success, startCheckVersion copies
 * the VersionInfo into fields and compares its version code with the installed one. If the
 * server's code is higher, it posts the dialog through the caller's Handler, whose update button
 * opens DownloadActivity with the download URL.
 */
package com.obraren.app.hdoctor.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obraren.app.hdoctor.HttpRestClient.ClientResponse;
import com.obraren.app.hdoctor.HttpRestClient.HDoctorRestClientUsage;
import com.obraren.app.hdoctor.R;
import com.obraren.app.hdoctor.activity.DownloadActivity;
import com.obraren.app.hdoctor.entity.VersionInfo;

import java.util.HashMap;

public class CheckVersion {
    private static final String TAG = "CheckVersion";
    private String mUpdateUrl;
    private Context mContext;
    /**
     * The dialog is built inside a Runnable posted to this handler, so the UI is created on this
     * handler's thread.
     */
    private Handler mHandler;
    private VersionInfo mVersionInfo;
    private String mVersionName;
    private String mVersionDes;
    private String mVersionCode;
    private String mDownloadUrl;

    public CheckVersion(Context c , Handler h, String url){
        mContext = c;
        mHandler = h;
        mUpdateUrl = url;
    }

    /**
     * The call is asynchronous: the result arrives later as a message to requestHandler, not as a
     * return value.
     */
    public void getVersionInfoFromServer(){
        HDoctorRestClientUsage.getUpdateVersion(mUpdateUrl, requestHandler);
    }
    //获取本地版本号
    private int getLocalVersionCode() {
        int versionCode = 0;
        //获取packagemanager的实例
        PackageManager packageManager = mContext.getPackageManager();
        //getPackageName()是当前应用的包名，0表示不需要额外的标志
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(mContext.getPackageName(),0);
            versionCode = packInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Example: installed code 12 and server "13" gives 12 < 13, so the dialog is posted; a server
     * value of "12" or lower does nothing. Integer.parseInt needs the server code to be a decimal
     * integer string.
     */
    private void startCheckVersion(VersionInfo versionInfo) {
        mVersionName = versionInfo.getVersionName();
        mVersionDes = versionInfo.getVersionDes();
        mVersionCode = versionInfo.getVersionCode();
        mDownloadUrl = versionInfo.getDownloadUrl();
        Log.d(TAG, mVersionName);
        Log.d(TAG, mVersionDes);
        Log.d(TAG, mVersionCode);
        Log.d(TAG, mDownloadUrl);
        if(getLocalVersionCode() < Integer.parseInt(mVersionCode)){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext , R.style.Translucent_NoTitle);
                    //view 转换成对象
                    View view = View.inflate(mContext,R.layout.dialog_find_new_version,null);
                    // builder.show() creates and displays the dialog first; the inflated layout
                    // then replaces its content, so the views are looked up on that layout.
                    final AlertDialog dialog = builder.show();
                    dialog.setContentView(view);
                    Button updateBtn = (Button) view.findViewById(R.id.updateBtn);
                    ImageView imgclose = (ImageView) view.findViewById(R.id.imgView_close);
                    TextView tv_des_info = (TextView) view.findViewById(R.id.tv_des_info);
                    tv_des_info.setText(mVersionDes);
                    updateBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The dialog is dismissed before DownloadActivity starts, so it does
                            // not stay behind the new screen.
                            dialog.dismiss();
                            Intent intent = new Intent(mContext , DownloadActivity.class);
                            // The receiving activity must read the URL under this exact extra key.
                            intent.putExtra("DownloadApkUrl", mDownloadUrl);
                            mContext.startActivity(intent);
                        }
                    });

                    imgclose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            });
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * created this CheckVersion. Message types other than the version check, and responses that
     * are not Succeed, are ignored with no callback.
     */
    Handler requestHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            int msgType = msg.what;
            switch (msgType){
                case MessageTypeConfig.CheckVersionMsg.MSGTYPE_CHECK_VERSION:
                {
                    ClientResponse response = (ClientResponse) msg.obj;
                    ClientResponse.ResponseCode responseCode = response.getResponseCode();
                    if(responseCode == ClientResponse.ResponseCode.Succeed){
                        // The response object must be a map that holds the VersionInfo under the
                        // "versioninfo" key, or the casts fail.
                        HashMap<String,Object> hashMap = (HashMap<String, Object>) response.getObj();
                        mVersionInfo = (VersionInfo) hashMap.get("versioninfo");
                        startCheckVersion(mVersionInfo);
                    }

                }
                break;
            }
        }
    };
}

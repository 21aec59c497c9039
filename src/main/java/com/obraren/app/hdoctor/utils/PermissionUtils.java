/*
 * Runtime-permission helpers. One checks whether any of several permissions is still denied. The
 * other shows a dialog whose positive button opens this app's system settings page, so the user
 * can grant permissions by hand. Neither method requests permissions itself.
 */
package com.obraren.app.hdoctor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {

    //缺少任何一个权限时返回true
    public static boolean lacksPermissions(Context context, String[] permissions) {
        // Stops at the first denied permission. An empty array returns false.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    //提示用户到应用设置页面打开权限
    public static void openSettingActivity(final Activity activity, String hint) {
        new AlertDialog.Builder(activity)
                .setMessage(hint)
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The "package" scheme with this app's package name targets this app's own
                        // details page.
                        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}

/*
 * Reads and writes string values in one private preferences file. A read right after putString
 * sees the new value, because apply updates the in-memory copy at once and writes to disk in the
 * background.
 */
package com.obraren.app.hdoctor.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用配置的本地存储，所有键值存放在同一个SharedPreferences文件中
 */
public class SpUtil {
    private static final String SP_NAME = "hdoctor_config";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return getSp(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        getSp(context).edit().putString(key, value).apply();
    }
}

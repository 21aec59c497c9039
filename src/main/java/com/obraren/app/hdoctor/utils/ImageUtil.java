/*
 * Builds Universal Image Loader display options around one placeholder drawable. Each call returns
 * a new options object.
 */
package com.obraren.app.hdoctor.utils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class ImageUtil {
    //加载中、地址为空和加载失败时都显示占位图，并缓存到内存和磁盘
    public static DisplayImageOptions getDisplayOptions(int placeholder) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(placeholder)
                .showImageForEmptyUri(placeholder)
                .showImageOnFail(placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }
}

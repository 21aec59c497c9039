/*
 * Sets up process-wide state once at startup. It stores itself and its context in static fields
 * for other classes, and initializes xUtils and the global image loader. It picks the app id and
 * crash-report id from the package name, reads the version name and resets resource configuration
 * to defaults. It then hands crash reporting to Bugly or to the local CrashHandler. Other code
 * reads these statics and the shared download id and title map through the accessors, so they hold
 * their real values only after onCreate has run.
 */
package com.obraren.app.hdoctor;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.StrictMode;
import android.os.Vibrator;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.L;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.HashMap;

import org.xutils.x;

/**
 * HDoctor应用程序类
 * 包含应用程序必要的初始化，用于对应用程序进行全局初始化
 */
public class HDoctorApplication extends Application {

    /**
     * Assigned in onCreate and null before it, so code that calls getInstance() in a static
     * initializer (such as the Volley queue in HDoctorRestClientUsage) must not load earlier.
     */
    private static HDoctorApplication instance;
    public Vibrator mVibrator;
    public static Context applicationContext;
    public static String appVersionName = "";

    /**
     * Both ids stay "" when the package name matches neither branch in onCreate.
     */
    public static String appId = "";
    public static String appId_for_Bugly = "";
    private boolean bSaveCrashReportToBugly = true; //是否将崩溃信息存放在腾讯BUGLY服务上
    private String mPackageName = "";
    /**
     * -1 means no download has been enqueued yet; DownloadActivity resets it to -1 before each
     * download and removes a download only when the id differs from -1.
     */
    private long downloadApkId = -1; //The download apk's id

    private HashMap<String, String> titleMap = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        applicationContext = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

        // 初始化xUtils工具包
        x.Ext.init(this);
        // Configures the ImageLoader singleton once per process, before any screen can request an
        // image.
        initImageLoader(getApplicationContext());

        mPackageName = getPackageName();

        // Uses contains rather than equals, so a suffixed package such as one ending in
        // ".doctor.debug" still matches; the doctor id is tested first.
        if (mPackageName.contains("com.obraren.app.hdoctor.doctor")) {
            appId = "com.obraren.app.hdoctor.doctor";
            appId_for_Bugly = "YOUR_BUGLY_APP_ID_DOCTOR";

        } else if (mPackageName.contains("com.obraren.app.hdoctor.user")) {
            appId = "com.obraren.app.hdoctor.user";
            appId_for_Bugly = "YOUR_BUGLY_APP_ID_USER";
        }

        PackageManager pm = this.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
            appVersionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            getPackageManager().getPackageInfo(getPackageName(), 0);
            Resources resources = getResources();
            Configuration configuration = new Configuration();
            // A default Configuration has fontScale 1, so applying it stops these resources from
            // following the system font-size setting; every exception in this block is swallowed.
            configuration.setToDefaults();
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        } catch (Exception e) {
        }

        // Bugly and CrashHandler are alternatives, so each launch sets up only one of them.
        if (bSaveCrashReportToBugly) {
            try {
                CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(applicationContext);
                // Uses the Bugly id chosen from the package name above, so this must run after
                // that step; an unmatched package passes "".
                CrashReport.initCrashReport(applicationContext, appId_for_Bugly, false, strategy);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            CrashHandler crashHandler = CrashHandler.getInstance();
            crashHandler.init(this.getApplicationContext());
        }
    }

    /**
     * 把图片名称做为Key来做缓存图片，就是平时说的key---value
     * @param context
     */
    public static void initImageLoader(Context context) {
        File cacheDir = StorageUtils.getOwnCacheDirectory(context, "HDoctor/cache");
        L.disableLogging(); // Disable logs.
        // Decoded images are kept at most 480x800, and the memory cache is capped at 2*1024*1024 =
        // 2,097,152 bytes. Three loader threads run at priority NORM_PRIORITY - 2 = 3, and LIFO
        // order loads the most recently requested image first. Disc file names are MD5 hashes of
        // the image key.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheExtraOptions(480, 800) //max width, max height
                .threadPoolSize(3)//设置线程数
                .threadPriority(Thread.NORM_PRIORITY - 2)//设置线程的优先级
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024)) //可以通过自己的内存缓存实现
                .memoryCacheSize(2 * 1024 * 1024) //内存缓存的最大值
                .discCacheSize(50 * 1024 * 1024) // 50 Mb sd卡缓存的最大值
                .discCache(new UnlimitedDiscCache(cacheDir))// 可以自定义缓存路径
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs() // Remove for releaseapp
                .build();//开始构建
        //单例，全局唯一的ImageLoader对象
        ImageLoader.getInstance().init(config);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static HDoctorApplication getInstance() {
        return instance;
    }

    public String getAppId() {
        return appId;
    }

    public void setDownloadApkId(long downloadApkId) {
        this.downloadApkId = downloadApkId;
    }

    public long getDownloadApkId() {
        return downloadApkId;
    }

    /**
     * Returns the field itself rather than a copy, so changes made by any caller are seen
     * app-wide.
     */
    public HashMap<String, String> getTitleMap() {
        return titleMap;
    }
}

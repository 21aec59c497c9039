/*
 * Installs itself as the process-wide handler for uncaught exceptions, writes each crash's stack
 * trace to a timestamped log under the app's private files/crash directory, and then passes the
 * exception on to the handler that was installed before it. init must run before any crash,
 * because it stores both the Context the log path comes from and the earlier handler.
 */
package com.obraren.app.hdoctor;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 不使用BUGLY时的崩溃处理：把异常信息记录到应用的files/crash目录，再交给原来的处理者
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Created eagerly when the class loads, so every getInstance call returns this same handler.
     */
    private static final CrashHandler INSTANCE = new CrashHandler();
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context;
        // Read before the replacement on the next line, so that uncaughtException can still
        // forward to the earlier handler.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The timestamp has one-second resolution; for example, a crash at 14:05:09 produces a
        // file named crash-<date>-140509.log.
        String time = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        File dir = new File(mContext.getFilesDir(), "crash");
        // If the directory cannot be created, opening the writer fails. That exception is only
        // printed, so forwarding below still happens.
        dir.mkdirs();
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, "crash-" + time + ".log")))) {
            ex.printStackTrace(writer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Forwarding happens whether or not the log was written. With no earlier handler, nothing
        // more is done here.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}

package com.obraren.app.hdoctor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.obraren.app.hdoctor.activity.DownloadActivity;
import com.obraren.app.hdoctor.activity.HomeActivity;
import com.obraren.app.hdoctor.utils.SpUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private String base;

    @After
    public void stop() {
        server.stop(0);
    }

    /** The release name that the app under test asks the portal for. */
    protected String app() {
        return "hdoctor-doctor";
    }

    /** Starts home against a portal whose release has this version code; returns once CheckVersion has the reply. */
    private HomeActivity startHome(int versionCode) throws Exception {
        File releases = tmp.newFolder("releases");
        Files.write(new File(releases, app() + ".properties").toPath(), ("version_name=9\nversion_code="
                + versionCode + "\nversion_des=修复问题\napk=d.apk\n").getBytes("UTF-8"));
        server = PortalServer.start(0, tmp.getRoot());
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        SpUtil.putString(RuntimeEnvironment.getApplication(), "testUrl", base);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(ImageGridActivityTest.waitFor(() -> !ShadowLog.getLogsForTag("CheckVersion").isEmpty(), 10000));
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void newerReleaseShowsDialogAndUpdateOpensDownload() throws Exception {
        HomeActivity home = startHome(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("修复问题", ((TextView) dialog.findViewById(R.id.tv_des_info)).getText().toString());
        dialog.findViewById(R.id.updateBtn).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(base + "/files/d.apk", started.getStringExtra("DownloadApkUrl"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sameVersionShowsNoDialog() throws Exception {
        startHome(1);
        assertNull(ShadowDialog.getLatestDialog());
    }
}

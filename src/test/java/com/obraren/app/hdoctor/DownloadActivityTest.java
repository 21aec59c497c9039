/*
 * Robolectric tests for DownloadActivity and InstallApkBroadcast. Each test starts the activity
 * with an APK address extra and waits for it to enqueue a request in the shadow DownloadManager
 * and record the id in HDoctorApplication. It then drives the request's status and sizes to check
 * the progress dialog, finishing, the failure toast, back-key cancellation, and the installer and
 * download-list intents the receiver launches. The @After method waits until no thread's stack
 * mentions DownloadRunnable, so a download thread from one test cannot leak into the next.
 */
package com.obraren.app.hdoctor;

import static android.app.DownloadManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.obraren.app.hdoctor.activity.DownloadActivity;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadActivityTest.IntSizes.class)
public class DownloadActivityTest {
    /**
     * Only compared as text, because the shadow DownloadManager records requests without fetching
     * them.
     */
    private static final String URL = "http://127.0.0.1:1/files/d.apk";
    private DownloadActivity activity;
    private Dialog dialog;

    /** Robolectric's cursor gives the byte counts only by getLong; a real cursor also by getInt, as the app reads them. */
    @Implements(DownloadManager.class)
    public static class IntSizes extends ShadowDownloadManager {
        @Implementation
        protected Cursor query(Query q) {
            return new CursorWrapper(super.query(q)) {
                public int getInt(int i) {
                    // The status column is still read as an int. Every other column goes through
                    // getLong narrowed to int, so a total size of 200 reads back as 200.
                    return i == getColumnIndex(COLUMN_STATUS) ? super.getInt(i) : (int) getLong(i);
                }
            };
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls the condition through ImageGridActivityTest.waitFor for up to 10 seconds and fails
        // the test if it never becomes true.
        assertTrue(ImageGridActivityTest.waitFor(done, 10000));
    }

    /** Starts the download screen and returns the DownloadManager's record of the request it enqueued. */
    private ShadowDownloadManager.ShadowRequest start() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class);
        // setup drives the activity through create, start and resume before it is returned.
        activity = Robolectric.buildActivity(DownloadActivity.class, intent.putExtra("DownloadApkUrl", URL)).setup().get();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // An id of -1 means nothing has been enqueued yet. Enqueueing happens off the test thread,
        // hence the polling.
        await(() -> HDoctorApplication.getInstance().getDownloadApkId() != -1);
        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        return shadowOf(shadowOf(dm).getRequest(HDoctorApplication.getInstance().getDownloadApkId()));
    }

    @After
    public void downloadThreadEnds() throws InterruptedException {
        // Stack frames are matched as text, so any thread whose trace mentions DownloadRunnable
        // counts as still running.
        await(() -> !Thread.getAllStackTraces().values().stream()
                .anyMatch(s -> Arrays.toString(s).contains("DownloadRunnable")));
    }

    @Test
    public void downloadShowsProgressAndCompletionOpensInstaller() throws Exception {
        ShadowDownloadManager.ShadowRequest request = start();
        assertEquals(URL, request.getUri().toString());
        // 50 of 200 bytes should appear as 25 on the progress bar.
        request.setTotalSize(200);
        request.setBytesSoFar(50);
        request.setStatus(STATUS_RUNNING);
        // Waits until the activity's polling has posted an update to the main looper.
        await(() -> !shadowOf(Looper.getMainLooper()).isIdle());
        // 0 is none of DownloadManager's STATUS constants, so later polls report nothing new while
        // the assertion runs.
        request.setStatus(0); // no further reports until the test moves on
        // Runs the posted update so the bar reflects the 50/200 report.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = dialog.findViewById(android.R.id.content);
        // Child 0 of the dialog content is ProgressDialog's LinearLayout, and its child 1 is the
        // bar that follows the title TextView.
        assertEquals(25, ((ProgressBar) ((ViewGroup) content.getChildAt(0)).getChildAt(1)).getProgress());
        request.setStatus(STATUS_SUCCESSFUL);
        // A successful status makes the activity finish; the dialog must be dismissed as well.
        await(activity::isFinishing);
        assertFalse(dialog.isShowing());

        long id = HDoctorApplication.getInstance().getDownloadApkId();
        // A matching id sends InstallApkBroadcast down its completion branch.
        activity.sendBroadcast(new Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer must open the same file Uri that the request was told to save to.
        assertEquals(request.getDestination(), install.getData());
        assertEquals("file", install.getData().getScheme());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // No id is needed for the notification-click branch.
        activity.sendBroadcast(new Intent(ACTION_NOTIFICATION_CLICKED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ACTION_VIEW_DOWNLOADS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void failureShowsToast() throws Exception {
        // A failed status should show the failure toast, finish the activity and dismiss the
        // dialog.
        start().setStatus(STATUS_FAILED);
        await(activity::isFinishing);
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backRemovesDownloadAndFinishes() throws Exception {
        start();
        // Back on the dialog reaches ProgressDialog.onKeyDown and then its callback, which must
        // remove the request and finish the activity.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
        assertTrue(activity.isFinishing());
        assertFalse(dialog.isShowing());
    }
}

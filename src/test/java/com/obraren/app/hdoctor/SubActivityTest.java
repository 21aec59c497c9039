/*
 * Covers SubActivity's title bar, back history, close button and URL-copy dialog, and the file
 * chooser it opens for page file inputs. The chooser offers gallery or camera in an AlertDialog
 * and answers the page callback, which stores into got, with the picked Uri or an empty array. For
 * the camera path, a small ContentProvider registered under the media authority records the path
 * passed to call and answers with a content Uri.
 */
package com.obraren.app.hdoctor;

import static android.Manifest.permission.*;
import static com.obraren.app.hdoctor.LinkRoutingTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.*;
import android.widget.TextView;

import com.obraren.app.hdoctor.activity.SubActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SubActivityTest {
    /**
     * Holds whatever the last chooser callback delivered; set to null where a step must prove that
     * a new delivery happened.
     */
    Uri[] got;

    // 设备的媒体库：Android 11起系统经它把交给相机的file:地址换成content:
    public static class Media extends ContentProvider {
        /**
         * Static so the test can read the path after the app has used the provider instance.
         */
        static String path;

        /**
         * Records arg, then answers with a fixed content Uri under EXTRA_STREAM.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            path = arg;
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
            return b;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    static AlertDialog dialog() {
        // Idles first so that a pending dialog show has run.
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void titleHistoryCloseAndUrl() {
        SubActivity sub = sub(B + "/list");
        WebView w = web(sub, 0);
        ShadowWebView sw = shadowOf(w);
        sw.getWebChromeClient().onReceivedTitle(w, "医生");
        assertEquals("医生", ((TextView) sub.findViewById(R.id.tv_title)).getText().toString());
        sw.pushEntryToHistory(B + "/list");
        sw.pushEntryToHistory(B + "/item?id=1");
        // With history present, back is consumed and steps back one entry.
        assertTrue(sub.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(B + "/list", w.getUrl());
        sw.pushEntryToHistory(B + "/item?id=1");
        sw.pushEntryToHistory(B + "/item?id=2");
        // A long click on close shows the current URL; the positive button copies it to the
        // clipboard without closing.
        sub.findViewById(R.id.tv_close).performLongClick();
        AlertDialog d = dialog();
        assertEquals(B + "/item?id=2", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ClipboardManager cm = (ClipboardManager) sub.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(B + "/item?id=2", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(sub.isFinishing());
        // 上一页只是参数不同：返回即关闭
        sub.findViewById(R.id.backBtn).performClick();
        assertTrue(sub.isFinishing());
        sub = sub(B + "/list");
        // A fresh window with no history closes on a plain close click.
        sub.findViewById(R.id.tv_close).performClick();
        assertTrue(sub.isFinishing());
    }

    @Test
    public void fileInputGetsPickedFileOrNothing() {
        SubActivity sub = sub(B + "/form");
        WebView w = web(sub, 0);
        WebChromeClient chrome = shadowOf(w).getWebChromeClient();
        chrome.onShowFileChooser(w, v -> got = v, null);
        dialog().findViewById(R.id.fromGalary).performClick();
        IntentForResult r = shadowOf(sub).getNextStartedActivityForResult();
        assertEquals(1001, r.requestCode);
        Uri pic = Uri.parse("content://media/external/images/media/7");
        // -1 is RESULT_OK; the returned data Uri is passed to the page unchanged.
        shadowOf(sub).receiveResult(r.intent, -1, new Intent().setData(pic));
        assertArrayEquals(new Uri[]{pic}, got);

        chrome.onShowFileChooser(w, v -> got = v, null);
        // Cancelling the chooser still answers the page, with an empty array.
        dialog().cancel();
        idle();
        assertEquals(0, got.length);

        got = null;
        chrome.onShowFileChooser(w, v -> got = v, null);
        dialog().findViewById(R.id.fromCamera).performClick();
        // Without permissions the camera choice answers empty at once and shows the permission
        // hint.
        assertEquals(0, got.length);
        assertEquals(sub.getString(R.string.lacksPermissions_hint), shadowOf(dialog()).getMessage().toString());

        Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(sub.getApplication()).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        chrome.onShowFileChooser(w, v -> got = v, null);
        dialog().findViewById(R.id.fromCamera).performClick();
        r = shadowOf(sub).getNextStartedActivityForResult();
        assertEquals(1002, r.requestCode);
        shadowOf(sub).receiveResult(r.intent, -1, null);
        // The page gets a file Uri of the path the app passed to the media provider, not the
        // content Uri the provider returned.
        assertArrayEquals(new Uri[]{Uri.fromFile(new File(Media.path))}, got);

        // 相机返回成功却没有写出文件：页面得到空结果
        idle();
        chrome.onShowFileChooser(w, v -> got = v, null);
        dialog().findViewById(R.id.fromCamera).performClick();
        r = shadowOf(sub).getNextStartedActivityForResult();
        // Deleting the photo before the result comes back leaves the camera reporting success with
        // no file written.
        new File(Media.path).delete();
        shadowOf(sub).receiveResult(r.intent, -1, null);
        assertEquals(0, got.length);
    }
}

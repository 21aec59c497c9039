/*
 * Drives ImageGridActivity and ImagePagerActivity under Robolectric against a real local HTTP
 * portal that serves a temporary data folder, so sign-image lists are loaded, uploaded and saved
 * through actual requests. Each test opens the grid for an obj_id, feeds photo paths back as if
 * the photo picker had returned them, starts the upload, and then reads signs/7.properties to see
 * what the server kept. Replies arrive on other threads, so every wait goes through waitFor, which
 * idles the main looper until a condition holds or a timeout passes. The helpers depend on call
 * order: open must run first because pick, pager and upload all use the fields a and grid that it
 * sets.
 */
package com.obraren.app.hdoctor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.obraren.app.hdoctor.activity.ImageGridActivity;
import com.obraren.app.hdoctor.activity.ImagePagerActivity;
import com.obraren.app.hdoctor.utils.ConstantValue.Extra;
import com.obraren.app.hdoctor.utils.SpUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import me.iwf.photopicker.PhotoPicker;
import me.iwf.photopicker.PhotoPickerActivity;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class ImageGridActivityTest {
    /**
     * JUnit recreates this folder for each test, so every test starts with a fresh data tree and
     * fresh photo files.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Root given to the portal: signs/<id>.properties holds the saved list of image names and
     * files/ holds the uploaded images, which is where names() and the width checks read.
     */
    private File data;
    private HttpServer server;
    private String base;
    /**
     * Set by open() and then reused by pick, pager and upload.
     */
    private ImageGridActivity a;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder();
        new File(data, "signs").mkdirs();
        // Seeds obj_id 7 with one existing image, so the grid starts with one tile; obj_id 8 gets
        // no file, which unknownObjIdShowsNoData relies on.
        Files.write(new File(data, "signs/7.properties").toPath(), "sign_images=[\"old.png\"]".getBytes());
        server = PortalServer.start(0, data);
        // The port is read back from the running server, so the URL matches whichever port it
        // bound when started with 0.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Stores the local server address in the app preferences under testUrl before any activity
        // is built.
        SpUtil.putString(RuntimeEnvironment.getApplication(), "testUrl", base);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, freeing its port before the next test starts a
        // new one.
        server.stop(0);
    }

    @Test
    public void loadsPicksUploadsAndShowsNewList() throws Exception {
        open("7");
        // The stored name old.png reaches the pager as base + /files/old.png.
        assertEquals(Arrays.asList(base + "/files/old.png"), pager(0));
        pick(photo(10), photo(20));
        // Count is 2, not 3: after a pick the grid shows only the two local photos. After the
        // upload it shows the server list (old.png plus two new names), hence the wait for 3.
        assertEquals(2, grid.getAdapter().getCount());
        upload();
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 3, 10000));
        List<String> urls = new ArrayList<>();
        for (String name : names()) urls.add(base + "/files/" + name);
        assertTrue(urls.get(2).endsWith(".jpg")); // Luban wrote JPEGs of the PNGs
        // The pager gets server URLs in the same order as the saved list.
        assertEquals(urls, pager(0));
    }

    @Test
    public void tenthPhotoIsRefusedAndDeletedPhotoIsNeitherShownNorSent() throws Exception {
        open("7");
        List<String> shown = new ArrayList<>();
        // Nine photos with widths 10 through 90 fill the limit exactly, so the next fab click must
        // start nothing and show the hint formatted with 9.
        for (int w = 10; w <= 90; w += 10) shown.add(photo(w));
        pick(shown.toArray(new String[0]));
        a.findViewById(R.id.fab).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(a.getString(R.string.sign_image_max_hint, 9), ShadowToast.getTextOfLatestToast());
        grid.getChildAt(0).findViewById(R.id.deleteBtn).performClick();
        shown.remove(0);
        for (int i = 0; i < 8; i++) shown.set(i, "file://" + shown.get(i));
        assertEquals(shown, pager(0));
        upload();
        // 9 = old.png plus the eight photos that were sent.
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 9, 10000));
        List<Integer> widths = new ArrayList<>();
        // Index 0 is old.png, so indexes 1 to 8 are the uploads. Decoded widths 20 to 90 show that
        // the deleted photo was not sent and that the order was kept.
        for (String name : names().subList(1, 9)) widths.add(BitmapFactory.decodeFile(new File(data, "files/" + name).getPath()).getWidth());
        assertEquals(Arrays.asList(20, 30, 40, 50, 60, 70, 80, 90), widths);
    }

    @Test
    public void backDuringUploadCancelsIt() throws Exception {
        open("7");
        pick(photo(10));
        Dialog dialog = upload();
        // A back key sent to the progress dialog must close it and cancel the upload.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        // A false result after 2 s means files/ never appeared, so no upload reached the server.
        assertFalse(waitFor(() -> new File(data, "files").exists(), 2000));
        assertEquals(Arrays.asList("old.png"), names());
    }

    @Test
    public void photoThatCannotBeCompressedEndsTheUploadWithAnError() throws Exception {
        open("7");
        pick(photo(10));
        assertTrue(new File(a.getCacheDir(), "luban").createNewFile()); // 压缩结果写不进缓存
        Dialog dialog = upload();
        // The dialog must close on its own within 5 s, with an error toast and the saved list
        // unchanged.
        assertTrue(waitFor(() -> !dialog.isShowing(), 5000));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("错误:"));
        assertEquals(Arrays.asList("old.png"), names());
    }

    @Test
    public void unknownObjIdShowsNoData() throws Exception {
        open("8");
        // obj_id 8 has no properties file, so the reply gives an empty grid and the no-data layout
        // is shown.
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_no_data).getVisibility());
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void pagerSwipesToNeighbour() throws Exception {
        // Opens the pager directly at position 1 of three local photos, so the first image shown
        // is 20 wide.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ImagePagerActivity.class).putExtra(Extra.IMAGE_POSITION, 1)
                .putExtra(Extra.IMAGES, new String[]{"file://" + photo(10), "file://" + photo(20), "file://" + photo(30)});
        Activity p = Robolectric.buildActivity(ImagePagerActivity.class, i).setup().get();
        ImageView image = (ImageView) p.findViewById(R.id.image);
        assertTrue(waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 20, 5000));
        int[] swipeLeft = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // Events go DOWN at x 250, MOVE at x 150 and UP at x 50, at times 0, 20 and 40 ms. This
        // 200-pixel leftward drag must page forward to the 30-wide photo.
        for (int x = 0; x < 3; x++) p.dispatchTouchEvent(MotionEvent.obtain(0, x * 20, swipeLeft[x], 250 - x * 100, 200, 0));
        assertTrue(waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 30, 5000));
    }

    private void open(String id) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ImageGridActivity.class)
                .putExtra("querySignInfo", base + "/weixin/api/querySignInfo?obj_id=" + id);
        a = Robolectric.buildActivity(ImageGridActivity.class, i).setup().get();
        grid = (GridView) a.findViewById(R.id.gridview);
        // The loading animation reaching GONE marks the first list reply as handled; the wait
        // allows up to 10 s.
        assertTrue(waitFor(() -> a.findViewById(R.id.layout_animation).getVisibility() == View.GONE, 10000));
    }

    private List<String> pager(int pos) {
        // Clicks the tile's image and checks that the started intent targets the pager at that
        // same position.
        grid.getChildAt(pos).findViewById(R.id.image).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(pos, i.getIntExtra(Extra.IMAGE_POSITION, -1));
        return Arrays.asList(i.getStringArrayExtra(Extra.IMAGES));
    }

    private void pick(String... paths) {
        a.findViewById(R.id.fab).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoPickerActivity.class.getName(), i.getComponent().getClassName());
        // Replies to the picker request with RESULT_OK and the paths under KEY_SELECTED_PHOTOS,
        // then idles so the grid updates before the upload button is checked.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS, new ArrayList<>(Arrays.asList(paths))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_upload).getVisibility());
    }

    private Dialog upload() {
        a.findViewById(R.id.tv_upload).performClick();
        // The latest dialog is taken to be the upload progress dialog, which must already be
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private String photo(int w) throws Exception {
        // The file is named after its width; TemporaryFolder.newFile fails if the name already
        // exists, so one test cannot reuse a width.
        File f = tmp.newFile(w + ".png");
        try (OutputStream o = new FileOutputStream(f)) {
            // Makes an 8-pixel-high PNG w pixels wide, so a photo can be identified by its decoded
            // width even after the server stores it.
            Bitmap.createBitmap(w, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return f.getPath();
    }

    private List<String> names() throws Exception {
        Properties p = new Properties();
        try (FileReader r = new FileReader(new File(data, "signs/7.properties"))) {
            p.load(r);
        }
        // The server keeps the list as a properties value holding a JSON array of file names.
        JSONArray names = new JSONArray(p.getProperty("sign_images"));
        List<String> list = new ArrayList<>();
        for (int i = 0; i < names.length(); i++) list.add(names.getString(i));
        return list;
    }

    /** Idles the main looper until the condition holds (true) or ms pass (false): real HTTP replies come on other threads. */
    static boolean waitFor(BooleanSupplier c, long ms) throws InterruptedException {
        // The condition is tested before the deadline, so a condition that is already true returns
        // true even when ms is 0.
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }
}

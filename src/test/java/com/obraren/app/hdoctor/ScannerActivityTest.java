/*
 * Tests ScannerActivity with Robolectric's shadow camera. With CAMERA granted, it feeds preview
 * frames built by hand in NV21 layout: a blank frame must not end the scan, while a frame holding
 * a QR code of a portal URL must open SubActivity, finish the scanner and release the camera.
 * Without the permission, no camera is opened and a dialog sends the user to the app's settings
 * page.
 */
package com.obraren.app.hdoctor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.provider.Settings;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obraren.app.hdoctor.activity.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {
    static final String URL = LinkRoutingTest.B + "/weixin/doctor/detail?id=9";

    @Test
    public void qrCodeInPreviewOpensSubWindow() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        // The private mCamera field is read by reflection to reach its shadow.
        Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
        ShadowCamera sc = shadowOf(camera);
        assertTrue(sc.isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        byte[] frame = new byte[w * h * 3 / 2];  // NV21：前w*h字节是亮度
        // An all-zero frame holds no code, so the scanner keeps running.
        sc.invokePreviewCallback(frame);
        assertFalse(scanner.isFinishing());
        // Encodes at the full preview size so each module maps onto luma pixels.
        BitMatrix qr = new QRCodeWriter().encode(URL, BarcodeFormat.QR_CODE, w, h);
        for (int i = 0; i < w * h; i++) {
            // Dark modules become luma 0 and light ones 255. Index i is column i % w and row i /
            // w; with w = 4, i = 5 is column 1, row 1. The chroma bytes after w*h stay 0.
            frame[i] = (byte) (qr.get(i % w, i / w) ? 0 : 255);
        }
        sc.invokePreviewCallback(frame);
        Intent i = shadowOf(scanner).getNextStartedActivity();
        assertEquals(SubActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(URL, i.getStringExtra("startUrl"));
        assertTrue(scanner.isFinishing());
        // A successful decode must also release the camera.
        assertTrue(sc.isReleased());
    }

    @Test
    public void withoutCameraPermissionSendsToSettings() {
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        // This test grants no permission, so no camera is opened.
        assertNull(ReflectionHelpers.getField(scanner, "mCamera"));
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(scanner.getString(R.string.lacksPermissions_hint), shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LinkRoutingTest.idle();
        Intent i = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        // A package: URI naming this app targets its own details page.
        assertEquals("package:" + scanner.getPackageName(), i.getDataString());
    }
}

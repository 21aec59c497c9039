/*
 * QR code scanner. While the activity is resumed, it opens the camera, previews into the layout's
 * SurfaceView, and receives every preview frame in onPreviewFrame, where ZXing's QRCodeReader
 * tries to decode the frame's luminance. On the first code that decodes, the camera is released,
 * the text is passed to SubActivity as its "startUrl" extra, and this screen finishes. The camera
 * is opened in onResume and released in onPause, so it is held only while the screen is in the
 * foreground.
 */
package com.obraren.app.hdoctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obraren.app.hdoctor.R;
import com.obraren.app.hdoctor.utils.PermissionUtils;

import java.io.IOException;

/**
 * 扫一扫：相机预览的每一帧交给ZXing解码，识别出二维码后在子窗口中打开其内容
 */
public class ScannerActivity extends Activity implements Camera.PreviewCallback {
    private SurfaceView mPreviewView;
    private Camera mCamera;
    /**
     * One reader is reused for every frame, which is why it is reset after each attempt.
     */
    private final QRCodeReader mReader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        mPreviewView = (SurfaceView) findViewById(R.id.preview_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without camera permission, a dialog leading to the settings page is shown instead. No
        // camera is opened, so no frames arrive.
        if (PermissionUtils.lacksPermissions(this, new String[]{android.Manifest.permission.CAMERA})) {
            PermissionUtils.openSettingActivity(this, getResources().getString(R.string.lacksPermissions_hint));
            return;
        }
        try {
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(mPreviewView.getHolder());
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            releaseCamera();
        }
    }

    @Override
    protected void onPause() {
        // Released before super.onPause so the camera is free for other apps as soon as this
        // screen leaves the foreground.
        releaseCamera();
        super.onPause();
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // Clearing the callback first means no further frames are delivered while the camera
            // is being stopped and released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The crop covers the whole preview (offset 0,0 with full width and height) and is not
        // mirrored. The first width*height bytes of the planar YUV data are read as luminance.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // Released before starting the next screen, so no more frames are decoded after a
            // success.
            releaseCamera();
            Intent intent = new Intent(this, SubActivity.class);
            intent.putExtra("startUrl", result.getText());
            startActivity(intent);
            finish();
        } catch (ReaderException e) {
            //这一帧中没有二维码，等待下一帧
        } finally {
            // Runs after every attempt, whether it decoded or not, so the next frame starts from a
            // clean reader.
            mReader.reset();
        }
    }
}

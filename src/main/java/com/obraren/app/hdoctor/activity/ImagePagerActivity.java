/*
 * Full-screen image viewer. It reads an array of image addresses and a starting index from the
 * launching Intent, shows one image at a time through Universal Image Loader, and moves to the
 * neighbouring image on a mostly horizontal fling. Touches reach the GestureDetector through
 * onTouchEvent. showImage is the only place that changes mPosition, and it ignores indexes outside
 * the array.
 */
package com.obraren.app.hdoctor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obraren.app.hdoctor.R;
import com.obraren.app.hdoctor.utils.ConstantValue;
import com.obraren.app.hdoctor.utils.ImageUtil;

/**
 * 全屏查看图片，左右滑动切换到相邻的图片
 */
public class ImagePagerActivity extends Activity {
    private String[] mImages;
    /**
     * Index into mImages of the image on screen. It is updated only by showImage, after the bounds
     * check passes.
     */
    private int mPosition;
    private ImageView mImageView;
    private DisplayImageOptions mOptions;
    private GestureDetector mGestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);
        mImageView = (ImageView) findViewById(R.id.image);
        mImages = getIntent().getStringArrayExtra(ConstantValue.Extra.IMAGES);
        mOptions = ImageUtil.getDisplayOptions(R.drawable.default_sign_image);
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only flings that are faster horizontally than vertically count. For example,
                // velocityX -1200 with velocityY 300 asks for the next image, while a mostly
                // vertical fling is consumed and changes nothing.
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    //向左滑显示下一张，向右滑显示上一张
                    showImage(velocityX < 0 ? mPosition + 1 : mPosition - 1);
                }
                return true;
            }
        });
        // Starts at index 0 when no position extra is given. An out-of-range start index means
        // nothing is loaded into the view.
        showImage(getIntent().getIntExtra(ConstantValue.Extra.IMAGE_POSITION, 0));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private void showImage(int position) {
        // Makes flings past either end do nothing. For example, flinging left on the last of 3
        // images asks for index 3, which returns here.
        if (position < 0 || position >= mImages.length) {
            return;
        }
        mPosition = position;
        ImageLoader.getInstance().displayImage(mImages[position], mImageView, mOptions);
    }
}

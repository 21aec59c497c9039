/*
 * Title-less dialog built in code: a vertical layout holding the title text above a horizontal
 * progress bar that runs from 0 to 100. It cannot be cancelled the usual way. The back key is
 * passed to the DialogCallBack, so the owner decides what back means.
 */
package com.obraren.app.hdoctor.view;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 带标题的水平进度条对话框，返回键交给回调处理
 */
public class ProgressDialog extends Dialog {
    private ProgressBar mProgressBar;
    private DialogCallBack mCallBack;

    public interface DialogCallBack {
        void onBackKeyDown();
    }

    public ProgressDialog(Context context, String title, DialogCallBack callBack) {
        super(context);
        mCallBack = callBack;
        // Stops the default dismissal on back or an outside touch. onKeyDown below still receives
        // the back key.
        setCancelable(false);
        // Must come before setContentView, as requestWindowFeature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is given in raw pixels, not dp.
        layout.setPadding(32, 32, 32, 32);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        layout.addView(titleView);
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(100);
        layout.addView(mProgressBar);
        setContentView(layout);
    }

    /**
     * Expects a percentage; for example, 50 of 200 bytes should be passed as 25.
     */
    public void setProgress(int progress) {
        mProgressBar.setProgress(progress);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The constructor stores whatever callback it is given and this line calls it, so it
            // must not be null.
            mCallBack.onBackKeyDown();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

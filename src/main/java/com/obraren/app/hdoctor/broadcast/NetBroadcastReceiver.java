package com.obraren.app.hdoctor.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 网络状态变化的广播接收者，每收到一次广播就通知监听者
 */
public class NetBroadcastReceiver extends BroadcastReceiver {
    private onNetEvevt mEvevt;

    public interface onNetEvevt {
        void onNetChange();
    }

    public void SetNetEvevtListener(onNetEvevt evevt) {
        mEvevt = evevt;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mEvevt != null) {
            mEvevt.onNetChange();
        }
    }
}

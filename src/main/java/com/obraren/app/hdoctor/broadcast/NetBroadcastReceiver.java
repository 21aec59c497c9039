/*
 * Forwards every broadcast it receives, whatever its action or extras, to the single registered
 * OnNetEvent listener. When no listener is set, broadcasts are dropped.
 */
package com.obraren.app.hdoctor.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 网络状态变化的广播接收者，每收到一次广播就通知监听者
 */
public class NetBroadcastReceiver extends BroadcastReceiver {
    private OnNetEvent mEvent;

    public interface OnNetEvent {
        void onNetChange();
    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setNetEventListener(OnNetEvent event) {
        mEvent = event;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mEvent != null) {
            mEvent.onNetChange();
        }
    }
}

/*
 * Handles connectivity broadcasts on a new background thread for each broadcast and posts a
 * ChangeEvent through EventBus. A connected Wi-Fi or mobile network posts 10, and any state other
 * than connected posts 0. The first connected Wi-Fi or mobile broadcast this receiver instance
 * gets is skipped.
 */
package cn.cyronex.iat.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.greenrobot.eventbus.EventBus;

public class WifiReceiver extends BroadcastReceiver {
    /**
     * Only ever goes from 0 to 1, marking that the first connected broadcast has been skipped.
     */
    private int num = 0;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 判断它是否是网络状态发生变化的广播
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    // 获取当前活动网络的状态信息
                    NetworkInfo activeNetInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (activeNetInfo != null) {
                        // 判断当前是否有可用网络，返回值为 NetworkInfo.State 枚举中的一种，包括 CONNECTED,
                        // DISCONNECTED, CONNECTING,
                        // DISCONNECTING, SUSPENDED, UNKNOWN
                        if (NetworkInfo.State.CONNECTED == activeNetInfo.getState()) {
                            if (activeNetInfo.getType() == (ConnectivityManager.TYPE_WIFI) || activeNetInfo.getType() == (ConnectivityManager.TYPE_MOBILE)) {
                                // Locking on the receiver keeps two threads from both seeing num
                                // as 0.
                                synchronized (WifiReceiver.this) {
                                    if (num == 0) {//启动时不做联网处理
                                        num++;
                                        return;
                                    }
                                }
                                // Posted only for Wi-Fi or mobile; other connected types post
                                // nothing.
                                EventBus.getDefault().post(new ChangeEvent(10));
                            }
                        } else {
                            // Posted for any network type whose state is not connected; a
                            // broadcast with no NetworkInfo posts nothing.
                            EventBus.getDefault().post(new ChangeEvent(0));
                        }
                    }
                }
            }
        }).start();
    }
}

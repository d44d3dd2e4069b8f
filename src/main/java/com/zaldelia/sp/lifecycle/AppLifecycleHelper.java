package com.zaldelia.sp.lifecycle;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.zaldelia.sp.utils.NetUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the network for the whole app from onAppCreate to onAppTerminate. Registered listeners
 * hear onStatusChanged when the network comes back and onDisplayReady when it is lost, on the
 * main thread.
 */
public class AppLifecycleHelper {
    private static final List<ScreenStateListener> listeners = new CopyOnWriteArrayList<>();
    private static BroadcastReceiver networkReceiver;
    /**
     * Last state from NetUtil.getNetWorkState(); -1 is offline.
     */
    private static int lastState;

    public static void register(ScreenStateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregister(ScreenStateListener listener) {
        listeners.remove(listener);
    }

    public static void onAppCreate(Application application) {
        if (networkReceiver != null) {
            return;
        }
        lastState = NetUtil.getNetWorkState();
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = NetUtil.getNetWorkState();
                int previous = lastState;
                lastState = state;
                if (state == -1 && previous != -1) {
                    for (ScreenStateListener listener : listeners) {
                        listener.onDisplayReady();
                    }
                } else if (state != -1 && previous == -1) {
                    for (ScreenStateListener listener : listeners) {
                        listener.onStatusChanged(state);
                    }
                }
            }
        };
        application.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void onAppTerminate(Application application) {
        if (networkReceiver != null) {
            application.unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }
}

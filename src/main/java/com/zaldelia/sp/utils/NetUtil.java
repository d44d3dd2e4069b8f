package com.zaldelia.sp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public final class NetUtil {

    private static final int NETWORK_NONE = -1;

    private NetUtil() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * @return -1 when offline, else the ConnectivityManager type of the active network
     * (TYPE_WIFI, TYPE_ETHERNET, TYPE_MOBILE, ...)
     */
    public static int getNetWorkState() {
        ConnectivityManager cm = (ConnectivityManager) Utils.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        return info.getType();
    }
}

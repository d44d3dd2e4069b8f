/* Stand-in for the unserved Aliyun push SDK: a plain local push service with no server behind it. */
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

/**
 * Hands out the one CloudPushService. register gives this install a device id, made once and kept
 * in the "cloud_push" preferences, and answers onSuccess with it on the main thread; with no
 * connected network it answers onFailed instead, as the SDK does when it cannot reach its
 * channel. Messages reach the app as broadcasts (see MessageReceiver), not from a server.
 */
public class PushServiceFactory {
    private static final LocalPushService SERVICE = new LocalPushService();

    /** Nothing to set up: the local service needs no connection. */
    public static void init(Context context) {
    }

    public static CloudPushService getCloudPushService() {
        return SERVICE;
    }

    private static class LocalPushService implements CloudPushService {
        private volatile String deviceId;

        @Override
        public void register(Context context, final CommonCallback callback) {
            Handler main = new Handler(Looper.getMainLooper());
            NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                main.post(() -> callback.onFailed("NETWORK_UNAVAILABLE", "no connected network"));
                return;
            }
            SharedPreferences prefs = context.getSharedPreferences("cloud_push", Context.MODE_PRIVATE);
            String id = prefs.getString("device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("device_id", id).apply();
            }
            final String registered = id;
            deviceId = registered;
            main.post(() -> callback.onSuccess(registered));
        }

        @Override
        public String getDeviceId() {
            return deviceId;
        }
    }
}

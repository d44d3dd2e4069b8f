/* Stand-in for the unserved Aliyun push SDK: the cloud push channel as the app uses it. */
package com.alibaba.sdk.android.push;

import android.content.Context;

/**
 * Registers this install with the push channel and tells the device id it is reached under.
 */
public interface CloudPushService {

    void register(Context context, CommonCallback callback);

    /** The device id, or null before register. */
    String getDeviceId();
}

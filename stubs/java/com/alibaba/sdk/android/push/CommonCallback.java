/* Stand-in for the unserved Aliyun push SDK: the result callback of a push service call. */
package com.alibaba.sdk.android.push;

/**
 * Told on the main thread whether a call such as register succeeded.
 */
public interface CommonCallback {

    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}

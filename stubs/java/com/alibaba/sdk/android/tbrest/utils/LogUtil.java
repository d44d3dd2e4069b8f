/* Stand-in for the unserved Aliyun tbrest utils: error logging through android.util.Log. */
package com.alibaba.sdk.android.tbrest.utils;

import android.util.Log;

/**
 * Writes error lines to the Android log under the tag "tbrest".
 */
public class LogUtil {

    public static void e(String msg) {
        Log.e("tbrest", msg);
    }
}

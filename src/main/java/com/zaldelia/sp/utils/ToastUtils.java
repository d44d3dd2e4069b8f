/*
 * Shows toasts from any thread. Each public overload turns its input into text, resource ids
 * through Utils' context, and passes it with a duration to show. show drops null or empty text and
 * runs the Toast on the main thread, either at once or by posting it to a main-looper Handler.
 */
package com.zaldelia.sp.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 吐司提示，可在任意线程调用
 */
public final class ToastUtils {

    private ToastUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * The resource id is resolved here on the calling thread, before any hop to the main thread.
     */
    public static void showLong(int resId) {
        show(Utils.getContext().getString(resId), Toast.LENGTH_LONG);
    }

    public static void showLong(String text) {
        show(text, Toast.LENGTH_LONG);
    }

    public static void showShort(int resId) {
        show(Utils.getContext().getString(resId), Toast.LENGTH_SHORT);
    }

    /**
     * Null or empty text shows nothing (a text toast needs text).
     */
    private static void show(String text, int duration) {
        if (text == null || text.length() == 0) {
            return;
        }
        Runnable task = () -> Toast.makeText(Utils.getContext(), text, duration).show();
        // If the caller is already on the main thread the toast runs at once, with no post delay;
        // from any other thread it is queued on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}

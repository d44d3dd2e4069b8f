package com.zaldelia.sp.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * Handler 包装: messages go to a Handler.Callback that the queued Handler holds only weakly, so
 * pending messages do not keep an Activity or Fragment alive. The wrapper keeps the callback
 * itself, so a lambda callback lives as long as its WeakHandler. Without a looper argument the
 * current thread's looper is used, as with Handler.
 */
public class WeakHandler {
    /**
     * Only keeps the callback reachable; messages reach it through ExecHandler's weak reference.
     */
    private final Handler.Callback callback;
    private final Handler handler;

    public WeakHandler() {
        this(Looper.myLooper(), null);
    }

    public WeakHandler(Handler.Callback callback) {
        this(Looper.myLooper(), callback);
    }

    public WeakHandler(Looper looper) {
        this(looper, null);
    }

    private WeakHandler(Looper looper, Handler.Callback callback) {
        this.callback = callback;
        this.handler = new ExecHandler(looper, new WeakReference<>(callback));
    }

    public final boolean post(Runnable r) {
        return handler.post(r);
    }

    public final boolean postDelayed(Runnable r, long delayMillis) {
        return handler.postDelayed(r, delayMillis);
    }

    public final boolean sendEmptyMessage(int what) {
        return handler.sendEmptyMessage(what);
    }

    public final boolean sendEmptyMessageDelayed(int what, long delayMillis) {
        return handler.sendEmptyMessageDelayed(what, delayMillis);
    }

    public final void removeMessages(int what) {
        handler.removeMessages(what);
    }

    public final void removeCallbacks(Runnable r) {
        handler.removeCallbacks(r);
    }

    /**
     * A null token removes every pending message and runnable.
     */
    public final void removeCallbacksAndMessages(Object token) {
        handler.removeCallbacksAndMessages(token);
    }

    private static class ExecHandler extends Handler {
        private final WeakReference<Handler.Callback> callback;

        ExecHandler(Looper looper, WeakReference<Handler.Callback> callback) {
            super(looper);
            this.callback = callback;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            Handler.Callback cb = callback.get();
            if (cb != null) {
                cb.handleMessage(msg);
            }
        }
    }
}

/*
 * Routes crashes to one callback. install stores the callback, makes the main thread run its
 * message loop inside a catch, and sets the default uncaught-exception handler for the process.
 * Both paths read the callback field at the moment of the crash.
 */
package com.zaldelia.sp;

import android.os.Looper;

import com.zaldelia.sp.common.WeakHandler;

public class CrashHandler {
    private CrashCallback callback;
    private static CrashHandler instance;

    public interface CrashCallback {
        void uncaughtException(Thread thread, Throwable ex);
    }

    private CrashHandler() {
    }

    private static CrashHandler getInstance() {
        if (null == instance) {
            synchronized (CrashHandler.class) {
                if (null == instance) {
                    instance = new CrashHandler();
                }
            }
        }
        return instance;
    }

    public static void install(CrashCallback callback) {
        CrashHandler.getInstance().setupHandlers(callback);
    }

    private void setupHandlers(CrashCallback callback) {
        this.callback = callback;
        WeakHandler wh = new WeakHandler(Looper.getMainLooper());
        // 在主线程中重新进入消息循环，捕获主线程异常后继续运行
        wh.post(new Runnable() {
            @Override
            public void run() {
                // The runnable runs inside the main looper's own dispatch, so this nested
                // Looper.loop takes over. An exception from any later main-thread message lands in
                // the catch and goes to the callback, and the loop then restarts, so main-thread
                // crashes do not reach the default handler below.
                while (true) {
                    try {
                        Looper.loop();
                    } catch (Throwable e) {
                        if (null != CrashHandler.this.callback) {
                            CrashHandler.this.callback.uncaughtException(Looper.getMainLooper().getThread(), e);
                        }
                    }
                }
            }
        });
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                if (null != CrashHandler.this.callback) {
                    CrashHandler.this.callback.uncaughtException(t, e);
                }
            }
        });
    }
}

package com.zaldelia.sp.utils;

import android.util.Log;

/**
 * 日志工具，通过Builder配置全局TAG与边框
 */
public final class LogUtils {

    private static final String TOP_BORDER = "┌────────────────────────────────────────────────";
    private static final String LEFT_BORDER = "│ ";
    private static final String BOTTOM_BORDER = "└────────────────────────────────────────────────";

    private static String globalTag = "LogUtils";
    private static boolean borderSwitch = false;

    private LogUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static void d(String msg) {
        log(Log.DEBUG, globalTag, msg);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void i(String msg) {
        log(Log.INFO, globalTag, msg);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void e(String msg) {
        log(Log.ERROR, globalTag, msg);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    /**
     * A null message is logged as "null" (Log rejects null).
     */
    private static void log(int priority, String tag, String msg) {
        String text = String.valueOf(msg);
        if (borderSwitch) {
            Log.println(priority, tag, TOP_BORDER);
            for (String line : text.split("\n")) {
                Log.println(priority, tag, LEFT_BORDER + line);
            }
            Log.println(priority, tag, BOTTOM_BORDER);
        } else {
            Log.println(priority, tag, text);
        }
    }

    /**
     * Sets the global log options; each setter applies at once.
     */
    public static class Builder {

        /**
         * Frames each message with border lines when on.
         */
        public Builder setBorderSwitch(boolean borderSwitch) {
            LogUtils.borderSwitch = borderSwitch;
            return this;
        }

        /**
         * The tag used by the calls that take no tag. A blank tag is ignored.
         */
        public Builder setGlobalTag(String tag) {
            if (tag != null && tag.trim().length() != 0) {
                LogUtils.globalTag = tag;
            }
            return this;
        }
    }
}

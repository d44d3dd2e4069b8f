package com.zaldelia.sp.utils;

import android.content.Context;

/**
 * HTML文字样式
 */
public final class SpanUtils {

    private static final String GREEN = "#07C160";

    private SpanUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * Formats the string resource with the text set in green, as HTML for Html.fromHtml.
     */
    public static String spanStrGreen(String text, int formatResId, Context context) {
        String span = "<font color=\"" + GREEN + "\">" + text + "</font>";
        return String.format(context.getString(formatResId), span);
    }
}

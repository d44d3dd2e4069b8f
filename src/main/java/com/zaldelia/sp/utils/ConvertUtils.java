package com.zaldelia.sp.utils;

import android.content.res.Resources;

/**
 * 单位转换
 */
public final class ConvertUtils {

    private ConvertUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * Converts dp to pixels at the screen density, rounded to the nearest pixel.
     */
    public static int dp2px(int dpValue) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5f);
    }
}

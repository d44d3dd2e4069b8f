package com.zaldelia.sp.common;

import android.content.Context;

import com.zaldelia.sp.BuildConfig;

/**
 * 渠道信息: the release channel this build was made for (its flavour, e.g. "C1004").
 */
public final class HeadInfo {

    private HeadInfo() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static String getChannel(Context context) {
        return BuildConfig.FLAVOR;
    }
}

package com.zaldelia.sp;

public final class AppFlags {
    /**
     * debugEnabled, releaseEnabled and eciEnabled chain from this, so all four always hold the same value.
     */
    public static final Boolean enabled = true;

    public static final Boolean debugEnabled = enabled;

    public static final Boolean releaseEnabled = debugEnabled;

    public static final Boolean eciEnabled = releaseEnabled;
}

package com.zaldelia.sp;

public final class AppFlags {
    /**
     * debugEnabled and releaseEnabled chain from this, so all three always hold the same value.
     */
    public static final Boolean enabled = true;

    public static final Boolean debugEnabled = enabled;

    public static final Boolean releaseEnabled = debugEnabled;
}

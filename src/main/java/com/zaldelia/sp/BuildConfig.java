package com.zaldelia.sp;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean LOG_DEBUG = false;
    public static final String APPLICATION_ID = "com.zaldelia.sp";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "C1004";
    public static final int VERSION_CODE = 20200904;
    public static final String VERSION_NAME = "1.6.0";
    public static final String API_PERFIX = "https://api.screenhelper.example";
    public static final String POLL_PERFIX = "https://poll.screenhelper.example";
    public static final String WX_PERFIX = "https://wx.screenhelper.example";
}

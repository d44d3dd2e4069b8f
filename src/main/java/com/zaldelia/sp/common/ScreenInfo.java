package com.zaldelia.sp.common;

import androidx.annotation.Keep;

/**
 * 屏幕信息: this device as the server knows it. userId and shopId are 0 while the screen is not
 * bound; times are in epoch seconds, extAvailSize in bytes, timer is JSON text.
 */
@Keep
public class ScreenInfo {
    public long id;
    public long userId;
    public long shopId;
    public String deviceId;
    public String screenName;
    public String checkCode;
    public int clean;
    public long extAvailSize;
    public String pushDeviceId;
    public int rotation;
    public long scanTime;
    public int screenWidth;
    public int screenHeight;
    public String timer;
    public int transId;
    public int transInterval;
    public long expireTime;
}

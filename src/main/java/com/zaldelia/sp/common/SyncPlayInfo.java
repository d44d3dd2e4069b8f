package com.zaldelia.sp.common;

import androidx.annotation.Keep;

/**
 * 同步播放信息: shared by the screens of a shop that play a plan in step. Times are in
 * milliseconds; startTime is NTP time.
 */
@Keep
public class SyncPlayInfo {
    public String deviceId;
    public long shopId;
    public int planId;
    public long screenId;
    public long startTime;
    public long planPlayTime;
    public long slidePerTime;
    public int slideAnimTime;
    public int slideInterval;
}

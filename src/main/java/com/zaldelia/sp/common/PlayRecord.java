package com.zaldelia.sp.common;

import androidx.annotation.Keep;

/**
 * 播放记录: one plan played in one area of the screen, with its start, end and create times in
 * epoch seconds. {@code plan} is the played plan item as JSON text.
 */
@Keep
public class PlayRecord {
    public long userId;
    public String deviceId;
    public long screenId;
    public String screenName;
    public long shopId;
    public String shopName;
    public long startTime;
    public long endTime;
    public long createTime;
    public int planId;
    public String plan;
}

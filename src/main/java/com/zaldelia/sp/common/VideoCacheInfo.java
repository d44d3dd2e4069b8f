package com.zaldelia.sp.common;

import androidx.annotation.Keep;

/**
 * 视频缓存记录: how often a video URL was played and whether it is cached. lastTime is in
 * milliseconds, sizes in bytes.
 */
@Keep
public class VideoCacheInfo {
    public String url;
    public long lastExtAvailSize;
    public long lastTime;
    public int playNum;
    public boolean isCached;
    public long size;
    public int state;
}

package com.zaldelia.sp.common;

import androidx.annotation.Keep;

/**
 * 轮询信息: pollFlag 1 asks for a fresh plan list, pollInterval is in seconds and lastUpdateTime in
 * epoch seconds (0 when unknown).
 */
@Keep
public class PollInfo {
    public int pollFlag;
    public int pollInterval;
    public long lastUpdateTime;
}

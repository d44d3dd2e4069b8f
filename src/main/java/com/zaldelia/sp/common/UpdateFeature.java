package com.zaldelia.sp.common;

import androidx.annotation.Keep;

/**
 * 升级说明: what the update dialog shows. sp is 1 for an update from our own server (APK
 * downloaded by the app), 0 for a Bugly one; force 0 lets the user cancel.
 */
@Keep
public class UpdateFeature {
    public int sp;
    public int force;
    public String apkMd5;
    public long apkSize;
    public String apkUrl;
    public String title;
    public String subtitle;
    public String remark;
    public String detail;
    public String channel;
    public UpdateInfo updateInfo;
}

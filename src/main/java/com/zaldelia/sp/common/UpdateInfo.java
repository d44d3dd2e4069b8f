package com.zaldelia.sp.common;

import androidx.annotation.Keep;

/**
 * 升级信息: sent to CheckUpdate with this app's channel, package and version, and answered with
 * the newest version and its APK.
 */
@Keep
public class UpdateInfo {
    public String channel;
    public String packageName;
    public int versionCode;
    public String versionName;
    public int force;
    public String apkMd5;
    public long apkSize;
    public String apkUrl;
    public String title;
    public String remark;
    public String detail;
}

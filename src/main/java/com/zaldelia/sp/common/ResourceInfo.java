package com.zaldelia.sp.common;

import androidx.annotation.Keep;

/**
 * 资源信息: the server's size (bytes) and state of a media file.
 */
@Keep
public class ResourceInfo {
    public long size;
    public int state;
}

package com.zaldelia.sp.common;

import androidx.annotation.Keep;

/**
 * 二维码信息: the URL that the bind QR code encodes.
 */
@Keep
public class TicketInfo {
    public String url;
}

package com.zaldelia.sp.common;

import androidx.annotation.Keep;

/**
 * 屏幕详情: the screen with its shop, the shop's admin and the poll settings.
 */
@Keep
public class ScreenDetail {
    public ScreenInfo screen;
    public Shop shop;
    public Admin admin;
    public PollInfo poll;

    @Keep
    public static class Shop {
        public long id;
        public String shopName;
    }

    @Keep
    public static class Admin {
        public String phoneNumber;
    }
}

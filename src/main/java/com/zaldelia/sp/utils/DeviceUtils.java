package com.zaldelia.sp.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

import com.zaldelia.sp.common.ScreenInfo;

import java.util.Locale;

/**
 * 设备信息
 */
public final class DeviceUtils {

    private DeviceUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * Builds this device's identity: the stored device id (made on first use, see
     * Utils.getDeviceUUID), the screen size in pixels and the free external storage in bytes.
     * The server-side fields (id, userId, shopId, ...) are left unset.
     */
    public static ScreenInfo getScreenInfo(Context context) {
        ScreenInfo screenInfo = new ScreenInfo();
        screenInfo.deviceId = Utils.getDeviceUUID();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenInfo.screenWidth = dm.widthPixels;
        screenInfo.screenHeight = dm.heightPixels;
        screenInfo.extAvailSize = getExtAvailSize();
        return screenInfo;
    }

    /**
     * True on the Redmi 22 model, which plays video on a SurfaceView instead of a TextureView.
     */
    public static boolean isRedmi22() {
        String model = Build.MODEL;
        return model != null && model.replace(" ", "").toLowerCase(Locale.ROOT).contains("redmi22");
    }

    private static long getExtAvailSize() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 0;
        }
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        return statFs.getAvailableBytes();
    }
}

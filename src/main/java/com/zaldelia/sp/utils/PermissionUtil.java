package com.zaldelia.sp.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * 权限设置
 */
public final class PermissionUtil {

    private PermissionUtil() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * Opens this app's page in the system settings, where the user can grant permissions.
     */
    public static void gotoPermission(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}

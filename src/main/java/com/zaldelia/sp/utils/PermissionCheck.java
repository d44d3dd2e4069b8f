/*
 * Checks this app's permissions in two ways. The group checks read the permission names the
 * package declares through PackageManager and compare them with fixed arrays. checkPermission and
 * checkReadPhone instead ask the Context whether a permission is granted to the current process.
 * The group checks differ only in reporting: the default group logs and returns false, while the
 * location and network groups throw PermissionCommonException naming the first missing entry.
 */
package com.zaldelia.sp.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PermissionCheck {
    public static final String EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    public static final String INTERNET = "android.permission.INTERNET";
    public static final String ACCESS_NETWORK = "android.permission.ACCESS_NETWORK_STATE";
    public static final String ACCESS_WIFI = "android.permission.ACCESS_WIFI_STATE";
    public static final String FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    public static final String LOCATION = "android.permission.ACCESS_COARSE_LOCATION";
    public static final String READ_PHONE = "android.permission.READ_PHONE_STATE";

    String[] needPermission = {
            EXTERNAL_STORAGE,
            INTERNET
    };

    String[] networkPermission = {
            INTERNET,
            ACCESS_NETWORK,
            ACCESS_WIFI
    };

    String[] locationPermission = {
            FINE_LOCATION,
            LOCATION
    };

    String[] readPhonePermisson = {
            READ_PHONE
    };

    private Context mContext;

    public PermissionCheck(Context context) {
        mContext = context;
    }

    /**
     * Returns the requested names as a set; an unknown package or no declared permissions yields
     * an empty set, so every group check then fails on its first entry.
     */
    private Set<String> getPermission() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo == null || packageInfo.requestedPermissions == null) return new HashSet<>();

            return new HashSet<>(Arrays.asList(packageInfo.requestedPermissions));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return new HashSet<>();
        }
    }

    /**
     * Checks in array order and stops at the first gap, e.g. with only INTERNET declared it logs
     * WRITE_EXTERNAL_STORAGE and returns false.
     */
    public boolean checkDefaultPermission() {
        Set<String> set = getPermission();
        for(String it : needPermission) {
            if(!set.contains(it)) {
                Log.e("PermissionCheck", it + " is needed");
                return false;
            }
        }

        return true;
    }

    /**
     * Both fine and coarse location must be declared; a missing one throws rather than returning
     * false.
     */
    public boolean checkLocationPermission() throws PermissionCommonException {
        Set<String> set = getPermission();
        for(String it : locationPermission) {
            if(!set.contains(it)) {
                throw new PermissionCommonException(it + " permission is need");
            }
        }
        return true;
    }

    public boolean checkNetPermission() throws PermissionCommonException {
        Set<String> set = getPermission();
        for(String it : networkPermission) {
            if(!set.contains(it)) {
                throw new PermissionCommonException(it + " permission is need");
            }
        }
        return true;
    }

    /**
     * Tests the grant for this process's pid and uid, so a declared but ungranted permission gives
     * false here.
     */
    public boolean checkPermission(String permission) {
        int result = mContext.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkReadPhone() {
        return checkPermission(READ_PHONE);
    }
}

package com.zaldelia.sp.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaldelia.sp.MainApplication;
import com.zaldelia.sp.common.ScreenDetail;
import com.zaldelia.sp.common.ScreenInfo;
import com.zaldelia.sp.utils.Utils;
import com.zaldelia.sp.view.play.PlanInfo;

import java.io.File;

/**
 * 本地配置: keeps the screen info, the screen detail and the plan info across restarts, as JSON
 * in the app's SharedPreferences. Each get parses a new copy (null when nothing is stored), so a
 * change to a returned object is kept only once it is saved.
 */
public final class Profile {
    private static final String PREFS_NAME = "profile";
    private static final String KEY_SCREEN_INFO = "screen_info";
    private static final String KEY_SCREEN_DETAIL = "screen_detail";
    private static final String KEY_PLAN_INFO = "plan_info";

    private Profile() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static ScreenInfo getScreenInfo() {
        return Utils.json2Object(prefs().getString(KEY_SCREEN_INFO, null), ScreenInfo.class);
    }

    public static void saveScreenInfo(ScreenInfo screenInfo) {
        save(KEY_SCREEN_INFO, screenInfo);
    }

    public static ScreenDetail getScreenDetail() {
        return Utils.json2Object(prefs().getString(KEY_SCREEN_DETAIL, null), ScreenDetail.class);
    }

    public static void saveScreenDetail(ScreenDetail screenDetail) {
        save(KEY_SCREEN_DETAIL, screenDetail);
    }

    public static PlanInfo getPlanInfo() {
        return Utils.json2Object(prefs().getString(KEY_PLAN_INFO, null), PlanInfo.class);
    }

    public static void savePlanInfo(PlanInfo planInfo) {
        save(KEY_PLAN_INFO, planInfo);
    }

    public static void clearPlanInfo() {
        prefs().edit().remove(KEY_PLAN_INFO).apply();
    }

    /**
     * Wipes the app's data as "clear data" would: every SharedPreferences file is emptied (this
     * store's and all others), and the files and cache dirs are emptied.
     */
    public static void cleanApp() {
        Context context = MainApplication.getInstance();
        // The files dir's parent is the app's data dir, which holds shared_prefs.
        String[] prefsFiles = new File(context.getFilesDir().getParentFile(), "shared_prefs").list();
        if (prefsFiles != null) {
            for (String file : prefsFiles) {
                if (file.endsWith(".xml")) {
                    // Cleared through the API, so instances already loaded see the wipe too.
                    String name = file.substring(0, file.length() - ".xml".length());
                    context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
                }
            }
        }
        deleteContents(context.getFilesDir());
        deleteContents(context.getCacheDir());
    }

    private static void deleteContents(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteContents(child);
            }
            child.delete();
        }
    }

    /**
     * A null value removes the key.
     */
    private static void save(String key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, Utils.obj2Json(value).toJSONString());
        }
        editor.apply();
    }

    private static SharedPreferences prefs() {
        return MainApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}

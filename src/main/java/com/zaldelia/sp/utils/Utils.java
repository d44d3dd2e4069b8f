/*
 * Static helpers used across the app: date and duration formatting, a start-of-day timestamp, URL
 * and phone-number string handling, in-place moving and resizing of RectF, and Gson-based JSON
 * conversion that maps camelCase fields to snake_case keys. For object output, the Gson result is
 * parsed again into fastjson types. getContext, getDeviceUUID and hasDeviceUUID read the
 * application Context that init stores in a static field, so init must run first. The device ID is
 * kept in SharePref under the DEVICE_UUID key.
 */
package com.zaldelia.sp.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 工具函数
 */
public final class Utils {

    /**
     * Holds only the application context, set by init, so no Activity is kept alive by this static
     * reference; it stays null until init runs.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context context;

    /**
     * Throws even when called through reflection, so the class can only be used through its static
     * methods.
     */
    private Utils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static String formatDateStr(Date date) {
        // Uses a new formatter on each call because SimpleDateFormat is not thread-safe; the
        // default time zone and locale apply.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return (format.format(date));
    }

    public static String formatDateStr(Date date, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return (format.format(date));
    }

    public static String formatDateTimeStr(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return (format.format(date));
    }

    /**
     * Formats with the hour of the day, so a value of 24 hours or more wraps into the next day.
     */
    public static String formatTimeMS(long dura) {
        Date date = new Date(dura);
        SimpleDateFormat formatter = new SimpleDateFormat(
                "HH:mm:ss.SSS", Locale.getDefault());

        // 31536000000 ms is 365 days, so a smaller value is read as a duration and shown in UTC
        // with no zone shift: 3723004 gives "01:02:03.004". Larger values are read as timestamps
        // in the default zone.
        if (dura < 31536000000L) {
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        return formatter.format(date);
    }

    /**
     * 获取ApplicationContext
     *
     * @return ApplicationContext
     */
    public static Context getContext() {
        if (context != null) {
            return context;
        }
        // Fails fast with a message so a missing init call shows up at the first use rather than
        // as a null Context further on.
        throw new NullPointerException("u should init first");
    }

    /**
     * 获取设备唯一ID
     */
    public static String getDeviceUUID() {
        // A fresh UUID is passed as the default of the read, so equality means nothing was stored
        // yet. In that case the new value is saved and becomes the lasting ID; otherwise the
        // stored one is returned unchanged.
        String deviceUUID = UUID.randomUUID().toString();
        String oldDeviceUUID = (String) SharePref.get(context, "DEVICE_UUID", deviceUUID);
        if (deviceUUID.equals(oldDeviceUUID)) {
            SharePref.put(context, "DEVICE_UUID", deviceUUID);
        }
        return oldDeviceUUID;
    }

    /**
     * 获取绝对路径
     */
    public static String getRealFilePath(final Context context, final Uri uri) {
        if (null == uri) return null;
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null)
            data = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    // A column index of -1 means the provider has no DATA column, and the result
                    // then stays null.
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
        }
        return data;
    }

    /**
     * 获取今日开始时间戳
     *
     * @return 今日零点的秒级时间戳
     */
    public static long getTodayStartSec() {
        Calendar cal = Calendar.getInstance();
        long nowSec = cal.getTimeInMillis() / 1000;
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        // Subtracts the local time of day from the current seconds: at 08:30:15 that removes
        // 8*3600 + 30*60 + 15 = 30615 seconds, giving local midnight.
        return nowSec - hour * 3600 - minute * 60 - second;
    }

    /**
     * 设备是否有唯一ID
     */
    public static boolean hasDeviceUUID() {
        return SharePref.contains(context, "DEVICE_UUID");
    }

    /**
     * 工具函数集初始化
     *
     * @param context app上下文
     */
    public static void init(Context context) {
        // Keeps the application context rather than the caller's, so passing an Activity here is
        // fine.
        Utils.context = context.getApplicationContext();
    }

    public static boolean isUrlString(String url) {
        Pattern pattern = Pattern.compile("[a-zA-z]+://[^\\s]*");
        Matcher m = pattern.matcher(url);
        return m.matches();
    }

    /**
     * json字符串反序列化为model
     *
     * @param resp  json字符串
     * @param clazz 转换类
     * @return 转换结果
     */
    public static <T> T json2Object(String resp, Class<T> clazz) {
        // Null or empty input returns null without calling Gson, so callers must null-check the
        // result.
        if (resp == null || resp.length() == 0) {
            return null;
        }
        GsonBuilder builder = new GsonBuilder();
        // Maps JSON keys such as "play_num" to Java fields such as playNum, the same policy used
        // by obj2Json and obj2JsonArray.
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        Gson gson = builder.create();
        return gson.fromJson(resp, clazz);
    }

    /**
     * 部分隐藏手机号码，例如返回：133****7879
     *
     * @param phoneNumber 手机号码
     * @return 隐藏后的手机号码
     */
    public static String maskPhoneNumber(String phoneNumber) {
        // Keeps characters 0-2 and 7-10 and masks 3-6, so "13312345678" becomes "133****5678".
        // Characters after the eleventh are dropped, and shorter input gives "".
        if (phoneNumber.length() >= 11) {
            return phoneNumber.substring(0, 3)
                    + "****"
                    + phoneNumber.substring(7, 11);
        }
        return "";
    }

    /**
     * 矩形移动，使其中心移到指定坐标
     *
     * @param rectF 待移动的矩形
     * @param x     目标中心x坐标
     * @param y     目标中心y坐标
     */
    public static void moveTo(RectF rectF, float x, float y) {
        float w = rectF.width();
        float h = rectF.height();
        // The offset is the target minus the current centre, and it is added to both edges so the
        // size stays the same. For example, (0,0,10,10) moved to (20,20) has its centre at 5,5,
        // shifts by 15, and becomes (15,15,25,25).
        float cx = x - (rectF.left + w / 2f);
        rectF.left += cx;
        float cy = y - (rectF.top + h / 2f);
        rectF.top += cy;
        rectF.right += cx;
        rectF.bottom += cy;
    }

    /**
     * 对象序列化为JSONObject
     *
     * @param obj 待转换的对象
     * @return 转换结果
     */
    public static JSONObject obj2Json(Object obj) {
        // Null gives an empty JSONObject rather than null.
        if (obj == null) {
            return new JSONObject();
        }
        GsonBuilder builder = new GsonBuilder();
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        Gson gson = builder.create();
        // Gson writes snake_case keys and fastjson then parses that text, so the returned
        // JSONObject carries the snake_case names.
        return JSON.parseObject(gson.toJson(obj));
    }

    /**
     * 对象序列化为JSONArray
     *
     * @param obj 待转换的对象
     * @return 转换结果
     */
    public static JSONArray obj2JsonArray(Object obj) {
        // Null gives an empty JSONArray. The object must serialize to a JSON array, such as a
        // List, for parseArray to accept it.
        if (obj == null) {
            return new JSONArray();
        }
        GsonBuilder builder = new GsonBuilder();
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        Gson gson = builder.create();
        return JSON.parseArray(gson.toJson(obj));
    }

    /**
     * 矩形缩放
     *
     * @param rectF 待缩放的矩形
     * @param ratio 比率
     */
    public static void scaleRect(RectF rectF, float ratio) {
        // Change width and height of the rect by ratio while retaining its center.
        float w = rectF.width();
        float h = rectF.height();
        // Each side moves by half the change in size: width 10 with ratio 1.5 gives hw = 2.5, so
        // the width becomes 15. A ratio below 1 gives a negative hw and shrinks the rect.
        float hw = ((w * ratio) - w) / 2f;
        float hh = ((h * ratio) - h) / 2f;
        rectF.left -= hw;
        rectF.top -= hh;
        rectF.right += hw;
        rectF.bottom += hh;
    }

    /**
     * 矩形缩放
     *
     * @param rectF   待缩放的矩形
     * @param offestX x轴每侧扩展数值
     * @param offestY y轴每侧扩展数值
     */
    public static void scaleRect(RectF rectF, int offestX, int offestY) {
        // Grow each side of the rect by the given offsets while retaining its center.
        float w = rectF.width();
        float h = rectF.height();
        // This reduces to hw = offestX and hh = offestY, so an offset of 5 widens the rect by 10
        // in total.
        float hw = ((w + 2 * offestX) - w) / 2f;
        float hh = ((h + 2 * offestY) - h) / 2f;
        rectF.left -= hw;
        rectF.top -= hh;
        rectF.right += hw;
        rectF.bottom += hh;
    }
}

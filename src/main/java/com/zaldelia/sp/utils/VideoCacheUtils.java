/*
 * Decides how a video URL should be played from a per-URL record and the local proxy cache state.
 * It also keeps those records in a static list that is saved as JSON in the app's files directory.
 * checkVideoPlay reads the list, adds records, and through addOrUpdateVideoCache asks the server
 * for the resource's size and state, which arrive asynchronously and are written back to the
 * record before saving. Every method shares the static list and the static videoCacheInfo entry,
 * with no synchronization. loadVideoCacheRecord fills the list from disk; until it runs, the list
 * holds only the records added in this process. HLS (m3u8) and rtmp URLs are never recorded.
 */
package com.zaldelia.sp.utils;

import android.content.Context;

import com.zaldelia.sp.MainApplication;
import com.zaldelia.sp.common.ResourceInfo;
import com.zaldelia.sp.common.Resp;
import com.zaldelia.sp.common.ScreenInfo;
import com.zaldelia.sp.common.VideoCacheInfo;
import com.zaldelia.sp.data.remote.ApiRequest;
import com.alibaba.fastjson.JSONObject;
import com.danikula.videocache.HttpProxyCacheServer;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 工具函数
 */
public final class VideoCacheUtils {

    /**
     * The four values that checkVideoPlay returns.
     */
    public static final int PLAY_IN_CACHE = 100;
    public static final int PLAY_TO_CACHE = 200;
    public static final int CAN_NOT_CACHE = 300;
    public static final int FILE_INVALID = 400;

    /**
     * Starts empty; loadVideoCacheRecord replaces it with the records parsed from disk, and
     * clearVideoCacheRecord replaces it with the recent ones.
     */
    public static List<VideoCacheInfo> videoCacheInfoList = new ArrayList<>();
    public static String cacheFileName = "videoCacheInfo.json";
    /**
     * The entry last looked up or added. A pending getResourceByUrl response writes size and state
     * into the entry it was sent for, whatever this holds when the response arrives.
     */
    public static VideoCacheInfo videoCacheInfo = new VideoCacheInfo();

    private VideoCacheUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static void addCacheError(Context context, String url) {
        HttpProxyCacheServer proxyCacheServer = MainApplication.getProxyCacheServer();
        if (proxyCacheServer.isCached(url)) {
            String filePath = proxyCacheServer.getProxyUrl(url);
            filePath = filePath.replace("file://", "");
            SharePref.put(context, "error_file", filePath);
        }
    }

    /**
     * 添加或更新视频缓存信息
     */
    public static void addOrUpdateVideoCache(String url, boolean addPlayNum) {
        Context context = MainApplication.getInstance().getApplicationContext();
        // Streams are returned from before the list is touched or the server is asked, so they
        // never get a record.
        if (url != null
                && (url.endsWith("m3u8")
                || url.contains(".m3u8?")
                || url.startsWith("rtmp"))) {
            return;
        }
        boolean exist = false;
        if (videoCacheInfoList != null && videoCacheInfoList.size() > 0) {
            // No break, so if several entries share the URL, the last one becomes current. Each
            // entry's url must be non-null.
            for (VideoCacheInfo vci : videoCacheInfoList) {
                if (vci.url.equals(url)) {
                    videoCacheInfo = vci;
                    exist = true;
                }
            }
        }

        ScreenInfo screenInfo = DeviceUtils.getScreenInfo(context);
        // A new record takes the current external free space as its starting value.
        if (videoCacheInfo == null || !exist) {
            videoCacheInfo = new VideoCacheInfo();
            videoCacheInfo.lastExtAvailSize = screenInfo.extAvailSize;
        }

        videoCacheInfo.url = url;

        HttpProxyCacheServer proxyCacheServer = MainApplication.getProxyCacheServer();
        // Only a real play updates lastTime, which clearVideoCacheRecord uses to expire records.
        // The play count rises only while the video is not yet fully cached.
        if (addPlayNum) {
            videoCacheInfo.lastTime = (new Date()).getTime();
            if (!proxyCacheServer.isCached(url)) {
                videoCacheInfo.playNum += 1;
            }
        }
        videoCacheInfo.isCached = proxyCacheServer.isCached(url);

        // Adds the entry only when it is new, so repeated calls for one URL keep a single record.
        if (!exist && videoCacheInfoList != null) {
            videoCacheInfoList.add(videoCacheInfo);
        }
        LogUtils.d(Utils.obj2Json(videoCacheInfo).toJSONString());
        //从服务器获取资源信息
        JSONObject resParam = new JSONObject();
        resParam.put("url", url);
        final VideoCacheInfo requested = videoCacheInfo;
        ApiRequest.inst().getResourceByUrl(resParam, new StringCallback() {
            @Override
            public void onError(Call call, Response response, Exception e, int i) {
                // Saves even when the request fails, so a new record persists without size or
                // state.
                VideoCacheUtils.saveVideoCacheRecord();
            }

            @Override
            public void onResponse(String resJson, int i) {
                Resp resp = Utils.json2Object(resJson, Resp.class);
                // Only a 200 code updates and saves the record; any other code leaves the file as
                // it was.
                if (resp.code == ApiRequest.CODE_200) {
                    ResourceInfo resourceInfo = Utils.
                            json2Object(resp.data.toJSONString(), ResourceInfo.class);
                    requested.size = resourceInfo.size;
                    requested.state = resourceInfo.state;
                    VideoCacheUtils.saveVideoCacheRecord();
                }
            }
        });
    }

    /**
     * 检查视频缓存情况
     *
     * @param url 待检查的url
     * @return 100，直接播放，200缓存到本地，300在线播放，400不能播放
     */
    public static int checkVideoPlay(String url) {
        Context context = MainApplication.getInstance().getApplicationContext();
        ScreenInfo screenInfo = DeviceUtils.getScreenInfo(context);
        VideoCacheInfo newVideoCacheInfo = new VideoCacheInfo();
        HttpProxyCacheServer proxyCacheServer = MainApplication.getProxyCacheServer();

        // Streams always return PLAY_TO_CACHE and get no record.
        if (url != null
                && (url.endsWith("m3u8")
                || url.contains(".m3u8?")
                || url.startsWith("rtmp"))) {
            return PLAY_TO_CACHE;
        }

        // With no records yet, the URL is recorded with playNum 1 and saved at once.
        if (videoCacheInfoList == null || videoCacheInfoList.size() == 0) {
            //记录缓存信息
            newVideoCacheInfo.lastTime = (new Date()).getTime();
            newVideoCacheInfo.lastExtAvailSize = screenInfo.extAvailSize;
            newVideoCacheInfo.url = url;
            newVideoCacheInfo.playNum = 1;
            if (videoCacheInfoList == null) {
                videoCacheInfoList = new ArrayList<>();
            }
            videoCacheInfoList.add(newVideoCacheInfo);
            //保存缓存记录到本地
            saveVideoCacheRecord();
            return PLAY_TO_CACHE;
        }
        long current = (new Date()).getTime();
        boolean exist = false;
        for (VideoCacheInfo vci : videoCacheInfoList) {
            if (vci.url.equals(url)) {
                exist = true;
                videoCacheInfo = vci;
                // Checks run on the first matching entry. A state above 2 blocks playback, and
                // fewer than two recorded plays means the video should still be cached while
                // playing.
                if (vci.state > 2) {
                    return FILE_INVALID;
                }
                if (vci.playNum < 2) {
                    return PLAY_TO_CACHE;
                }
            }
        }

        // Reached only when no matching entry returned early; a fully cached file plays from the
        // cache.
        if (proxyCacheServer.isCached(url)) {
            return PLAY_IN_CACHE;
        }

        // An unknown URL is recorded through addOrUpdateVideoCache with playNum 0, which also
        // starts the server lookup.
        if (!exist) {
            //从网络获取资源信息
            addOrUpdateVideoCache(url, false);
            return PLAY_TO_CACHE;
        }
        // Here the URL is known, has at least two plays, a state of 2 or less, and no complete
        // cache file. For example, playNum 3, state 1 and not cached returns 300.
        return CAN_NOT_CACHE;
    }

    public static void clearVideoCacheRecord() {
        // Loads from disk only when the list is null; an empty list that is not null still goes
        // through filtering.
        if (videoCacheInfoList == null) {
            loadVideoCacheRecord();
            if (videoCacheInfoList == null || videoCacheInfoList.size() == 0) {
                return;
            }
        }
        long nowMillis = new Date().getTime();
        // 1000*60*60*24*3 = 259200000 ms, which is three days and fits in an int. Records last
        // played within that window are kept.
        long last = nowMillis - 1000 * 60 * 60 * 24 * 3;
        List<VideoCacheInfo> recentList = new ArrayList<>();
        for (VideoCacheInfo vci : videoCacheInfoList) {
            if (vci.lastTime > last) {
                recentList.add(vci);
            }
        }
        videoCacheInfoList = recentList;
        saveVideoCacheRecord();
    }

    public static boolean deleteCache(String url) {
        HttpProxyCacheServer proxyCacheServer = MainApplication.getProxyCacheServer();
        // Only a fully cached file is deleted; the result is whether deleteFile succeeded, and it
        // is false when nothing is cached.
        if (proxyCacheServer.isCached(url)) {
            String filePath = proxyCacheServer.getProxyUrl(url);
            filePath = filePath.replace("file://", "");
            return FileUtils.deleteFile(filePath);
        }
        return false;
    }

    public static void deleteCacheError(Context context) {
        String error = (String) SharePref.get(context, "error_file", "");
        // The default "" means no path was stored, so nothing is deleted. After deleting, the key
        // is cleared so the same path is not deleted twice.
        if (error.length() > 1) {
            FileUtils.deleteFile(error);
            SharePref.put(context, "error_file", "");
        }
    }

    public static void loadVideoCacheRecord() {
        //从本地文件加载视频缓存记录
        Context context = MainApplication.getInstance().getApplicationContext();
        File filesDir = context.getFilesDir();
        String path = filesDir.getAbsolutePath();
        File file = new File(path, cacheFileName);
        // A missing file, or content of 10 characters or fewer, leaves the current list as it is.
        if (file.exists()) {
            String videoCacheInfoListJSON = FileIOUtils.readFile2String(file);
            if (videoCacheInfoListJSON != null && videoCacheInfoListJSON.length() > 10) {
                TypeToken<List<VideoCacheInfo>> listType = new TypeToken<List<VideoCacheInfo>>() {
                };
                GsonBuilder builder = new GsonBuilder();
                // Uses the same snake_case policy as the save path through obj2JsonArray, so saved
                // files read back into the same fields.
                builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
                Gson gson = builder.create();
                videoCacheInfoList = gson.fromJson(videoCacheInfoListJSON, listType.getType());
            }
        }
    }

    /**
     * With every count at zero, checkVideoPlay returns PLAY_TO_CACHE again for each recorded URL
     * whose state is not above 2.
     */
    public static void resetPlayNum() {
        if (videoCacheInfoList != null && videoCacheInfoList.size() != 0) {
            for (VideoCacheInfo vci : videoCacheInfoList) {
                vci.playNum = 0;
            }
            saveVideoCacheRecord();
        }
    }

    public static void saveVideoCacheRecord() {
        Context applicationContext = MainApplication.getInstance().getApplicationContext();
        // An empty or null list is not written, so any earlier file stays on disk as it was.
        if (videoCacheInfoList != null && videoCacheInfoList.size() != 0) {
            String path = applicationContext.getFilesDir().getAbsolutePath();
            File file = new File(path, cacheFileName);
            String videoCacheInfoListJSON = Utils.obj2JsonArray(videoCacheInfoList).toJSONString();
            // Writes the whole list each time, replacing the file's previous contents.
            FileIOUtils.writeFileFromString(file, videoCacheInfoListJSON);
        }
    }
}

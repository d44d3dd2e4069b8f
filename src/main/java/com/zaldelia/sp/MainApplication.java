/*
 * Sets up process-wide services when the application is created. onCreate records the singleton,
 * installs the crash callback, reports system times, prepares the push and Umeng SDKs, and runs
 * initSdks only once the stored consent flag is set. initSdks starts the push service, registers
 * with Alibaba Cloud push, configures Bugly upgrade checks and initialises Umeng. The outcome of
 * push registration sets pushInitFailed, which clearAppData reads later. The video proxy cache
 * server is built lazily through the static getProxyCacheServer.
 */
package com.zaldelia.sp;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.multidex.MultiDexApplication;

import com.zaldelia.sp.base.ActivityStack;
import com.zaldelia.sp.common.HeadInfo;
import com.zaldelia.sp.common.MyFileNameGenerator;
import com.zaldelia.sp.common.ScreenInfo;
import com.zaldelia.sp.data.AppExecutors;
import com.zaldelia.sp.data.Profile;
import com.zaldelia.sp.data.remote.ApiRequest;
import com.zaldelia.sp.lifecycle.AppLifecycleHelper;
import com.zaldelia.sp.utils.AppUtils;
import com.zaldelia.sp.utils.LogUtils;
import com.zaldelia.sp.utils.SharePref;
import com.zaldelia.sp.utils.Utils;
import com.zaldelia.sp.utils.VideoCacheUtils;
import com.zaldelia.sp.view.common.PushService;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.danikula.videocache.HttpProxyCacheServer;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;
import com.tencent.bugly.beta.upgrade.UpgradeListener;
import com.tencent.bugly.beta.upgrade.UpgradeStateListener;
import com.umeng.commonsdk.UMConfigure;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

public class MainApplication extends MultiDexApplication {
    private static MainApplication instance;

    private HttpProxyCacheServer buildProxyCacheServer() {
        // 2 * 1024 * 1024 stays in int range, and the final 1024L makes the last product long,
        // giving 2147483648 bytes, a value that would overflow an int. This is a floor: with
        // extAvailSize of 10 GiB the cap becomes 8 GiB, but with 1 GiB it stays 2 GiB because 0.8
        // GiB is smaller.
        long maxCacheSize = 2 * 1024 * 1024 * 1024L;
        ScreenInfo screenInfo = Profile.getScreenInfo();
        if (screenInfo != null){
            maxCacheSize = Math.max(maxCacheSize, (long) (screenInfo.extAvailSize * 0.8));
        }
        // AppFlags.debugEnabled is a constant true, so the builder without
        // cacheDirectory(getCacheDir()) is the one used.
        HttpProxyCacheServer.Builder builder = AppFlags.debugEnabled ?
                new HttpProxyCacheServer.Builder(this).maxCacheSize(maxCacheSize) :
                new HttpProxyCacheServer.Builder(this).cacheDirectory(getCacheDir()).maxCacheSize(maxCacheSize);
        return builder.fileNameGenerator(new MyFileNameGenerator()).build();
    }

    private HttpProxyCacheServer proxyCacheServer;
    /**
     * The server is built on the first call and kept in the instance field afterwards. This goes
     * through getInstance, so it must not run before onCreate has set the instance.
     */
    public static HttpProxyCacheServer getProxyCacheServer() {
        MainApplication app = getInstance();
        HttpProxyCacheServer server = app.proxyCacheServer;
        if (null == server) {
            app.proxyCacheServer = server = app.buildProxyCacheServer();
        }
        return server;
    }


    /**
     * The state argument goes into the report as given; the only caller passes 1 when push
     * registration fails. Both response callbacks ignore the result.
     */
    private void reportPushInitError(String code, String message, int state) {
        JSONObject obj = new JSONObject();
        obj.put("error_code", code);
        obj.put("error_message", message);
        obj.put("channel", "aliyun");
        obj.put("state", state);
        ApiRequest.inst().pushInit(obj, new StringCallback() {
            @Override
            public void onError(Call call, Response response, Exception e, int id) {
                // NOOP
            }

            @Override
            public void onResponse(String response, int id) {

            }
        });
    }

    /*
       上报系统启动时间、系统运行时间和当前时间（秒）
     */
    private void reportSystemTime() {
        JSONObject obj = new JSONObject();
        // Each value is milliseconds divided by 1000 with integer truncation, so 2999 ms is
        // reported as 2. uptimeMillis stops during deep sleep, while elapsedRealtime keeps
        // counting.
        obj.put("uptime", SystemClock.uptimeMillis() / 1000);
        obj.put("elapsed_real_time", SystemClock.elapsedRealtime() / 1000);
        obj.put("current_time", System.currentTimeMillis() / 1000);
        ApiRequest.inst().systemTime(obj, new StringCallback() {
            @Override
            public void onError(Call call, Response response, Exception e, int id) {
                // NOOP
            }

            @Override
            public void onResponse(String response, int id) {
                // NOOP
            }
        });
    }

    private boolean pushInitFailed = false;
    private String pushPidInfo;

    public void clearAppData() {
        // Does nothing unless the last push registration failed, as recorded by the register
        // callback.
        if (pushInitFailed) {
            Profile.cleanApp();
            ActivityStack.getInstance().finishAllActivities();
        }
    }

    public boolean isSamePid(String pidInfo) {
        // Both strings must contain "pid" before they are parsed as JSON; if either check fails,
        // the result is false. For example, a stored {"pid":12} matches an argument of {"pid":12},
        // but not {"pid":13}.
        if (null != pushPidInfo && pushPidInfo.contains("pid")) {
            JSONObject obj = JSON.parseObject(pushPidInfo);
            if (null != pidInfo && pidInfo.contains("pid")) {
                JSONObject pidObj = JSON.parseObject(pidInfo);
                return obj.getIntValue("pid") == pidObj.getIntValue("pid");
            }
        }
        return false;
    }

    /**
     * 初始化推送服务
     */
    public void initCloudPush(Context applicationContext) {
        CloudPushService pushService = PushServiceFactory.getCloudPushService();
        // Registration is asynchronous, so pushInitFailed reflects the outcome only after one of
        // these callbacks has run.
        pushService.register(applicationContext, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                pushInitFailed = false;
                ScreenInfo screenInfo = Profile.getScreenInfo();
                String pushPid = pushService.getDeviceId();
                // The profile is sent to checkScreen only when a screen profile exists and the
                // push device id differs from its pushDeviceId. The response is ignored.
                if (null != screenInfo && null != pushPid && !pushPid.equals(screenInfo.pushDeviceId)) {
                    JSONObject json = Utils.obj2Json(screenInfo);
                    ApiRequest.inst().checkScreen(json, new StringCallback() {
                        @Override
                        public void onError(Call call, Response response, Exception e, int id) {
                            // NOOP
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            // NOOP
                        }
                    });
                }
                LogUtils.i("MainApplication", "init cloudchannel success,device id:"+pushService.getDeviceId());
            }
            @Override
            public void onFailed(String errorCode, String errorMessage) {
                reportPushInitError(errorCode, errorMessage, 1);
                pushInitFailed = true;
                LogUtils.e("MainApplication", "init cloudchannel failed" + " -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
            }
        });
    }

    public void initSdks() {
        // 阿里云推送
        startService(new Intent(this, PushService.class));
        initCloudPush(this);
        // 初始化Bugly
        Beta.initDelay = 3 * 1000;
        boolean isUpgrade = AppUtils.canAppUpgrade(this);
        Beta.enableNotification = false;
        if (isUpgrade) {
            Beta.autoCheckUpgrade = true;
            Beta.canShowApkInfo = false;
            Beta.upgradeListener = new UpgradeListener() {
                @Override
                public void onUpgrade(int ret, UpgradeInfo upgradeInfo, boolean isManual, boolean isSilence) {
                }
            };
            Beta.upgradeStateListener = new UpgradeStateListener() {
                @Override
                public void onUpgradeFailed(boolean b) {
                }

                @Override
                public void onUpgradeSuccess(boolean b) {
                }

                @Override
                public void onUpgradeNoVersion(boolean b) {
                }

                @Override
                public void onUpgrading(boolean b) {
                }

                @Override
                public void onDownloadCompleted(boolean b) {
                }
            };
        } else {
            Beta.autoCheckUpgrade = false;// 不自动升级
            Beta.canShowApkInfo = false;
        }
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        // umeng
        UMConfigure.setLogEnabled(true);
        // This full Umeng init pairs with UMConfigure.preInit in onCreate, and it runs only
        // through initSdks.
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", HeadInfo.getChannel(this), UMConfigure.DEVICE_TYPE_PHONE, null);

    }

    public boolean getPushInitFailed() {
        return pushInitFailed;
    }

    public void setPushPidInfo(String pidInfo) {
        pushPidInfo = pidInfo;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The singleton is set first so that getInstance and getProxyCacheServer work for anything
        // started below.
        instance = this;
        Utils.init(this);

        // 局部初始化Log
        new LogUtils.Builder().setBorderSwitch(false).setGlobalTag("SP");

        // 全局捕获异常
        CrashHandler.install(new CrashHandler.CrashCallback() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Profile.cleanApp();
                ActivityStack.getInstance().finishAllActivities();
            }
        });

        new AppExecutors();

        AppLifecycleHelper.onAppCreate(this);

        VideoCacheUtils.loadVideoCacheRecord();
        VideoCacheUtils.clearVideoCacheRecord();

        reportSystemTime();

        PushServiceFactory.init(this);
        UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", HeadInfo.getChannel(this));

        // AppFlags.enabled is a constant true, so the SDKs start here only when the stored
        // hasAgreed value is true; otherwise onCreate leaves them uninitialised.
        if (!AppFlags.enabled || (boolean) SharePref.get(this, "hasAgreed", false)) {
            initSdks();
        }
    }

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments and never on production
        // devices, so the cleanup here does not run on real hardware.
        super.onTerminate();
        AppLifecycleHelper.onAppTerminate(this);
    }
}

/*
 * Drives the device's home screen: it reports the device's screen details to the server and shows
 * one of four fragments: network error, binding QR code, screen info or expired shop, depending on
 * the reply. refreshScreen starts the chain. screenCallback saves the returned detail, and when
 * the screen has no user or shop it asks ticketCallback for a QR ticket. A message handler runs a
 * poll loop and several timed retries. These are scheduled in onResume and all cleared in onPause.
 * App updates come either from the app's own update endpoint, downloaded and MD5-checked here, or
 * from the Bugly Beta upgrade service; both end in an install.
 */
package com.zaldelia.sp.view.home;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.zaldelia.sp.AppFlags;
import com.zaldelia.sp.MainApplication;
import com.zaldelia.sp.R;
import com.zaldelia.sp.base.ActivityStack;
import com.zaldelia.sp.base.BaseFragment;
import com.zaldelia.sp.base.ScreenPowerActivity;
import com.zaldelia.sp.binding.LoadingBinding;
import com.zaldelia.sp.common.HeadInfo;
import com.zaldelia.sp.common.PollInfo;
import com.zaldelia.sp.common.Resp;
import com.zaldelia.sp.common.ScreenDetail;
import com.zaldelia.sp.common.ScreenInfo;
import com.zaldelia.sp.common.TicketInfo;
import com.zaldelia.sp.common.UpdateFeature;
import com.zaldelia.sp.common.UpdateInfo;
import com.zaldelia.sp.common.WeakHandler;
import com.zaldelia.sp.data.Profile;
import com.zaldelia.sp.data.remote.ApiRequest;
import com.zaldelia.sp.utils.AppUtils;
import com.zaldelia.sp.utils.BarUtils;
import com.zaldelia.sp.utils.DeviceUtils;
import com.zaldelia.sp.utils.FileUtils;
import com.zaldelia.sp.utils.LogUtils;
import com.zaldelia.sp.utils.NetUtil;
import com.zaldelia.sp.utils.PermissionUtil;
import com.zaldelia.sp.utils.SharePref;
import com.zaldelia.sp.utils.ToastUtils;
import com.zaldelia.sp.utils.Utils;
import com.zaldelia.sp.view.common.ScreenViewModel;
import com.zaldelia.sp.view.play.PlayActivity;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;
import com.tencent.bugly.beta.download.DownloadListener;
import com.tencent.bugly.beta.download.DownloadTask;
import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends ScreenPowerActivity implements EasyPermissions.PermissionCallbacks, Handler.Callback, EasyPermissions.RationaleCallbacks {

    /**
     * Created in onCreate with this activity, which implements Handler.Callback. Message codes 101
     * to 105 are handled in handleMessage, and onPause drops all pending ones.
     */
    private WeakHandler handler;

    private LoadingBinding binding;

    /**
     * The four fragments below are created once in initViewModels and reused, so showFragment can
     * identify the active screen by reference equality with currentFragment.
     */
    private NetErrorFragment netErrorFragment;
    private ScreenInfoFragment screenInfoFragment;
    private ScreenBindFragment screenBindFragment;
    private ScreenExpireFragment shopFragment;
    private BaseFragment currentFragment;

    private TicketInfo ticketInfo;
    private ScreenInfo screenInfo;
    private ScreenViewModel screenViewModel;

    private ScreenDetail screenDetail;

    private Dialog updateDialog;
    private AlertDialog permissionDialog;

    /**
     * True until the first showFragment call, which must add rather than replace. checkPermissions
     * and onResume also read it to tell whether the first screen refresh has already put a
     * fragment on screen.
     */
    private boolean firstShow = true;
    /**
     * Wall-clock time of the last back press that showed the exit hint; a second press within 2000
     * ms exits.
     */
    private long lastBackPressTime = 0;

    /**
     * Set by showLoading and cleared by hideLoading, so a reply that arrives within the 800 ms
     * delay keeps the progress bar from ever appearing.
     */
    private boolean loadingShown = false;

    /**
     * Checked by the 101 poll message: once set by onStop or a finishing onPause, the poll loop
     * removes all pending messages instead of rescheduling.
     */
    private boolean stopped = false;

    private int upKeyCount = 0;

    /**
     * Passed to AppUtils.installApp when a self-downloaded APK passes its MD5 check.
     */
    private String fileProviderAuthority = "com.zaldelia.sp.fileProvider";

    /**
     * Mirrors the persisted "hasDenied" preference. onPermissionsDenied reads it before setting
     * it, so only a second denial can lead to the settings dialog.
     */
    private boolean hasDenied = false;

    /**
     * Set when a permission check starts and cleared when the user leaves for system settings or
     * the activity finishes. onResume schedules the 104 recheck only while it is false.
     */
    private boolean requestingPermission = false;

    /**
     * start time
     */
    private long startTime = 0;

    /**
     * Handles the app's own update endpoint. An update is offered only when the reply's channel
     * and package name match this install and its version code is higher than the installed one.
     */
    private StringCallback updateCallback = new StringCallback() {
        @Override
        public void onError(Call call, Response response, Exception e, int i) {

        }

        @Override
        public void onResponse(String s, int i) {
            Resp resp = Utils.json2Object(s, Resp.class);
            if (resp.code == ApiRequest.CODE_200) {
                UpdateInfo updateInfo = Utils.json2Object(resp.data.toJSONString(), UpdateInfo.class);

                String channel = HeadInfo.getChannel(getApplicationContext());
                if (channel.equals(updateInfo.channel) && AppUtils.getAppPackageName().equals(updateInfo.packageName)) {
                    if (AppUtils.getAppVersionCode() < updateInfo.versionCode) {
                        UpdateFeature updateFeature = new UpdateFeature();
                        // sp = 1 makes showUpdateDialog's confirm button use downloadApk with
                        // apkUrl and apkMd5, instead of the Beta download path.
                        updateFeature.sp = 1;
                        updateFeature.force = updateInfo.force;
                        updateFeature.apkMd5 = updateInfo.apkMd5;
                        updateFeature.apkSize = updateInfo.apkSize;
                        updateFeature.apkUrl = updateInfo.apkUrl;
                        updateFeature.title = updateInfo.title;
                        updateFeature.remark = updateInfo.remark;
                        updateFeature.detail = updateInfo.detail;
                        updateFeature.updateInfo = updateInfo;

                        showUpdateDialog(updateFeature);
                    }
                }
            }
        }
    };

    private StringCallback screenCallback = new StringCallback() {
        @Override
        public void onError(Call call, Response response, Exception e, int i) {
            // Both values are seconds of uptime. For example, startTime 30 (created 30 s after
            // boot) and now 45 give a gap of 15 s, so the request is retried at once. With
            // startTime 90, or once 20 s have passed, the network error screen shows instead.
            long now = SystemClock.uptimeMillis() / 1000;
            if (startTime < 60 && now - startTime <= 20) {
                ToastUtils.showLong(R.string.we_wait_ready);
                refreshScreen();
            } else {
                ToastUtils.showLong(R.string.we_timeout);
                showFragment(netErrorFragment);
                hideLoading();

                // Message 105 runs refreshScreen again after 5 s, but only if the network error
                // fragment is still the current one by then.
                handler.sendEmptyMessageDelayed(105, 1000 * 5);
            }
        }

        @Override
        public void onResponse(String s, int i) {
            Resp resp = Utils.json2Object(s, Resp.class);
            hideLoading();
            if (resp.code == ApiRequest.CODE_200) {
                ScreenDetail detail = Utils.json2Object(resp.data.toJSONString(), ScreenDetail.class);
                screenInfo = detail.screen;
                Profile.saveScreenInfo(screenInfo);
                Profile.saveScreenDetail(detail);

                /**
                 * 店铺
                 */
                if (detail.shop != null) {
                    // expireTime is compared in seconds, so the millisecond clock is divided by
                    // 1000. An expired screen with a shop shows the expiry fragment and returns
                    // before any ticket request.
                    if (detail.screen.expireTime < System.currentTimeMillis() / 1000) {
                        shopFragment.setScreenDetail(detail);

                        // Avoids a fresh fragment transaction when the expiry screen is already
                        // up, for instance when poll message 101 refreshes it on each cycle.
                        if (currentFragment != shopFragment) {
                            showFragment(shopFragment);
                        }

                        return;
                    }
                }
            } else {
                // On a non-200 reply, screenInfo is still the locally built object from
                // refreshScreen, so the binding check below runs on the device's own data.
                binding.tvNotice.setVisibility(View.VISIBLE);
                binding.tvNotice.setText(resp.msg);
            }

            // A zero userId or shopId means the screen isn't bound yet, so a QR ticket is fetched
            // for the binding screen. Otherwise the info fragment is refreshed in place if it is
            // resumed, or shown.
            if (screenInfo.userId == 0 || screenInfo.shopId == 0) {
                showLoading();
                ApiRequest.inst().getOAQrCode(Utils.obj2Json(screenInfo), ticketCallback);
            } else {
                if (screenInfoFragment != null) {
                    if (screenInfoFragment.isResumed()) {
                        screenInfoFragment.refreshScreenInfo();
                    } else {
                        showFragment(screenInfoFragment);
                    }
                }
            }
        }
    };

    /**
     * Handles the QR ticket reply. It re-checks binding on screenInfo, because the same ticket
     * serves both the binding fragment and the info fragment.
     */
    private StringCallback ticketCallback = new StringCallback() {
        @Override
        public void onError(Call call, Response response, Exception e, int i) {
            hideLoading();
            ToastUtils.showLong(R.string.we_timeout);
            showFragment(netErrorFragment);
        }

        @Override
        public void onResponse(String s, int i) {
            hideLoading();
            Resp resp = Utils.json2Object(s, Resp.class);

            if (resp.code == ApiRequest.CODE_200) {
                ticketInfo = Utils.json2Object(resp.data.toJSONString(), TicketInfo.class);
                if (screenInfo.userId == 0 || screenInfo.shopId == 0) {
                    // An unbound screen drops any saved plan before showing the binding QR code.
                    Profile.clearPlanInfo();
                    screenBindFragment.setTicket(ticketInfo);
                    showFragment(screenBindFragment);
                } else {
                    screenInfoFragment.onTicketUpdated(ticketInfo);
                    showFragment(screenInfoFragment);
                }
            } else {
                // On an error reply, a bound screen still falls back to the info fragment; an
                // unbound one stays where it is, with the message shown.
                if (screenInfo.userId != 0 && screenInfo.shopId != 0) {
                    showFragment(screenInfoFragment);
                }
                ToastUtils.showLong(resp.msg);
                binding.tvNotice.setText(resp.msg);
            }
        }
    };

    /**
     * Shared by all four fragments. A refresh request only triggers refreshScreen while the
     * binding or network error screen is current.
     */
    RefreshListener refreshListener = new RefreshListener() {
        @Override
        public void onRefresh() {
            refreshCurrent();
        }
    };

    /**
     * Listener for Beta-managed downloads, registered only when the user confirms a Beta update
     * (sp 0). onStop unregisters it. A finished download is handed straight to Beta's installer.
     */
    DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onReceive(DownloadTask task) {
            LogUtils.i("已下载：" + task.getSavedLength());
        }

        @Override
        public void onCompleted(DownloadTask task) {
            Beta.installApk(task.getSaveFile());
        }

        @Override
        public void onFailed(DownloadTask task, int code, String msg) {
        }
    };

    /**
     * Runs 2 s after startUpgradeCheck through message 102. Beta only offers an upgrade whose
     * version code is above the installed one but below ten times it: with 120 installed, 121 to
     * 1199 pass and 1200 is rejected.
     */
    private void checkBetaUpdate() {
        UpgradeInfo upgradeInfo = Beta.getUpgradeInfo();
        int versionCode = AppUtils.getAppVersionCode();
        String channel = HeadInfo.getChannel(this.getApplicationContext());
        if (upgradeInfo != null) {
            if (upgradeInfo.versionCode > versionCode && upgradeInfo.versionCode < versionCode * 10) {
                // newFeature must hold JSON with a channel field. It is parsed into an
                // UpdateFeature with sp = 0, so confirming uses Beta's own download.
                if (upgradeInfo.newFeature != null && upgradeInfo.newFeature.contains("channel")) {
                    UpdateFeature feature = Utils.json2Object(upgradeInfo.newFeature, UpdateFeature.class);
                    feature.sp = 0;

                    feature.title = upgradeInfo.title;
                    // A non-empty subtitle from the JSON replaces the Beta title in the dialog.
                    if (feature.subtitle != null && feature.subtitle.length() > 0) {
                        feature.title = feature.subtitle;
                    }

                    if (feature.channel.equals(channel)) {
                        showUpdateDialog(feature);
                    }
                }
            }
        }
    }

    /**
     * Re-check used by message 104 after an earlier denial. Location permissions are added only
     * when AppFlags.eciEnabled is set.
     */
    private boolean checkPermissions() {
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (AppFlags.eciEnabled) {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
            };
        }
        requestingPermission = true;
        // A settings dialog still on screen is cancelled so it doesn't stay over a new request or
        // the refreshed screen.
        if (permissionDialog != null) {
            if (permissionDialog.isShowing()) {
                permissionDialog.cancel();
            }
        }
        if (EasyPermissions.hasPermissions(this, permissions)) {
            // Already have permission, do the thing
            if (firstShow) {
                refreshScreen();
                if (AppUtils.canAppUpgrade(getApplicationContext())) {
                    startUpgradeCheck();
                }
            }
            hasDenied = false;
            SharePref.put(this, "hasDenied", false);
            return true;
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getResources().getString(R.string.permission_rationale),
                    100, permissions);
            return false;
        }
    }

    /**
     * Builds the screen description from DeviceUtils, adds the push device id and posts it to
     * checkScreen; screenCallback handles the reply.
     */
    private void refreshScreen() {
        // startTime is still 0 during the first call from onCreate, so this shortcut to the error
        // screen applies only to later calls, and only if the activity started more than 60 s
        // after boot.
        if (NetUtil.getNetWorkState() == -1 && startTime > 60) {
            showFragment(netErrorFragment);
        }

        screenInfo = DeviceUtils.getScreenInfo(this);
        screenInfo.pushDeviceId = PushServiceFactory.getCloudPushService().getDeviceId();

        // Falls back to the display's real metrics when the device report has no size, so the
        // server never gets a zero width or height.
        if (screenInfo.screenWidth == 0 || screenInfo.screenHeight == 0) {
            final DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            screenInfo.screenWidth = dm.widthPixels;
            screenInfo.screenHeight = dm.heightPixels;
        }

        showLoading();
        ApiRequest.inst().checkScreen(Utils.obj2Json(screenInfo), screenCallback);
    }

    /**
     * Sends this install's channel, package name and version code; the comparison happens in
     * updateCallback.
     */
    private void checkUpdate2() {
        UpdateInfo updateInfo = new UpdateInfo();
        updateInfo.channel = HeadInfo.getChannel(getApplicationContext());
        updateInfo.packageName = AppUtils.getAppPackageName();
        updateInfo.versionCode = AppUtils.getAppVersionCode();
        updateInfo.versionName = AppUtils.getAppVersionName();

        ApiRequest.inst().checkUpdate(Utils.obj2Json(updateInfo), updateCallback);
    }

    /**
     * Clears local profile data first. Both the error and the success callback then finish the
     * activity and clear app data, so the exit doesn't wait on the server's answer.
     */
    private void cleanAndExit(ScreenInfo screen) {
        Profile.cleanApp();
        ApiRequest.inst().confirmClean(Utils.obj2Json(screen), new StringCallback() {
            @Override
            public void onError(Call call, Response response, Exception e, int i) {
                ActivityStack.getInstance().finishActivity(MainActivity.this);
                MainApplication.getInstance().clearAppData();
            }

            @Override
            public void onResponse(String s, int i) {
                ActivityStack.getInstance().finishActivity(MainActivity.this);
                MainApplication.getInstance().clearAppData();
            }
        });
    }

    private void downloadApk(UpdateFeature updateFeature) {
        if (updateFeature.apkUrl != null && updateFeature.apkUrl.length() != 0) {
            // Files go to Downloads/<packageName>/.beta/apk on external storage, where packageName
            // comes from the server's update info.
            String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator
                    + updateFeature.updateInfo.packageName + File.separator + ".beta" + File.separator + "apk";
            LogUtils.d("dir:" + dir);
            String fileName = FileUtils.getFileName(updateFeature.apkUrl);
            // Progress callbacks are limited to one every 3000 ms. With pass-if-already-completed,
            // a file that is already fully downloaded isn't fetched again.
            com.liulishuo.okdownload.DownloadTask downloadTask = new com.liulishuo.okdownload.DownloadTask.Builder(updateFeature.apkUrl, dir, fileName)
                    .setFilename(fileName)
                    // the minimal interval millisecond for callback progress
                    .setMinIntervalMillisCallbackProcess(3000)

                    .setPassIfAlreadyCompleted(true)

                    .build();

            com.liulishuo.okdownload.DownloadListener listener = new com.liulishuo.okdownload.DownloadListener() {
                @Override
                public void connectTrialStart(@NonNull com.liulishuo.okdownload.DownloadTask task, @NonNull Map<String, List<String>> requestHeaderFields) {
                    LogUtils.d("connectTrialStart");
                }

                @Override
                public void connectTrialEnd(@NonNull com.liulishuo.okdownload.DownloadTask task, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {
                    LogUtils.d("connectTrialEnd");
                }

                @Override
                public void downloadFromBeginning(@NonNull com.liulishuo.okdownload.DownloadTask task, @NonNull BreakpointInfo info, @NonNull ResumeFailedCause cause) {
                    LogUtils.d("downloadFromBeginning");
                }

                @Override
                public void downloadFromBreakpoint(@NonNull com.liulishuo.okdownload.DownloadTask task, @NonNull BreakpointInfo info) {
                    LogUtils.d("downloadFromBreakpoint");
                }

                @Override
                public void connectStart(@NonNull com.liulishuo.okdownload.DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaderFields) {
                    LogUtils.d("connectStart");
                }

                @Override
                public void connectEnd(@NonNull com.liulishuo.okdownload.DownloadTask task, int blockIndex, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {
                    LogUtils.d("connectEnd");
                }

                @Override
                public void fetchStart(@NonNull com.liulishuo.okdownload.DownloadTask task, int blockIndex, long contentLength) {
                    LogUtils.d("fetchStart");
                }

                @Override
                public void fetchProgress(@NonNull com.liulishuo.okdownload.DownloadTask task, int blockIndex, long increaseBytes) {
                    LogUtils.d("fetchProgress");
                }

                @Override
                public void fetchEnd(@NonNull com.liulishuo.okdownload.DownloadTask task, int blockIndex, long contentLength) {
                    LogUtils.d("fetchEnd");
                }

                @Override
                public void taskEnd(@NonNull com.liulishuo.okdownload.DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause) {
                    LogUtils.d("taskEnd");
                    File file = task.getFile();
                    if (file != null) {
                        if (file.exists()) {
                            // The start time is stored as tag 10001 just before enqueue. A task
                            // ending more than 5000 ms after it reports the download to the
                            // server; a quicker end doesn't.
                            Long start = (Long) task.getTag(10001);
                            long now = System.currentTimeMillis();
                            if (now - start > 5000) {
                                ApiRequest.inst().confirmDownload(Utils.obj2Json(updateFeature.updateInfo), null);
                            }

                            boolean crcOk = true;
                            // An empty or missing apkMd5 skips the check. Otherwise the file's MD5
                            // must match ignoring case, or the install is skipped and only logged.
                            if (updateFeature.apkMd5 != null && updateFeature.apkMd5.length() > 0) {
                                String md5 = FileUtils.getFileMD5ToString(file);
                                if (!updateFeature.apkMd5.equalsIgnoreCase(md5)) {
                                    crcOk = false;
                                    LogUtils.e("md5 check failed! ", updateFeature.apkUrl);
                                }
                            }

                            if (crcOk) {
                                AppUtils.installApp(file, fileProviderAuthority);
                            }
                        } else {
                            LogUtils.d("file not exists:" + file.getAbsolutePath());
                        }
                    }
                }

                @Override
                public void taskStart(@NonNull com.liulishuo.okdownload.DownloadTask task) {
                    LogUtils.d("taskStart");
                }
            };

            downloadTask.addTag(10001, System.currentTimeMillis());
            downloadTask.enqueue(listener);
        }
    }

    /**
     * Only the binding and network error screens re-query the server on request; the info and
     * expiry screens are refreshed by the poll and push paths instead.
     */
    private void refreshCurrent() {
        if (currentFragment == screenBindFragment || currentFragment == netErrorFragment) {
            refreshScreen();
        }
    }

    private void hideLoading() {
        loadingShown = false;
        binding.pbLoading.setVisibility(View.INVISIBLE);
    }

    /**
     * All four fragments get the same refreshListener. The screen detail loaded here is the cached
     * one saved by the last successful screenCallback.
     */
    private void initViewModels() {
        netErrorFragment = NetErrorFragment.newInstance(refreshListener);
        screenInfoFragment = ScreenInfoFragment.newInstance(refreshListener);
        screenBindFragment = ScreenBindFragment.newInstance(refreshListener);
        shopFragment = ScreenExpireFragment.newInstance(refreshListener);

        screenViewModel = ViewModelProviders.of(this).get(ScreenViewModel.class);

        screenDetail = Profile.getScreenDetail();
        if (screenDetail != null) {
            PollInfo poll = screenDetail.poll;
            if (poll != null) {
                int interval = poll.pollInterval;
            }
        }
    }

    private void resetFirstShow() {
        firstShow = true;
    }

    /**
     * Start-up check used when AppFlags.debugEnabled is set. A persisted earlier denial plus a
     * permanent denial leads straight to the settings dialog instead of a request that could no
     * longer be shown.
     */
    private void checkPermissionsOnStart() {
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (AppFlags.eciEnabled) {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
            };
        }
        requestingPermission = true;
        hasDenied = (boolean) SharePref.get(MainActivity.this, "hasDenied", false);
        if (EasyPermissions.hasPermissions(this, permissions)) {
            refreshScreen();
            if (AppUtils.canAppUpgrade(getApplicationContext())) {
                startUpgradeCheck();
            }
        } else {
            if (hasDenied && EasyPermissions.somePermissionPermanentlyDenied(this, Arrays.asList(permissions))) {
                showPermissionDialog();
            } else {
                EasyPermissions.requestPermissions(this, getResources().getString(R.string.permission_rationale),
                        100, permissions);
            }
        }
    }

    /**
     * The first call adds to fl_container and later calls replace it. commitAllowingStateLoss lets
     * network callbacks switch fragments after the activity's state is saved.
     */
    private void showFragment(BaseFragment fragment) {
        LogUtils.d("show fragment:" + fragment.getClass());
        FragmentTransaction transaction = firstShow ? getSupportFragmentManager().beginTransaction().add(R.id.fl_container, fragment) : getSupportFragmentManager().beginTransaction().replace(R.id.fl_container, fragment);
        transaction.commitAllowingStateLoss();
        firstShow = false;
        currentFragment = fragment;
    }

    private void showLoading() {
        loadingShown = true;
        // The bar shows only if loading is still pending after 800 ms. Fast replies never flash
        // it, and onPause's removeCallbacksAndMessages drops the pending check.
        handler.postDelayed(() -> {
            if (loadingShown) {
                binding.pbLoading.setVisibility(View.VISIBLE);
            }
        }, 800);
    }

    /**
     * Not cancelable: the user must either open the app's permission settings or close the
     * activity. Opening settings clears requestingPermission so the 104 recheck can run when the
     * user comes back.
     */
    private void showPermissionDialog() {
        permissionDialog = new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.permission_title).setMessage(R.string.permission_setting).setPositiveButton(R.string.permission_open_setting, (dialog, which) -> {
            permissionDialog.cancel();
            requestingPermission = false;
            PermissionUtil.gotoPermission(this);
        }).setNegativeButton(R.string.permission_cancel, (dialog, which) -> {
            permissionDialog.cancel();
            ActivityStack.getInstance().finishActivity(this);
        }).create();

        permissionDialog.show();
    }

    private void showUpdateDialog(UpdateFeature upgradeInfo) {
        updateDialog = new Dialog(this, R.style.CommonDialogStyle);
        updateDialog.setContentView(R.layout.dialog_bugly_update);

        TextView info = updateDialog.findViewById(R.id.tv_info);
        TextView detail = updateDialog.findViewById(R.id.tv_feature);
        Button buttonCancel = updateDialog.findViewById(R.id.btn_cancel);
        Button buttonUpgarde = updateDialog.findViewById(R.id.btn_confirm);

        info.setText(upgradeInfo.title);
        // The server's detail text holds escaped "\n" sequences; they are turned into real line
        // breaks.
        detail.setText(upgradeInfo.detail.replace("\\n", "\n"));
        // force 0 gives a dismissable dialog. Any other value hides cancel, blocks back-dismiss
        // and posts message 103 after 2 s, which stops the info countdown and sets manualPlay.
        if (upgradeInfo.force == 0) {
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDialog.dismiss();
                }
            });
        } else {
            handler.sendEmptyMessageDelayed(103, 2000);
            buttonCancel.setVisibility(View.GONE);
            updateDialog.setCancelable(false);
        }
        buttonUpgarde.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDialog.dismiss();
                // Stops the info fragment's countdown so it doesn't move on while the download
                // runs.
                pauseFragment();
                if (upgradeInfo.sp == 1) {
                    downloadApk(upgradeInfo);
                } else {
                    Beta.registerDownloadListener(downloadListener);
                    Beta.startDownload();
                }

                ToastUtils.showShort(R.string.update_download_background);
            }
        });
        updateDialog.show();

        buttonUpgarde.requestFocus();
    }

    /**
     * Starts a settings window service in another package, opened on its network category. It is
     * started only from the MENU key on two specific channels.
     */
    private void openSettingsWindow() {
        Intent i = new Intent("com.tcl.settings.SHOW_WINDOW");
        i.setClassName("com.tcl.settings",
                "com.tcl.settings.ShowWindowService");
        i.putExtra("isFromHotelMenu", true);
        i.putExtra("Catagory", "network");
        i.putExtra("Type", "Settings");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(i);
    }

    /**
     * Cancels the info fragment's countdown only while that fragment is resumed.
     */
    private void pauseFragment() {
        if (screenInfoFragment != null) {
            if (screenInfoFragment.isResumed()) {
                screenInfoFragment.cancelCountdown();
            }
        }
    }

    /**
     * Asks Beta for upgrade info now and reads it 2 s later through message 102, while the app's
     * own update check runs at once.
     */
    private void startUpgradeCheck() {
        Beta.getUpgradeInfo();
        handler.sendEmptyMessageDelayed(102, 2000);
        checkUpdate2();
    }

    /**
     * Device status changed, refresh screen
     */
    @Override
    public void onStatusChanged(int cause) {
        super.onStatusChanged(cause);
        refreshScreen();
    }

    @Override
    public void onDisplayReady() {
        super.onDisplayReady();
        showFragment(netErrorFragment);
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        switch (msg.what) {
            case 101:
                if (stopped) {
                    handler.removeCallbacksAndMessages(null);
                    return true;
                } else {
                    screenDetail = Profile.getScreenDetail();
                    // The poll reschedules itself first with the delay the view model derives from
                    // the cached detail, then checks; the expiry screen also re-queries the server
                    // on each cycle so a renewal is picked up.
                    handler.sendEmptyMessageDelayed(101, screenViewModel.getPollDelay(screenDetail));
                    screenViewModel.pollCheck(screenDetail);

                    if (currentFragment == shopFragment) {
                        refreshScreen();
                    }
                }
                break;
            case 102:
                checkBetaUpdate();
                break;
            case 103:
                // Same effect as the forced-update timer: the countdown stops and manualPlay is
                // set.
                pauseFragment();
                ScreenViewModel.manualPlay = true;
                break;
            case 104:
                // Re-reads the persisted denial flag; only a stored denial triggers another
                // permission check.
                hasDenied = (boolean) SharePref.get(this, "hasDenied", false);
                if (hasDenied) {
                    checkPermissions();
                }
                break;
            case 105:
                /**
                 * 超过10秒, 还是没有请求
                 */
                if (currentFragment == netErrorFragment) {
                    refreshScreen();
                }
                break;
        }
        // Returns false, the Handler.Callback value for a message this callback didn't fully
        // handle.
        return false;
    }

    @Override
    protected boolean shouldTrackScreen() {
        return true;
    }

    /**
     * push plan interface
     */
    @Override
    public void handlePushMessage(CPushMessage message) {
        super.handlePushMessage(message);

        /**
         * push plan offline, entry play page
         */
        if ("push_plan".equals(message.getTitle())) {
            if ("plan_update".equals(message.getContent())) {
                startActivity(new Intent(getApplicationContext(), PlayActivity.class));
            }
        }

        if ("push_screen".equals(message.getTitle())) {
            if ("screen_bind".equals(message.getContent()) || "screen_scan".equals(message.getContent())) {
                /**
                 * screen bind or scan, refresh qrcode page
                 */
                if (currentFragment == screenBindFragment) {
                    // currentFragment already equals screenBindFragment here, and refreshCurrent
                    // then calls refreshScreen to fetch a new ticket.
                    if (currentFragment != null) {
                        refreshCurrent();
                    }
                }
            } else if ("screen_unbind".equals(message.getContent()) || "screen_setting".equals(message.getContent())
                    || "screen_renewal".equals(message.getContent())) {
                refreshScreen();
            } else if ("screen_vol_plus".equals(message.getContent()) || "screen_vol_minus".equals(message.getContent())) {
                AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
                int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                if ("screen_vol_plus".equals(message.getContent())) {
                    currentVolume += maxVolume / 10;
                    currentVolume = Math.min(maxVolume, currentVolume);
                } else {
                    currentVolume -= maxVolume / 10;
                    currentVolume = Math.max(0, currentVolume);
                }

                audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_SHOW_UI);
            } else if ("screen_start_display".equals(message.getContent())) {
                startActivity(new Intent(getApplicationContext(), PlayActivity.class));
            }
        }
    }

    @Override
    public void onResumeComplete() {
        // Drops the saved plan before asking the server for the screen's current state.
        Profile.clearPlanInfo();
        refreshScreen();
    }

    @Override
    public void onBackPressed() {
        // Back is handled only on the four home fragments; with no fragment shown yet, the press
        // is ignored.
        if (currentFragment != screenInfoFragment && currentFragment != screenBindFragment && currentFragment != shopFragment && currentFragment != netErrorFragment) {
            return;
        }

        long now = System.currentTimeMillis();
        // First press, or one more than 2000 ms after the last: the exit hint shows and the
        // countdown stops. A second press within 2000 ms sends offline and exits.
        if (now - lastBackPressTime > 2000) {
            ToastUtils.showLong(R.string.twice_to_exit_app);
            lastBackPressTime = System.currentTimeMillis();

            pauseFragment();
        } else {
            ScreenViewModel.manualPlay = false;

            JSONObject reqBody = new JSONObject();
            ApiRequest.inst().offline(reqBody, null);

            // A screen marked clean = 1 wipes local data and confirms with the server before
            // exiting.
            if (screenInfo != null && screenInfo.clean == 1) {
                cleanAndExit(screenInfo);
            } else {
                ActivityStack.getInstance().finishActivity(this);
                MainApplication.getInstance().clearAppData();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        BarUtils.setNavigationBarStatusBarTranslucent(this);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_main);
        handler = new WeakHandler(this);

        initViewModels();
        resetFirstShow();

        // With debugEnabled, the first refresh waits for storage permissions; otherwise it starts
        // at once.
        if (AppFlags.debugEnabled) {
            checkPermissionsOnStart();
        } else {
            refreshScreen();
        }

        ScreenViewModel.manualPlay = false;

        // Recorded after the first refreshScreen call and read in seconds by
        // screenCallback.onError and later refreshScreen calls.
        startTime = SystemClock.uptimeMillis() / 1000;
    }

    @Override
    protected void onDestroy() {
        // Tells the server the screen is going offline, with an empty body and no callback.
        JSONObject reqBody = new JSONObject();
        ApiRequest.inst().offline(reqBody, null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys go to whichever home fragment is current, and then to the default handling in any
        // case.
        if (currentFragment == screenBindFragment) {
            screenBindFragment.onKey(keyCode, event);
        }
        if (currentFragment == netErrorFragment) {
            netErrorFragment.onKey(keyCode, event);
        }
        if (currentFragment == screenInfoFragment) {
            screenInfoFragment.onKeyEvent(keyCode, event);
        }
        // Counts up-key presses and wraps to 0 at the fifth.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            upKeyCount++;
            if (upKeyCount == 5) {
                upKeyCount = 0;
            }
        }

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if ("C3002".equals(HeadInfo.getChannel(this)) || "C1005".equals(HeadInfo.getChannel(this))) {
                openSettingsWindow();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

        // All pending messages are dropped, including the poll, the retries and the delayed
        // loading bar; onResume schedules 101 and 105 again.
        handler.removeCallbacksAndMessages(null);
        // Only a finishing activity stops the poll loop and closes the update dialog. The
        // permission dialog below is closed on every pause.
        if (isFinishing()) {
            requestingPermission = false;
            stopped = true;

            // 隐藏升级弹出窗
            if (updateDialog != null && updateDialog.isShowing()) {
                updateDialog.dismiss();
            }
        }

        if (permissionDialog != null) {
            if (permissionDialog.isShowing()) {
                permissionDialog.dismiss();
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // (Optional) Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (hasDenied && EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            showPermissionDialog();
        } else {
            checkPermissionsOnStart();
        }
        hasDenied = true;
        SharePref.put(this, "hasDenied", true);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Starts the first screen refresh without the upgrade check that the already-granted path
        // runs.
        refreshScreen();
        hasDenied = false;
        SharePref.put(this, "hasDenied", false);
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        // Refusing the rationale closes the activity, because the screen doesn't continue without
        // storage access.
        ActivityStack.getInstance().finishActivity(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls back into onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ApiRequest.isDev()) {
            binding.tvDev.setVisibility(View.VISIBLE);
        } else {
            binding.tvDev.setVisibility(View.INVISIBLE);
        }
        stopped = false;
        // On the first resume, onCreate has already started a refresh, so only later resumes
        // refresh again.
        if (!firstShow) {
            refreshScreen();
        }
        MobclickAgent.onResume(this);

        // Restarts the poll loop after 2 s and the network error retry after 10 s, since onPause
        // removed both.
        handler.sendEmptyMessageDelayed(101, 1000 * 2);
        handler.sendEmptyMessageDelayed(105, 1000 * 10);

        // A stored denial is rechecked 1 s after resume, but only in debug mode and when no
        // permission flow is in progress.
        if (hasDenied && !requestingPermission) {
            if (AppFlags.debugEnabled) {
                handler.sendEmptyMessageDelayed(104, 1000);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the poll at its next run, and detaches the Beta download listener so it doesn't
        // outlive the visible activity.
        stopped = true;
        Beta.unregisterDownloadListener();
    }

    /**
     * Callback the fragments call to ask the activity to re-query the server; see refreshCurrent
     * for when that actually happens.
     */
    public interface RefreshListener {
        void onRefresh();
    }

}

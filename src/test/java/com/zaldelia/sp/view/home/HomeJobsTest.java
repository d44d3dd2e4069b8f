/*
 * Runs the app's home screen in Robolectric against the stub API server. Each test starts the
 * server, grants or withholds permissions, and moves the device clock to a boot time before
 * building MainActivity. It then acts as the shop owner through admin calls (scanning a ticket,
 * adding plans, setting faults, sending pushes) and delivers the resulting pushes as cloud-push
 * broadcasts. Server replies arrive in real time on OkHttp threads, while device time moves only
 * when the main looper is idled. For that reason await alternates real sleeps with looper idling,
 * and the @After hook waits until no call is running. controller and main hold the current test's
 * activity, which shows, started and text read.
 */
package com.zaldelia.sp.view.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.MessageReceiver;
import com.liulishuo.okdownload.OkDownloadProvider;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;
import com.tencent.bugly.beta.download.DownloadTask;
import com.zaldelia.sp.R;
import com.zaldelia.sp.common.PlayRecord;
import com.zaldelia.sp.common.ScreenDetail;
import com.zaldelia.sp.data.PlayRecordManager;
import com.zaldelia.sp.data.Profile;
import com.zaldelia.sp.utils.Utils;
import com.zaldelia.sp.view.common.ScreenViewModel;
import com.zaldelia.sp.view.play.PlayActivity;
import com.zaldelia.sp.view.startup.WebActivity;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.function.Predicate;

import stub.ApiServer;

/**
 * The home screen jobs, from the app's real start (MainApplication, then MainActivity as Android
 * starts them) with the stub API server on the other side, acting through its admin API as the
 * shop owner; pushes reach the app by the cloud push channel.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * The permissions granted in launch, or refused all at once in deny, in the order the results
     * are reported back.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in launch on the main thread; tests pause and resume the activity through it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** Waits for the replies on their way: after a test they would reach the next test's app. */
    @After
    public void awaitReplies() throws Exception {
        // OkHttpUtils hands out one shared client, so its dispatcher's running count covers every
        // request the app has made.
        await(() -> OkHttpUtils.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0);
    }

    @Test
    public void screenCheckShowsBindThenExpiryThenInfo() throws Exception {
        // Starts with 61 s of uptime, unlike the 0 in the unreachable-server test, where the
        // just-after-boot waiting toast is expected.
        start(true, 61);
        // An unbound screen shows the bind page, whose device id and check code must match the
        // server's record of this screen.
        shows(ScreenBindFragment.class);
        JSONObject screen = screen();
        assertTrue(text(R.id.tv_device_id).contains(screen.getString("device_id")));
        assertTrue(text(R.id.tv_check_code).contains(screen.getString("check_code")));
        assertNotNull(((ImageView) main.findViewById(R.id.iv_qr_code)).getDrawable());
        onMain(() -> main.findViewById(R.id.tv_privacy).performClick());
        // The privacy link opens WebActivity, passing the policy page's address in its url extra.
        assertEquals("https://www.app.example/privacy.html", started(i -> is(i, WebActivity.class)).getStringExtra("url"));

        // days=-1 binds the screen to a shop whose service has already run out, which brings up
        // the expiry page.
        deliver(scan("&shop_name=Cafe&phone=13312347879&days=-1"));
        shows(ScreenExpireFragment.class);
        assertEquals("Cafe", text(R.id.tv_shop_name));
        // The admin phone is shown masked, keeping only the first three and last four digits.
        assertEquals("133****7879", text(R.id.tv_admin_name));
        assertEquals(screen.getString("device_id"), text(R.id.tv_screen_device_id));
        long expire = Profile.getScreenDetail().screen.expireTime;
        // The tip holds the stored expireTime, in seconds, formatted as year年month月day日 with no
        // leading zeros.
        assertTrue(text(R.id.tv_expire_tip).contains(new SimpleDateFormat("yyyy年M月d日").format(new Date(expire * 1000))));
        // Each poll checks an expired screen again: once renewed, the info screen shows.
        admin("/admin/expire?shop=" + screen().getLongValue("shop_id") + "&days=20");
        // Three device seconds let the next poll run; since each poll checks an expired screen
        // again, the renewed shop switches the page.
        idle(3);
        shows(ScreenInfoFragment.class);
        await(() -> text(R.id.tv_shop_name).equals("Cafe"));
        // With 20 days left, the tip uses the first format, the one that expiryTipThresholds shows
        // for 29 days.
        assertTrue(text(R.id.tv_expire_tip).startsWith(prefix(R.string.info_screen_expire_tip_f1)));

        // From here on, CheckScreen answers with code 500 and the message Busy. The setting push
        // leads to a new check, and the server's message must appear as the notice.
        admin("/admin/fault?endpoint=CheckScreen&code=500&msg=Busy");
        deliver((JSONObject) admin("/admin/setting?device=" + Utils.getDeviceUUID() + "&screen_name=Door"));
        await(() -> main.findViewById(R.id.tv_notice).isShown() && text(R.id.tv_notice).equals("Busy"));
    }

    @Test
    public void expiryTipThresholds() throws Exception {
        start(true, 61);
        shows(ScreenBindFragment.class);
        deliver(scan(""));
        ScreenInfoFragment info = shows(ScreenInfoFragment.class);
        String soon = prefix(R.string.info_screen_expire_tip_f1);
        String last = prefix(R.string.info_screen_expire_tip_f2);
        // Paired with days by index: 30 days gives no tip, 29 the soon text, 3 and 0 the last-days
        // text, and -1 the expired text.
        String[] tips = {"", soon, last, last, app.getString(R.string.info_screen_expired)};
        int[] days = {30, 29, 3, 0, -1};
        for (int i = 0; i < days.length; i++) {
            ScreenDetail detail = Profile.getScreenDetail();
            // A minute is added for days ahead and taken off for days past, so the seconds spent
            // during the check cannot move the count across a day boundary; for example, 3 days
            // gives now + 259260 s.
            detail.screen.expireTime = System.currentTimeMillis() / 1000 + days[i] * 86400L + (days[i] < 0 ? -60 : 60);
            Profile.saveScreenDetail(detail);
            onMain(info::refreshScreenInfo);
            String tip = text(R.id.tv_expire_tip);
            // Except for the empty first case, each tip must start with its text, and for days not
            // below zero it must carry the count between spaces, for example " 29 ".
            assertTrue(days[i] + ": " + tip, i == 0 ? tip.isEmpty() : tip.startsWith(tips[i]) && (days[i] < 0 || tip.contains(" " + days[i] + " ")));
        }
        // Unbound, the bind screen replaces the info screen, which hears no more plans or polls.
        deliver((JSONObject) admin("/admin/unbind?device=" + Utils.getDeviceUUID()));
        shows(ScreenBindFragment.class);
        ScreenViewModel model = ViewModelProviders.of(main).get(ScreenViewModel.class);
        // Once the bind page has replaced it, the info page must no longer observe the view
        // model's plan list or poll data.
        assertFalse(model.planListData.hasObservers() || model.pollData.hasObservers());
    }

    @Test
    public void unreachableServerWaitsThenShowsNetErrorAndRetries() throws Exception {
        ApiServer.start();
        // Every CheckScreen now gets HTTP 502, so the first check fails.
        admin("/admin/fault?endpoint=CheckScreen&status=502");
        start(true, 0);
        // Just after boot: the waiting toast and a retry at once.
        shows(ScreenBindFragment.class);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.we_wait_ready)));
        // After 21 device seconds, another failure brings up the net error page together with the
        // timeout toast.
        idle(21);
        failAndShowNetError();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.we_timeout)));
        // Five device seconds later the bind page is back, because the app retries by itself.
        idle(5);
        shows(ScreenBindFragment.class);
        failAndShowNetError();
        // The retry button, and later the remote's centre key, each go back to the bind page for a
        // new attempt.
        onMain(() -> main.findViewById(R.id.btn_retry).performClick());
        shows(ScreenBindFragment.class);
        failAndShowNetError();
        onMain(() -> main.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        shows(ScreenBindFragment.class);
    }

    @Test
    public void infoScreenPreviewsPlansCountsDownAndPlays() throws Exception {
        start(true, 61);
        shows(ScreenBindFragment.class);
        // The plans are added before the bind push is delivered, so the first plan fetch after
        // binding sees all of them.
        JSONObject bind = scan("");
        for (String kind : new String[]{"image", "text", "video"}) {
            admin("/admin/plan?kind=" + kind);
        }
        deliver(bind);
        shows(ScreenInfoFragment.class);
        // Three images, the text and the video: four thumbnails and a count of five.
        await(() -> text(R.id.tv_plan_res_num).contains("5"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.rtv_res4).findViewById(R.id.iv_image).getVisibility());
        assertTrue(text(R.id.btn_start).contains("S"));
        // Seven device seconds let the start button's countdown run out, and PlayActivity is
        // started without a press.
        idle(7);
        started(i -> is(i, PlayActivity.class));
        // Pressing start also opens the player at once.
        onMain(() -> main.findViewById(R.id.btn_start).performClick());
        started(i -> is(i, PlayActivity.class));
        // Back from the player in manual play: the plain start text, no countdown.
        idle(4);
        // A poll reply still on its way would end manual play after it is set, so it lands first.
        awaitReplies();
        // manualPlay is set on the main thread and followed by pause and resume, so the resumed
        // page reads the new value.
        onMain(() -> {
            ScreenViewModel.manualPlay = true;
            controller.pause().resume();
        });
        await(() -> text(R.id.btn_start).equals(app.getString(R.string.info_start_btn)));
        // One more device second must not bring the countdown back.
        idle(1);
        assertEquals(app.getString(R.string.info_start_btn), text(R.id.btn_start));
    }

    @Test
    public void pollFetchesChangedPlansRechecksAndSendsRecords() throws Exception {
        start(true, 61);
        shows(ScreenBindFragment.class);
        deliver(scan(""));
        shows(ScreenInfoFragment.class);
        PlayRecord record = new PlayRecord();
        record.deviceId = Utils.getDeviceUUID();
        record.planId = 7;
        // A stored play record that a later poll must upload; the server lists it under
        // play_records with its plan id and device id.
        PlayRecordManager.addRecord(record);
        long now = System.currentTimeMillis() / 1000;
        // A repeat-0 plan that starts 4 s from now is not yet on time, so the title first says
        // that no plan is valid.
        admin("/admin/plan?kind=text&repeat=0&start_time=" + (now + 4) + "&end_time=" + (now + 3600));
        // Twenty device seconds let polls run and fetch the changed plan list.
        idle(20);
        String noValidPlan = app.getString(R.string.info_title_no_valid_plan_f).split("%s")[1];
        await(() -> text(R.id.tv_title).contains(noValidPlan));
        await(() -> state().getJSONArray("play_records").stream()
                .anyMatch(r -> ((JSONObject) r).getIntValue("plan_id") == 7 && record.deviceId.equals(((JSONObject) r).getString("device_id"))));
        // Each round sleeps a real second and idles a device second, for up to 10 rounds, until
        // the resource count is shown.
        for (int i = 0; i < 10 && !main.findViewById(R.id.tv_plan_res_num).isShown(); i++) {
            Thread.sleep(1000);
            idle(1);
        }
        assertTrue(text(R.id.tv_plan_res_num).contains("1"));
    }

    @Test
    public void updateDialogDownloadsChecksAndInstalls() throws Exception {
        // force=1 makes the update compulsory: the dialog has no cancel button and cannot be
        // cancelled.
        Dialog dialog = confirmUpdate(20200905, "&force=1&title=New&detail=one%5Cntwo");
        assertEquals("New", ((TextView) dialog.findViewById(R.id.tv_info)).getText().toString());
        assertEquals("one\ntwo", ((TextView) dialog.findViewById(R.id.tv_feature)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_cancel).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
        // The test expects manual play to be on once the update is confirmed.
        assertTrue(ScreenViewModel.manualPlay);
        // The finished download goes to the package installer as an APK, through the app's
        // FileProvider authority.
        Intent install = started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.zaldelia.sp.fileProvider", install.getData().getAuthority());
    }

    @Test
    public void updateWithWrongMd5InstallsNothing() throws Exception {
        // The given checksum does not match the downloaded file, so no install intent may follow.
        confirmUpdate(20200906, "&apk_url=https://api.signage.example/media/red.png&apk_md5=00");
        java.io.File apk = new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "com.zaldelia.sp/.beta/apk/red.png");
        // Once the file has bytes, half a real second and one device second let the check finish
        // before the recorded starts are read.
        await(() -> apk.length() > 0);
        Thread.sleep(500);
        idle(1);
        // Drains every recorded start; none of them may be a VIEW intent.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(Intent.ACTION_VIEW.equals(i.getAction()));
        }
    }

    @Test
    public void updateWithoutMd5DownloadsAndInstalls() throws Exception {
        // Without a checksum, the downloaded file goes to the installer as soon as it is complete.
        confirmUpdate(20200907, "&apk_url=https://api.signage.example/media/red.png");
        started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
    }

    @Test
    @Config(shadows = BuglyUpgrade.class, instrumentedPackages = "com.tencent.bugly.beta.Beta")
    public void buglyUpgradeForThisChannelShowsDialogAndDownloadsThroughBugly() throws Exception {
        // An upgrade with a newer version code, whose newFeature JSON names this build's channel
        // and gives its own subtitle and detail.
        BuglyUpgrade.info = new UpgradeInfo(null);
        BuglyUpgrade.info.versionCode = 20200906;
        BuglyUpgrade.info.newFeature = "{\"channel\":\"C1004\",\"subtitle\":\"Bugly\",\"detail\":\"faster\"}";
        // A sandbox of its own: the API server, if started, is another sandbox's.
        launch(true, 61);
        idle(2);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Bugly", ((TextView) dialog.findViewById(R.id.tv_info)).getText().toString());
        // The upgrade is not forced, so cancel is shown.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_cancel).getVisibility());
        onMain(() -> dialog.findViewById(R.id.btn_confirm).performClick());
        // Confirming hands the download to Beta.startDownload, which the shadow counts.
        assertEquals(1, BuglyUpgrade.downloads);
    }

    /** Bugly's upgrade strategy comes from Bugly's server, which is not here: the test gives it. */
    @Implements(Beta.class)
    public static class BuglyUpgrade {
        /**
         * Static because Robolectric calls the shadow's static implementations; the test sets it
         * before launch.
         */
        static UpgradeInfo info;
        /**
         * Counts calls to startDownload, which returns null instead of a task.
         */
        static int downloads;

        @Implementation
        protected static UpgradeInfo getUpgradeInfo() {
            return info;
        }

        @Implementation
        protected static DownloadTask startDownload() {
            downloads++;
            return null;
        }
    }

    @Test
    public void deniedPermissionsAskedAgainThenSettingsDialog() throws Exception {
        start(false, 61);
        // Kept by reference, so that a later request can be told apart from this first one.
        Object asked = shadowOf(main).getLastRequestedPermission();
        // The activity asks with request code 100, the code that deny answers.
        assertEquals(100, shadowOf(main).getLastRequestedPermission().requestCode);
        deny();
        // The first refusal leads to a second request.
        assertTrue(asked != shadowOf(main).getLastRequestedPermission());
        deny();
        // After the second refusal a dialog appears; its positive button opens the app's details
        // settings.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        onMain(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        started(i -> Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(i.getAction()));
        // Back from the settings, still denied: asked again, then the dialog, whose cancel closes the app.
        onMain(() -> controller.pause().resume());
        idle(1);
        deny();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());
        onMain(() -> again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick());
        // Cancelling the dialog finishes the activity.
        await(main::isFinishing);
    }

    @Test
    public void pushesActAndBackTwiceExitsWithClean() throws Exception {
        start(true, 61);
        shows(ScreenBindFragment.class);
        JSONObject bind = scan("");
        admin("/admin/plan?kind=text");
        deliver(bind);
        shows(ScreenInfoFragment.class);
        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        // Each volume push moves the music stream by a tenth of its maximum, using integer
        // division; for example, a maximum of 15 gives a step of 1.
        int step = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 10;
        // Starting at 5 lets plus be checked against 5 + step and minus against the return to 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        deliver(push("screen_vol_plus"));
        await(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 5 + step);
        deliver(push("screen_vol_minus"));
        await(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 5);
        // A plan update and a start-display push each open the player.
        deliver(push("plan_update"));
        started(i -> is(i, PlayActivity.class));
        deliver(push("screen_start_display"));
        started(i -> is(i, PlayActivity.class));

        String device = Utils.getDeviceUUID();
        // clean=1 reaches the app in a setting push, and the app stores it in the screen info.
        deliver((JSONObject) admin("/admin/setting?device=" + device + "&clean=1"));
        await(() -> Profile.getScreenInfo().clean == 1);
        await(() -> text(R.id.btn_start).contains("S"));
        // The first back press only warns with a toast and stops the countdown, which leaves the
        // plain start text.
        onMain(main::onBackPressed);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.twice_to_exit_app)));
        assertEquals(app.getString(R.string.info_start_btn), text(R.id.btn_start));
        onMain(main::onBackPressed);
        // After the second press, the server must show this screen offline and list a clean for
        // its device; then the activity finishes and the stored screen info is gone.
        await(() -> !screen(device).getBooleanValue("online") && state().getJSONArray("cleans").stream()
                .anyMatch(c -> device.equals(((JSONObject) c).getString("device_id"))));
        await(main::isFinishing);
        assertNull(Profile.getScreenInfo());
    }

    /** Starts the servers and the app as Android does, the given seconds after the device booted. */
    private void start(boolean grant, int uptime) throws Exception {
        ApiServer.start();
        launch(grant, uptime);
    }

    private void launch(boolean grant, int uptime) throws Exception {
        if (grant) {
            // Granted before MainActivity is built, so nothing is asked at start.
            shadowOf(app).grantPermissions(PERMISSIONS);
        }
        // Moving the device clock by uptime seconds sets how long the device has been up when the
        // app starts.
        idle(uptime);
        // As on the device: one external storage, and okdownload's provider installed at the app's start.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // FileProvider keeps the roots of the first test's storage for the process; each test has its own.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        // Built on the main thread; setup takes the activity through create, start and resume.
        onMain(() -> controller = Robolectric.buildActivity(MainActivity.class).setup());
        main = controller.get();
    }

    private Dialog confirmUpdate(int version, String query) throws Exception {
        ApiServer.start();
        try {
            // Publishes an update with this version code; query adds the title, detail, force
            // flag, APK address or checksum.
            admin("/admin/update?version_code=" + version + query);
            // No poll answers meanwhile (a poll ends manual play).
            admin("/admin/fault?endpoint=PollCheck2&status=502&times=3");
            start(true, 61);
            await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // In finally, so the update does not stay on the server even when the await fails.
            admin("/admin/update/remove?version_code=" + version);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Two device seconds pass before the confirm button is pressed.
        idle(2);
        onMain(() -> dialog.findViewById(R.id.btn_confirm).performClick());
        return dialog;
    }

    private void deny() {
        // Every permission is reported denied, in the same order as PERMISSIONS.
        int[] denied = new int[PERMISSIONS.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        onMain(() -> main.onRequestPermissionsResult(100, PERMISSIONS, denied));
    }

    private void failAndShowNetError() throws Exception {
        // The 502 fault is set again before each check, and the setting push then brings on the
        // check that fails.
        admin("/admin/fault?endpoint=CheckScreen&status=502");
        deliver((JSONObject) admin("/admin/setting?device=" + Utils.getDeviceUUID() + "&screen_name=Door"));
        shows(NetErrorFragment.class);
    }

    /** A bind ticket of this screen scanned by the owner; returns the bind push, not yet delivered. */
    private static JSONObject scan(String query) throws Exception {
        // Takes the last ticket listed for this device in the server's state.
        String ticket = state().getJSONArray("tickets").toJavaList(JSONObject.class).stream()
                .filter(t -> Utils.getDeviceUUID().equals(t.getString("device_id"))).reduce((a, b) -> b).get().getString("ticket");
        // The scan's reply carries the bind push, which is returned undelivered so that the test
        // can change the server first.
        return ((JSONObject) admin("/admin/scan?ticket=" + ticket + query)).getJSONObject("push");
    }

    private static JSONObject push(String type) throws Exception {
        return (JSONObject) admin("/admin/push?device=" + Utils.getDeviceUUID() + "&type=" + type);
    }

    /** Hands a push the server sent to the app by the cloud push channel. */
    private void deliver(JSONObject push) {
        // The broadcast carries what the push SDK's receiver reads: the title, and the content as
        // a JSON string.
        Intent intent = new Intent(MessageReceiver.ACTION_RECEIVE).putExtra("title", push.getString("title"))
                .putExtra("content", push.getJSONObject("content").toJSONString());
        onMain(() -> main.sendBroadcast(intent));
    }

    private static JSONObject state() throws Exception {
        return (JSONObject) admin("/admin/state");
    }

    private static JSONObject screen() throws Exception {
        return screen(Utils.getDeviceUUID());
    }

    private static JSONObject screen(String device) throws Exception {
        return state().getJSONArray("screens").toJavaList(JSONObject.class).stream()
                .filter(s -> device.equals(s.getString("device_id"))).findFirst().get();
    }

    private static Object admin(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + ApiServer.IP + ":" + ApiServer.ADMIN_PORT + path).openConnection();
        connection.setRequestMethod("POST");
        try (InputStream in = connection.getInputStream()) {
            // JSON.parse returns an object or an array, so callers cast the result to what they
            // expect.
            return JSON.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T shows(Class<T> type) throws Exception {
        await(() -> {
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fl_container);
            // The fragment in fl_container must be of the given type and resumed, not merely
            // added.
            return type.isInstance(shown) && shown.isResumed();
        });
        return (T) main.getSupportFragmentManager().findFragmentById(R.id.fl_container);
    }

    private Intent started(Predicate<Intent> wanted) throws Exception {
        Intent[] found = new Intent[1];
        await(() -> {
            // Drains recorded starts until one matches; starts that do not match are thrown away,
            // so they are never seen again.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (wanted.test(i)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static boolean is(Intent intent, Class<?> activity) {
        // Implicit intents have no component, so they never match.
        return intent.getComponent() != null && activity.getName().equals(intent.getComponent().getClassName());
    }

    /** The text of a format string before its number. */
    private String prefix(int format) {
        // Splits at the first %d and trims, giving the fixed words before the number.
        return app.getString(format).split("%d")[0].trim();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Lets the app work (the servers answer in real time) until the condition holds, up to 10 s. */
    private static void await(Condition condition) throws Exception {
        // Checks once before any sleep, so a condition that already holds costs no time; after
        // that come up to 100 rounds of a 100 ms sleep and a looper idle.
        boolean holds = condition.holds();
        for (int i = 0; i < 100 && !holds; i++) {
            Thread.sleep(100);
            // idle runs only the tasks already due; device time does not move here.
            shadowOf(Looper.getMainLooper()).idle();
            holds = condition.holds();
        }
        assertTrue(holds);
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    private static void idle(int seconds) {
        // Moves the device clock forward, running every task that falls due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void onMain(Runnable action) {
        // Blocks until the action has run on the main thread.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(action);
    }
}

package com.zaldelia.sp.view.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.MessageReceiver;
import com.zaldelia.sp.R;
import com.zaldelia.sp.common.ScreenDetail;
import com.zaldelia.sp.data.Profile;
import com.zaldelia.sp.utils.Utils;
import com.zaldelia.sp.utils.VideoCacheUtils;
import com.zaldelia.sp.view.common.ScreenViewModel;
import com.zaldelia.sp.view.home.MainActivity;
import com.zaldelia.sp.view.play.player.VPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stub.ApiServer;

/**
 * The host's part for the playback tests: PlayActivity started as the info screen starts it (on
 * stored plans, or after the owner bound the screen and added plans on the stub server), time
 * passing, and what a device's decoder and compositor do (media read through, 15 s long with a
 * first frame; a video view gets its surface).
 */
final class PlayHost {
    static final String DETAIL = "{\"screen\":{\"id\":3,\"device_id\":\"dev-3\",\"shop_id\":2,\"expire_time\":4000000000,"
            + "\"trans_interval\":5},\"shop\":{\"id\":2,\"shop_name\":\"Shop\"},\"poll\":{\"poll_interval\":20}}";

    private static ActivityController<MainActivity> home;
    private static PlayActivity current;
    private static ActivityController<PlayActivity> playing;

    private PlayHost() {
    }

    /** An always-on plan (repeat "8") of the given kind; content is JSON. */
    static PlanItem plan(int id, int catId, String content) {
        PlanItem plan = new PlanItem();
        plan.id = id;
        plan.catId = catId;
        plan.repeat = "8";
        plan.updateTime = 1;
        plan.content = content;
        return plan;
    }

    /** Stores the screen detail (null: none) and plans as the info screen does. */
    static void store(String detail, PlanItem... plans) {
        ScreenDetail screenDetail = Utils.json2Object(detail, ScreenDetail.class);
        Profile.saveScreenDetail(screenDetail);
        Profile.saveScreenInfo(screenDetail == null ? null : screenDetail.screen);
        PlanInfo info = new PlanInfo();
        info.planList = new ArrayList<>(Arrays.asList(plans));
        Profile.savePlanInfo(info);
    }

    /** Starts PlayActivity with what is stored, as ScreenInfoFragment does. */
    static PlayActivity start() throws InterruptedException {
        device();
        PlayActivity[] activity = new PlayActivity[1];
        main(() -> current = activity[0] = (playing = Robolectric.buildActivity(PlayActivity.class)).setup().get());
        idle(100);
        return activity[0];
    }

    /** The app's start against the stub server, and the owner binding the screen; returns the bind push. */
    static JSONObject bind() throws Exception {
        // A new process: the app's static state as it starts (tests share one class loader).
        VideoCacheUtils.videoCacheInfoList = new ArrayList<>();
        VPlayer.savedSurface = null;
        ScreenViewModel.manualPlay = false;
        ApiServer.start();
        device();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        main(() -> home = Robolectric.buildActivity(MainActivity.class).setup());
        String ticket = null;
        for (int i = 0; i < 100 && ticket == null; i++) {
            idle(100);
            for (Object t : JSON.parseObject(admin("/admin/state", "")).getJSONArray("tickets")) {
                if (Utils.getDeviceUUID().equals(((JSONObject) t).getString("device_id"))) {
                    ticket = ((JSONObject) t).getString("ticket");
                }
            }
        }
        return JSON.parseObject(admin("/admin/scan?ticket=" + ticket, "")).getJSONObject("push");
    }

    /** Hands the bind push on; the info screen shows the plans and its countdown starts PlayActivity. */
    static PlayActivity play(JSONObject bindPush) throws Exception {
        deliver(bindPush);
        Intent started = null;
        for (int i = 0; i < 200 && started == null; i++) {
            idle(250);
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(PlayActivity.class.getName(), started.getComponent().getClassName());
        Intent intent = started;
        PlayActivity[] activity = new PlayActivity[1];
        main(() -> current = activity[0] = (playing = Robolectric.buildActivity(PlayActivity.class, intent)).setup().get());
        main(() -> home.pause().stop());
        idle(500);
        return activity[0];
    }

    /** Leaves the player a test left on screen, as the device does: its players' timers end with it. */
    static void leave() {
        ActivityController<PlayActivity> left = playing;
        playing = null;
        if (left != null) {
            Lifecycle.State state = left.get().getLifecycle().getCurrentState();
            main(() -> {
                if (state.isAtLeast(Lifecycle.State.RESUMED)) {
                    left.pause();
                }
                if (state.isAtLeast(Lifecycle.State.STARTED)) {
                    left.stop();
                }
            });
        }
    }

    /** bind, the plans added (admin /admin/plan bodies), then play. */
    static PlayActivity serve(String... plans) throws Exception {
        JSONObject push = bind();
        for (String plan : plans) {
            admin("/admin/plan?device=" + Utils.getDeviceUUID(), plan);
        }
        return play(push);
    }

    /** Calls the stub server's admin controls as the shop owner does; returns the reply. */
    static String admin(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + ApiServer.IP + ":" + ApiServer.ADMIN_PORT + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Hands a push the server sent to the app as the cloud push SDK does. */
    static void deliver(JSONObject push) throws InterruptedException {
        Intent intent = new Intent(MessageReceiver.ACTION_RECEIVE).putExtra("title", push.getString("title"))
                .putExtra("content", push.getJSONObject("content").toJSONString());
        main(() -> RuntimeEnvironment.getApplication().sendBroadcast(intent));
        idle(500);
    }

    /** What the device does for the app: permissions granted, media decoded (read in full, 15 s long, the first frame at 1 ms). */
    private static void device() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(15000, 100);
            info.scheduleInfoAtOffset(1, 3, 0);
            String url = get(source, "dataSource");
            if (url.startsWith("http")) {
                try (InputStream in = new URL(url).openStream()) {
                    in.readAllBytes();
                } catch (IOException e) {
                    info.scheduleErrorAtOffset(1, 1, -1004);
                }
            }
            return info;
        });
    }

    static void main(Runnable runnable) {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(runnable);
    }

    /** Lets ms of device time pass in small steps, with real time for other threads to answer. */
    static void idle(long ms) throws InterruptedException {
        for (long t = 0; t == 0 || t < ms; t += 250) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(250, ms - t)));
            main(() -> surface(current == null ? null : current.getWindow().getDecorView()));
        }
    }

    /** Waits until the condition holds, at most 20 s (the device clock in step); returns it. */
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        return condition.getAsBoolean();
    }

    /** Waits for the next minute when less than 20 s of this one are left (for rules of the whole minute). */
    static void freshMinute() throws InterruptedException {
        long second = System.currentTimeMillis() / 1000 % 60;
        if (second > 40) {
            Thread.sleep((61 - second) * 1000);
        }
    }

    /** Lets ms of device time pass in step with real time, for rules timed by the wall clock. */
    static void idleReal(long ms) throws InterruptedException {
        long start = System.currentTimeMillis();
        for (long t = 0, step; t < ms; t += step) {
            Thread.sleep(Math.min(245, ms - t));
            step = Math.min(System.currentTimeMillis() - start, ms) - t;
            idle(step);
        }
    }

    /** Idles until the main area shows a fragment of the type (at most 60 s of device time). */
    static <T extends Fragment> T await(PlayActivity activity, Class<T> type) throws InterruptedException {
        for (int i = 0; i < 240 && !type.isInstance(shown(activity)); i++) {
            idle(250);
        }
        return type.cast(shown(activity));
    }

    /** Idles until the main area shows another fragment than current (at most 30 s of device time). */
    static Fragment next(PlayActivity activity, Fragment current) throws InterruptedException {
        for (int i = 0; i < 120 && shown(activity) == current; i++) {
            idle(250);
        }
        assertNotSame(current, shown(activity));
        return shown(activity);
    }

    static Fragment shown(PlayActivity activity) {
        Fragment[] shown = new Fragment[1];
        main(() -> shown[0] = activity.getSupportFragmentManager().findFragmentById(R.id.fl_container));
        return shown[0];
    }

    static String text(PlayActivity activity, int id) {
        String[] text = new String[1];
        main(() -> text[0] = activity.findViewById(id).isShown() ? ((TextView) activity.findViewById(id)).getText().toString() : null);
        return text[0];
    }

    /** Gives each video view without one the surface a device's compositor would. */
    static void surface(View view) {
        if (view instanceof TextureView && ((TextureView) view).getSurfaceTexture() == null
                && ((TextureView) view).getSurfaceTextureListener() != null) {
            SurfaceTexture texture = new SurfaceTexture(0);
            ((TextureView) view).setSurfaceTexture(texture);
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1920, 1080);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            surface(((ViewGroup) view).getChildAt(i));
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) {
        try {
            Field field = null;
            for (Class<?> type = owner.getClass(); field == null; type = type.getSuperclass()) {
                field = Arrays.stream(type.getDeclaredFields()).filter(f -> f.getName().equals(name)).findFirst().orElse(null);
            }
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

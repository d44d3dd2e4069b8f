/*
 * Runs the bind flow against the in-process stub ApiServer and reads server state through its
 * admin port over HTTP. shown polls the fragment container until the wanted fragment appears, and
 * text reads a TextView from a fragment's view. Both rely on the main looper running queued work
 * only when idled here. The push from the scan response is delivered as a broadcast with the cloud
 * push receive action.
 */
package com.zaldelia.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.MessageReceiver;
import com.zaldelia.sp.data.Profile;
import com.zaldelia.sp.view.home.MainActivity;
import com.zaldelia.sp.view.home.ScreenBindFragment;
import com.zaldelia.sp.view.home.ScreenInfoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stub.ApiServer;

/**
 * A new screen is bound as a shop owner binds it: the app's start checks the screen with the API
 * server, which creates it, and shows the bind screen with the server's check code; the owner
 * scans the bind ticket; the bind push reaches the app (here by the cloud push channel), which
 * checks again and shows the info screen with the new shop.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenBindTest {
    @Test
    public void scanBindsNewScreenAndShowsInfo() throws Exception {
        ApiServer.start();
        // Storage and location permissions are granted before the activity starts, so its
        // permission checks pass without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Moves the main looper's clock 61 seconds ahead and runs any delayed tasks due by then,
        // before MainActivity is built.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        MainActivity[] started = new MainActivity[1];
        InstrumentationRegistry.getInstrumentation().runOnMainSync(
                () -> started[0] = Robolectric.buildActivity(MainActivity.class).setup().get());

        Fragment bind = shown(started[0], ScreenBindFragment.class);
        String deviceId = Profile.getScreenInfo().deviceId;
        // /admin/state lists every screen, and the one whose device_id matches is taken. get()
        // fails the test if the server has no such screen.
        JSONObject screen = JSON.parseObject(admin("/admin/state")).getJSONArray("screens").toJavaList(JSONObject.class)
                .stream().filter(s -> deviceId.equals(s.getString("device_id"))).findFirst().get();
        assertTrue(text(bind, R.id.tv_check_code).contains(screen.getString("check_code")));

        // reduce keeps the last matching ticket in the listed order, so if this device has several
        // tickets the last one listed is scanned.
        String ticket = JSON.parseObject(admin("/admin/state")).getJSONArray("tickets").toJavaList(JSONObject.class)
                .stream().filter(t -> deviceId.equals(t.getString("device_id"))).reduce((a, b) -> b).get().getString("ticket");
        // The scan response carries the push the server sends. shop_name is URL-encoded so that
        // its space reaches the server intact.
        JSONObject push = JSON.parseObject(admin("/admin/scan?ticket=" + ticket + "&shop_name=Corner%20Cafe")).getJSONObject("push");
        Intent intent = new Intent(MessageReceiver.ACTION_RECEIVE).putExtra("title", push.getString("title"))
                .putExtra("content", push.getJSONObject("content").toJSONString());
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> started[0].sendBroadcast(intent));

        Fragment info = shown(started[0], ScreenInfoFragment.class);
        // Tries up to 100 times, 100 ms apart (about ten seconds), for the second check to finish
        // and the shop name to update.
        for (int i = 0; i < 100 && !text(info, R.id.tv_shop_name).equals("Corner Cafe"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Corner Cafe", text(info, R.id.tv_shop_name));
    }

    private static Fragment shown(MainActivity activity, Class<?> type) throws InterruptedException {
        Fragment shown = null;
        // Stops once the container holds the wanted type, or after 100 tries. The assertion below
        // then fails on whatever fragment was last seen.
        for (int i = 0; i < 100 && !type.isInstance(shown); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            shown = activity.getSupportFragmentManager().findFragmentById(R.id.fl_container);
        }
        assertTrue(type.isInstance(shown));
        return shown;
    }

    private static String text(Fragment fragment, int id) {
        // requireView throws if the fragment has no view yet, so this is only called on a fragment
        // that shown returned.
        return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
    }

    /** Calls the admin API as the shop owner would. */
    private static String admin(String path) throws Exception {
        // Every admin call is a POST with no body. getInputStream throws on an error status, so a
        // failed admin call fails the test.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + ApiServer.IP + ":" + ApiServer.ADMIN_PORT + path).openConnection();
        connection.setRequestMethod("POST");
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

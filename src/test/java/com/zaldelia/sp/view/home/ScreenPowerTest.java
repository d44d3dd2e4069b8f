package com.zaldelia.sp.view.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zaldelia.sp.R;
import com.zaldelia.sp.common.ScreenInfo;
import com.zaldelia.sp.data.Profile;
import com.zaldelia.sp.view.startup.StandbyActivity;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Timed power (ScreenPowerActivity): with {@code timer} in the stored screen info, the tick in the
 * last 20 s of the minute before the end time (here midnight) shows the shutdown toast and, on the
 * minute, opens StandbyActivity and tells the launcher; the power pushes switch the same way at once.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenPowerTest {
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private final String shutdown = RuntimeEnvironment.getApplication().getString(R.string.shutdown_msg);

    @Test
    public void timerAndPushesSwitchThePower() throws InterruptedException {
        app.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        MainActivity[] main = new MainActivity[1];
        InstrumentationRegistry.getInstrumentation().runOnMainSync(
                () -> main[0] = Robolectric.buildActivity(MainActivity.class).setup().get());
        // The timer ticks every 20 s in real time; the end time is midnight, and the local zone keeps
        // the clock in the minute before it (23:59) until a tick falls in the window.
        for (int i = 0; i < 900 && !ShadowToast.showedToast(shutdown); i++) {
            long minute = (1439 - System.currentTimeMillis() / 60000 % 1440 + 2160) % 1440 - 720;
            TimeZone.setDefault(new SimpleTimeZone((int) minute * 60000, "before midnight"));
            ScreenInfo info = new ScreenInfo();
            info.timer = "{\"start_time\":\"" + hhmm(180) + "\",\"end_time\":\"00:00\"}";
            Profile.saveScreenInfo(info);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowToast.showedToast(shutdown));
        while (app.getNextStartedActivity() != null) {
            // Only the switch below counts.
        }
        int broadcasts = launcherBroadcasts().size();
        assertNull(app.getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertSwitched(StandbyActivity.class, false, broadcasts);

        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> main[0].handlePushMessage(push("screen_power_on")));
        assertSwitched(MainActivity.class, true, broadcasts + 1);
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> main[0].handlePushMessage(push("screen_power_off")));
        assertSwitched(StandbyActivity.class, false, broadcasts + 2);
    }

    private void assertSwitched(Class<?> activity, boolean open, int broadcast) {
        Intent started = app.getNextStartedActivity();
        assertEquals(activity.getName(), started.getComponent().getClassName());
        List<Intent> sent = launcherBroadcasts();
        assertEquals(broadcast + 1, sent.size());
        assertEquals(open, sent.get(broadcast).getBooleanExtra("open", !open));
    }

    private List<Intent> launcherBroadcasts() {
        List<Intent> sent = new ArrayList<>(app.getBroadcastIntents());
        sent.removeIf(intent -> !"com.zaldelia.launcher.action.START_SERVICE".equals(intent.getAction()));
        return sent;
    }

    static CPushMessage push(String content) {
        CPushMessage message = new CPushMessage();
        message.setTitle("push_screen");
        message.setContent(content);
        return message;
    }

    /** Local time the given number of minutes from now, as "HH:mm". */
    private static String hhmm(int minutes) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, minutes);
        return String.format("%02d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
    }
}

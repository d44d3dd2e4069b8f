/*
 * Drives push handling end to end against the stub API server. The server issues a push through
 * its admin API, and the test hands it to the app either as a cloud-push broadcast or through
 * PushService.onMessage. It then checks which activity gets started and polls the server's state
 * until the push shows an acknowledgement. A second test checks the stored-pid comparison that
 * drops repeats.
 */
package com.zaldelia.sp.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zaldelia.sp.MainApplication;
import com.zaldelia.sp.base.ActivityStack;
import com.zaldelia.sp.common.ScreenInfo;
import com.zaldelia.sp.data.Profile;
import com.zaldelia.sp.data.remote.ApiRequest;
import com.zaldelia.sp.utils.Utils;
import com.zaldelia.sp.view.home.MainActivity;
import com.zaldelia.sp.view.startup.StandbyActivity;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stub.ApiServer;

/**
 * Pushes on both channels: acknowledged with ConfirmPushMsg, a repeated pid dropped, the body handed
 * to a resumed ScreenPowerActivity on top, else MainActivity started.
 */
@RunWith(RobolectricTestRunner.class)
public class PushHandlingTest {
    /**
     * Shadow of the test application; started() reads and consumes the activity starts it records.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    /** Calls the admin API as the shop owner would. */
    public static JSONObject admin(String path) throws IOException {
        // POSTs to the stub server's admin port and parses the whole reply as one JSON object. For
        // an error status, getInputStream throws an IOException, which the first test catches
        // while the push call is still refused.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + ApiServer.IP + ":" + ApiServer.ADMIN_PORT + path).openConnection();
        connection.setRequestMethod("POST");
        try (InputStream in = connection.getInputStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads the server state up to 100 times, 100 ms apart (about 10 s), looking for a push with
     * this pid that carries an ack_time; returns false if none appears.
     */
    private static boolean acked(long pid) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Object push : admin("/admin/state").getJSONArray("pushes")) {
                if (((JSONObject) push).getLongValue("pid") == pid && ((JSONObject) push).containsKey("ack_time")) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    /**
     * Builds the message the cloud push SDK would hand over: the push's title, and its content
     * object turned back into a JSON string.
     */
    private static CPushMessage message(JSONObject push) {
        CPushMessage message = new CPushMessage();
        message.setTitle(push.getString("title"));
        message.setContent(push.getJSONObject("content").toJSONString());
        return message;
    }

    private String started() {
        // Runs the queued main-looper work first, so that any activity start a push causes has
        // been recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so each call sees only the starts
        // made since the previous one; null means nothing was started.
        Intent intent = app.getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void bothChannelsAckDropRepeatsAndDeliverToTheResumedScreen() throws Exception {
        ApiServer.start();
        ScreenInfo screen = new ScreenInfo();
        screen.deviceId = "dev-push";
        Profile.saveScreenInfo(screen);
        // CheckScreen is sent for this device id with a null callback, so its reply is not looked
        // at here.
        ApiRequest.inst().checkScreen(Utils.obj2Json(screen), null);
        // A one-element array lets the lambda, which runs on the main thread, hand the controller
        // back.
        ActivityController<?>[] standby = new ActivityController<?>[1];
        InstrumentationRegistry.getInstrumentation().runOnMainSync(
                () -> standby[0] = Robolectric.buildActivity(StandbyActivity.class).setup());
        JSONObject off = null;
        // The push call is retried for up to about 10 s while the server refuses it. If it never
        // succeeds, off stays null and message(off) fails.
        for (int i = 0; i < 100 && off == null; i++) {
            try {
                off = admin("/admin/push?device=dev-push&type=screen_power_off");
            } catch (IOException unknownYet) {
                Thread.sleep(100);
            }
        }
        CPushMessage cloud = message(off);
        Intent broadcast = new Intent(MessageReceiver.ACTION_RECEIVE).putExtra("title", cloud.getTitle())
                .putExtra("content", cloud.getContent());
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> standby[0].get().sendBroadcast(broadcast));
        // The broadcast leads to a start of StandbyActivity, the activity resumed at that moment.
        assertEquals(StandbyActivity.class.getName(), started());
        assertTrue(acked(off.getLongValue("pid")));

        PushService service = Robolectric.buildService(PushService.class).get();
        // The same pid again, now through the IM service: it is dropped, so started() finds
        // nothing.
        service.onMessage(message(off));
        assertNull(started());
        // Content that is no JSON object is dropped.
        for (String content : new String[]{"", "text"}) {
            Intent bad = new Intent(MessageReceiver.ACTION_RECEIVE).putExtra("title", "push_screen").putExtra("content", content);
            // Each bad broadcast goes the same way as the good one; started() returning null shows
            // that none of them led to a start.
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> standby[0].get().sendBroadcast(bad));
            assertNull(started());
        }

        // With StandbyActivity paused and stopped, no resumed screen is on top, so the next push
        // takes the MainActivity path.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> standby[0].pause().stop());
        // A fresh push from the server carries a new pid, so the repeat check lets it through.
        JSONObject offAgain = admin("/admin/push?device=dev-push&type=screen_power_off");
        service.onMessage(message(offAgain));
        assertEquals(MainActivity.class.getName(), started());
        assertTrue(acked(offAgain.getLongValue("pid")));
        // A destroyed activity leaves the stack.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> standby[0].destroy());
        assertNull(ActivityStack.getInstance().getTopActivity());
    }

    @Test
    public void samePidOnlyWhenBothCarryAnEqualPid() {
        MainApplication app = MainApplication.getInstance();
        // Before anything is stored by setPushPidInfo, no pid matches.
        assertFalse(app.isSamePid("{\"pid\":3}"));
        app.setPushPidInfo("{\"pid\":3,\"body\":\"a\"}");
        // Pid 3 stored as a number matches "3" given as a string, and the different body does not
        // matter: only the pid is compared.
        assertTrue(app.isSamePid("{\"pid\":\"3\",\"body\":\"b\"}"));
        assertFalse(app.isSamePid("{\"pid\":4}"));
        // A missing pid, or no argument at all, is never a match.
        assertFalse(app.isSamePid("{\"body\":\"b\"}"));
        assertFalse(app.isSamePid(null));
    }
}

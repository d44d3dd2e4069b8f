package com.zaldelia.sp.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zaldelia.sp.MainApplication;
import com.zaldelia.sp.common.ScreenInfo;
import com.zaldelia.sp.data.Profile;
import com.zaltador.im.client.IMClient;
import com.zaltador.im.client.listener.MessageListener;
import com.zaltador.im.client.stream.MessageStream;
import com.zaltador.im.client.stream.MessageTemp;
import com.zaltador.im.client.type.ExecStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;

import stub.ImServer;

/**
 * The IM channel: PushService logs in with the stored screen's device id, turns each message into
 * a push, and after the connection breaks connects again within 30 s.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private static void storeScreen(String deviceId) {
        ScreenInfo screen = new ScreenInfo();
        screen.id = 1;
        screen.deviceId = deviceId;
        Profile.saveScreenInfo(screen);
    }

    /** Pushes over the IM server until the app has taken the push with this pid. */
    private static boolean taken(String deviceId, long pid, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            if (MainApplication.getInstance().isSamePid("{\"pid\":" + pid + "}")) {
                return true;
            }
            ImServer.push(deviceId, "{\"title\":\"push_none\",\"content\":{\"pid\":" + pid + ",\"body\":\"x\"}}");
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void logsInTakesPushesAndReconnectsAfterABreak() throws Exception {
        ImServer.start();
        storeScreen("dev-im");
        ServiceController<PushService> service = Robolectric.buildService(PushService.class);
        InstrumentationRegistry.getInstrumentation().runOnMainSync(service::create);
        try {
            assertTrue(taken("dev-im", 101, 10));
            // A push whose content is no JSON object is dropped; the channel goes on.
            assertTrue(ImServer.push("dev-im", "{\"title\":\"push_none\",\"content\":\"\"}"));
            // The same device logging in elsewhere: the server drops the service's connection.
            try (Socket other = new Socket("push.server.example", 4640)) {
                other.getOutputStream().write(MessageTemp.loginMessage("dev-im", "dev-im", 60000).toBytes());
                MessageStream answers = new MessageStream(other.getInputStream());
                answers.readMessage();
                assertEquals("SC", answers.readMessage().getHead("S"));
                assertTrue(taken("dev-im", 102, 35));
            }
        } finally {
            InstrumentationRegistry.getInstrumentation().runOnMainSync(service::destroy);
        }
        // Destroyed, the service closes its connection: the device is logged in no more.
        for (int i = 0; i < 50 && ImServer.push("dev-im", "{}"); i++) {
            Thread.sleep(100);
        }
        assertFalse(ImServer.push("dev-im", "{}"));
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Success keeps the connection; every negative status marks it to be rebuilt on the next tick. */
    @Test
    public void negativeStatusesMarkTheConnectionForRebuild() throws Exception {
        storeScreen("dev-status");
        PushService service = Robolectric.buildService(PushService.class).get();
        Method initPush = PushService.class.getDeclaredMethod("initPush");
        initPush.setAccessible(true);
        initPush.invoke(service);
        IMClient client = (IMClient) field(service, "imClient");
        MessageListener listener = (MessageListener) field(client, "messageListener");
        for (ExecStatus status : ExecStatus.values()) {
            listener.onExecStatus(ExecStatus.CONN_SUCCESS);
            listener.onExecStatus(status);
            assertEquals(status.name(), status.status > 0, field(service, "startSucceed"));
        }
        client.stop();
    }
}

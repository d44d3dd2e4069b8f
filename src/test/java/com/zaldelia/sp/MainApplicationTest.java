package com.zaldelia.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.zaldelia.sp.common.ScreenInfo;
import com.zaldelia.sp.data.Profile;
import com.zaldelia.sp.utils.AppUtils;
import com.zaldelia.sp.view.common.PushHandlingTest;
import com.zaldelia.sp.view.common.PushService;
import com.zaldelia.sp.view.common.ScreenViewModel;
import com.alibaba.fastjson.JSONObject;
import com.tencent.bugly.beta.Beta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.ApiServer;

/**
 * App start: once the user has agreed, the push channels and the SDKs start; without the stored
 * consent none of them does.
 */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    /** The server's record of the screen with this device id, once it has one with this key. */
    private static JSONObject serverScreen(String deviceId, String key) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Object screen : PushHandlingTest.admin("/admin/state").getJSONArray("screens")) {
                if (deviceId.equals(((JSONObject) screen).getString("device_id")) && ((JSONObject) screen).containsKey(key)) {
                    return (JSONObject) screen;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * PushService and the cloud push start, Bugly checks upgrades only where the app may upgrade;
     * a push id other than the stored screen's sends CheckScreen again, and a failed registration
     * reports PushInit with state 1 and slows polling to 120 s.
     */
    @Test
    public void agreedStartRegistersPushAndStartsTheSdks() throws Exception {
        ApiServer.start();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(AppUtils.canAppUpgrade(app), Beta.autoCheckUpgrade);

        ScreenInfo screen = new ScreenInfo();
        screen.deviceId = "dev-start";
        screen.pushDeviceId = "old";
        Profile.saveScreenInfo(screen);
        app.initCloudPush(app);
        assertEquals("old", serverScreen("dev-start", "push_device_id").getString("push_device_id"));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.initCloudPush(app);
        assertEquals(1, serverScreen("dev-start", "push_init").getJSONObject("push_init").getIntValue("state"));
        assertTrue(app.getPushInitFailed());
        assertEquals(120000, new ScreenViewModel(app).getPollDelay(null));
    }

    @Test
    @Config(application = MainApplication.class)
    public void withoutConsentNoneStarts() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(MainApplication.class, app.getClass());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(app.getSharedPreferences("cloud_push", Context.MODE_PRIVATE).contains("device_id"));
    }
}

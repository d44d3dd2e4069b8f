/*
 * Saves a screen detail, screen info and a one-plan list, then hosts the fragment for that plan in
 * PlayActivity and checks that only the first video view is visible. It then hands that player a
 * surface, steps real and looper time together until the player reports it is prepared, and
 * asserts that its media player loops.
 */
package com.zaldelia.sp.view.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zaldelia.sp.R;
import com.zaldelia.sp.common.ScreenDetail;
import com.zaldelia.sp.common.ScreenInfo;
import com.zaldelia.sp.data.Profile;
import com.zaldelia.sp.view.play.player.VideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

/**
 * FenPingFragment hosted in PlayActivity, whose stored plan list holds one split plan: the image
 * with the video beside it in the normal window, and the video set to loop, since its plan is
 * the only valid one.
 */
@RunWith(RobolectricTestRunner.class)
public class FenPingFragmentTest {
    @Test
    public void onlyValidPlanLoopsItsVideo() throws InterruptedException {
        // Media files report a length, as a device's decoder would.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 100));
        ScreenDetail detail = new ScreenDetail();
        detail.screen = new ScreenInfo();
        detail.screen.id = 1;
        detail.screen.deviceId = "dev-fp";
        // Epoch seconds one day (86400 s) ahead of the test's clock.
        detail.screen.expireTime = System.currentTimeMillis() / 1000 + 86400;
        detail.shop = new ScreenDetail.Shop();
        PlanItem plan = new PlanItem();
        plan.id = 7;
        plan.catId = 4;
        // The same repeat value PlayHost uses for its always-on plans.
        plan.repeat = "8";
        plan.content = "{\"version\":1,\"fp_style\":0,\"fp_video_url\":\"http://www.app.example/v.mp4\","
                + "\"fp_image_url\":\"http://www.app.example/i\"}";
        PlanInfo plans = new PlanInfo();
        // Copied into an ArrayList because the singleton list cannot be changed.
        plans.planList = new ArrayList<>(Collections.singletonList(plan));
        Profile.saveScreenDetail(detail);
        Profile.saveScreenInfo(detail.screen);
        // All three are saved before the host activity is built below, so it starts with them.
        Profile.savePlanInfo(plans);

        FenPingFragment fenPing = FenPingFragment.newInstance("0");
        // The plan is set before the fragment is added, so it is in place before the fragment's
        // view is created.
        fenPing.setPlan(plan);
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            PlayActivity host = Robolectric.buildActivity(PlayActivity.class).setup().get();
            // commitNow attaches the fragment at once on the main thread, so requireView works on
            // the next line.
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fenPing).commitNow();
        });
        VideoPlayer video = fenPing.requireView().findViewById(R.id.videoPlayer1);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, fenPing.requireView().findViewById(R.id.videoPlayer2).getVisibility());
        // The display hands the video view its surface, as a device's compositor does.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            SurfaceTexture surface = new SurfaceTexture(0);
            video.textureView.setSurfaceTexture(surface);
            video.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 480, 270);
        });
        // Each round sleeps 100 ms of real time and runs 100 ms of looper time, so work on other
        // threads and posted callbacks both move on; the loop gives up after about 5 s.
        for (int i = 0; i < 50 && video.state != VideoPlayer.STATE_PREPARED; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(VideoPlayer.STATE_PREPARED, video.state);
        assertTrue(video.player.isLooping());
    }
}

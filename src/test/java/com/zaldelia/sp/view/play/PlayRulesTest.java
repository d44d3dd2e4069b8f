/*
 * Pins down the rules PlayActivity and its helpers follow, starting the activity with start on a
 * detail and plan list put in place by store, with no server answering. The tests cover how plans
 * are split between the main area and two marquee bars, which plans are skipped or shown as a
 * notice, when a new plan list is applied, slide URL suffixes and transitions, the video cache's
 * codes and stored records, pushes and the back key. A few timing and threading edge cases follow.
 * Where a rule depends on the clock, nextReal lets real time pass; elsewhere idle moves time on.
 */
package com.zaldelia.sp.view.play;

import static com.zaldelia.sp.view.play.PlayHost.DETAIL;
import static com.zaldelia.sp.view.play.PlayHost.get;
import static com.zaldelia.sp.view.play.PlayHost.idle;
import static com.zaldelia.sp.view.play.PlayHost.main;
import static com.zaldelia.sp.view.play.PlayHost.plan;
import static com.zaldelia.sp.view.play.PlayHost.shown;
import static com.zaldelia.sp.view.play.PlayHost.start;
import static com.zaldelia.sp.view.play.PlayHost.store;
import static com.zaldelia.sp.view.play.PlayHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.HandlerThread;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.zaldelia.sp.R;
import com.zaldelia.sp.binding.AbstractWebLoadingBinding;
import com.zaldelia.sp.common.ScreenInfo;
import com.zaldelia.sp.common.VideoCacheInfo;
import com.zaldelia.sp.data.Profile;
import com.zaldelia.sp.utils.VideoCacheUtils;
import com.zaldelia.sp.view.common.ScreenViewModel;
import com.zaldelia.sp.view.play.player.DataSource;
import com.zaldelia.sp.view.play.player.IJKPlayer;
import com.zaldelia.sp.view.play.player.VPlayer;
import com.zaldelia.sp.view.play.player.VideoPlayer;
import com.zaldelia.sp.view.play.slideshow.SlideItem;
import com.zaldelia.sp.view.play.slideshow.SlideShowAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules playback rests on, with PlayActivity started on stored plans (no server answers).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class PlayRulesTest {
    @After
    public void leave() {
        PlayHost.leave();
    }

    /**
     * Plan ids in list order, for comparing the activity's plan lists.
     */
    private static List<Integer> ids(List<PlanItem> plans) {
        List<Integer> ids = new ArrayList<>();
        for (PlanItem plan : plans) {
            ids.add(plan.id);
        }
        return ids;
    }

    @Test
    public void plansSplitByKindAndTransId() throws Exception {
        // plan(id, kind, content): kind 1 is images and kind 3 text, and trans_id sorts the text
        // plans.
        store(DETAIL, plan(1, 1, "{\"res_url\":\"https://res.signage.example/a.jpg\",\"trans_id\":2}"),
                plan(2, 3, "{\"text\":\"top\",\"trans_id\":2}"), plan(3, 3, "{\"text\":\"bottom\",\"trans_id\":1}"),
                plan(4, 3, "{\"text\":\"centre\"}"), plan(5, 3, "{\"text\":\"none\",\"trans_id\":3}"));
        PlayActivity activity = start();
        // Images and the text plan without trans_id share the main list; trans_id 2 goes to the
        // top bar, 1 to the bottom, and 3 to none of the three lists.
        assertEquals(Arrays.asList(1, 4), ids(get(activity, "imagePlans")));
        assertEquals(Arrays.asList(2), ids(get(activity, "secondMarqueePlans")));
        assertEquals(Arrays.asList(3), ids(get(activity, "marqueePlans")));
        assertEquals("top", text(activity, R.id.marquee_top));
        assertEquals("bottom", text(activity, R.id.marquee_bottom));
        assertTrue(shown(activity) instanceof SlideShowFragment);
    }

    @Test
    public void unsupportedVersionOrKindShowsNoticeAndRetriesAfter20s() throws Exception {
        store(DETAIL, plan(1, 7, "{}"), plan(2, 3, "{\"text\":\"new\",\"version\":5}"));
        PlayActivity activity = start();
        // Version 4 passes and version 5 fails, so the supported bound lies between them.
        assertTrue(activity.isVersionSupported(plan(3, 3, "{\"version\":4}")));
        assertFalse(activity.isVersionSupported(plan(2, 3, "{\"version\":5}")));
        String notice = activity.getString(R.string.plan_not_support);
        assertEquals(notice, text(activity, R.id.tv_notice));
        // The notice holds plan index 0 for 19 s and reaches index 1 by 21 s, so the retry falls
        // at 20 s; the next plan's version 5 is refused too, so nothing shows and the activity
        // stays open.
        assertEquals(0, (int) get(activity, "planIndex"));
        idle(19000);
        assertEquals(0, (int) get(activity, "planIndex"));
        idle(2000);
        assertEquals(1, (int) get(activity, "planIndex"));
        assertEquals(notice, text(activity, R.id.tv_notice));
        assertNull(shown(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void offTimePlansAreSkippedAndNothingOnTimeReturnsHome() throws Exception {
        PlanItem over = plan(1, 1, "{\"res_url\":\"https://res.signage.example/a.jpg\"}");
        // repeat "0" with an end an hour in the past makes the plan off time.
        over.repeat = "0";
        over.endTime = System.currentTimeMillis() / 1000 - 3600;
        store(DETAIL, over, plan(2, 3, "{\"text\":\"t\"}"));
        PlayActivity activity = start();
        assertTrue(shown(activity) instanceof TextShowFragment);
        // With only the off-time plan stored, a fresh start finishes at once.
        store(DETAIL, over);
        assertTrue(start().isFinishing());
    }

    @Test
    public void videosTheCacheRefusesShowTheirNotice() throws Exception {
        // Each case holds cache state, playNum and the notice string's resource name: state 3
        // reads as invalid, and playNum 2 on state 0 as not cacheable.
        String[][] cases = {{"3", "0", "video_invalid"}, {"0", "2", "video_can_not_cache"}};
        for (String[] c : cases) {
            store(DETAIL, plan(1, 2, "{\"res_url\":\"https://res.signage.example/v.mp4\"}"));
            VideoCacheInfo record = new VideoCacheInfo();
            record.url = "https://res.signage.example/v.mp4";
            record.state = Integer.parseInt(c[0]);
            record.playNum = Integer.parseInt(c[1]);
            // A fresh mutable list replaces the global cache records, so each case starts from
            // just this record.
            VideoCacheUtils.videoCacheInfoList = new ArrayList<>(Arrays.asList(record));
            PlayActivity activity = start();
            // The resource is looked up by name so the case table can hold plain strings.
            int id = activity.getResources().getIdentifier(c[2], "string", activity.getPackageName());
            assertEquals(activity.getString(id), text(activity, R.id.tv_notice));
            assertNull(shown(activity));
        }
    }

    @Test
    public void planListAppliedOnlyWhenSizeOrFirstUpdateTimeChanges() throws Exception {
        PlanItem image = plan(1, 1, "{\"res_url\":\"https://res.signage.example/a.jpg\"}");
        store(DETAIL, image, plan(2, 3, "{\"text\":\"t\"}"));
        PlayActivity activity = start();
        ScreenViewModel model = new ViewModelProvider(activity).get(ScreenViewModel.class);
        Object first = shown(activity);
        PlanItem edited = plan(2, 3, "{\"text\":\"edited\"}");
        // Same size and same first updateTime: only a text changed, and the shown fragment must
        // stay.
        main(() -> model.planListData.setValue(new ArrayList<>(Arrays.asList(plan(1, 1, image.content), edited))));
        idle(100);
        assertSame(first, shown(activity));
        PlanItem newer = plan(1, 1, image.content);
        // A newer updateTime on the first plan makes the list apply and the main area restart.
        newer.updateTime = 2;
        main(() -> model.planListData.setValue(new ArrayList<>(Arrays.asList(newer, edited))));
        idle(100);
        assertNotSame(first, shown(activity));
        // An empty list ends the activity.
        main(() -> model.planListData.setValue(new ArrayList<>()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void slideSizeSuffixAndTransition() throws Exception {
        store(DETAIL, plan(1, 1, "{\"res_url\":\"https://res.signage.example/a.jpg|||https://res.signage.example/b.GIF\"}"));
        PlayActivity activity = start();
        SlideShowFragment slides = (SlideShowFragment) shown(activity);
        // At xhdpi 960 dp is 1920 px, so the JPEG gets the /thumb16_9_w1920 suffix while the GIF
        // URL stays as it is.
        assertEquals(Arrays.asList("https://res.signage.example/a.jpg/thumb16_9_w1920", "https://res.signage.example/b.GIF"),
                get(slides, "imageUrls"));
        ScreenInfo screen = new ScreenInfo();
        screen.rotation = 90;
        // 640 × 360 dp at xhdpi is 1280 × 720 px; with rotation 90 the suffix becomes h1280 plus
        // _r90, taking the display width as the image height.
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w640dp-h360dp-xhdpi");
        main(() -> slides.updateScreen(screen));
        assertEquals("https://res.signage.example/a.jpg/thumb16_9_h1280_r90", ((List<?>) get(slides, "imageUrls")).get(0));
        screen.rotation = 270;
        // 1920 dp at xhdpi is 3840 px, giving h3840_r270.
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w1920dp-h1080dp-xhdpi");
        main(() -> slides.updateScreen(screen));
        assertEquals("https://res.signage.example/a.jpg/thumb16_9_h3840_r270", ((List<?>) get(slides, "imageUrls")).get(0));

        // transId 200 and up: enter animation number transId - 200; 100 to 199: slider effect
        // transId - 100; other values keep the effect; a plan's transId wins over the screen's.
        SlideShowFragment fragment = new SlideShowFragment();
        fragment.setPlan(plan(1, 1, "{}"));
        // Case order matters: 50 leaves transformerIndex at the 5 set by 205, while type goes back
        // to 0.
        int[][] cases = {{107, 0, 7}, {205, 1, 5}, {50, 0, 5}};
        for (int[] c : cases) {
            screen.transId = c[0];
            fragment.updateScreen(screen);
            assertEquals(c[1], (int) get(fragment, "type"));
            assertEquals(c[2], (int) get(fragment, "transformerIndex"));
        }
        // The plan's 203 wins over the screen's 50 left by the last case: type 1, index 3.
        fragment.setPlan(plan(1, 1, "{\"trans_id\":203}"));
        fragment.updateScreen(screen);
        assertEquals(1, (int) get(fragment, "type"));
        assertEquals(3, (int) get(fragment, "transformerIndex"));
    }

    @Test
    public void videoCacheCodesAndThreeDayRecords() {
        store(DETAIL);
        VideoCacheUtils.videoCacheInfoList.clear();
        String a = "https://res.signage.example/a.mp4";
        String b = "https://res.signage.example/b.mp4";
        // An m3u8 stream answers 200 and gets no record, as a and b take indexes 0 and 1 below.
        assertEquals(200, VideoCacheUtils.checkVideoPlay("https://res.signage.example/live.m3u8"));
        assertEquals(200, VideoCacheUtils.checkVideoPlay(a));
        assertEquals(200, VideoCacheUtils.checkVideoPlay(a));
        // Once a is recorded as cached it answers 300; b set to state 3 answers 400.
        VideoCacheUtils.addOrUpdateVideoCache(a, true);
        assertEquals(300, VideoCacheUtils.checkVideoPlay(a));
        assertEquals(200, VideoCacheUtils.checkVideoPlay(b));
        VideoCacheUtils.videoCacheInfoList.get(1).state = 3;
        assertEquals(400, VideoCacheUtils.checkVideoPlay(b));

        VideoCacheInfo old = VideoCacheUtils.videoCacheInfoList.get(1);
        // 3 × 24 × 3600 × 1000 = 259200000 ms; one second more than three days older than a's
        // lastTime makes b old enough to clear.
        old.lastTime = VideoCacheUtils.videoCacheInfoList.get(0).lastTime - 3 * 24 * 3600 * 1000L - 1000;
        // Saving, dropping the list and loading again makes the records round-trip through
        // videoCacheInfo.json before the clear removes b.
        VideoCacheUtils.saveVideoCacheRecord();
        VideoCacheUtils.videoCacheInfoList = null;
        VideoCacheUtils.loadVideoCacheRecord();
        VideoCacheUtils.clearVideoCacheRecord();
        assertEquals(1, VideoCacheUtils.videoCacheInfoList.size());
        assertEquals(a, VideoCacheUtils.videoCacheInfoList.get(0).url);
        // Reloading after the clear still yields a first, with playNum 2.
        VideoCacheUtils.videoCacheInfoList = null;
        VideoCacheUtils.loadVideoCacheRecord();
        assertEquals(2, VideoCacheUtils.videoCacheInfoList.get(0).playNum);
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "videoCacheInfo.json").exists());
    }

    @Test
    public void unavailableScreenShowsItsNoticeAndReturnsHome() throws Exception {
        // Removing the shop object from the stored detail gives the no-shop case.
        String noShop = DETAIL.replace("\"shop\":{\"id\":2,\"shop_name\":\"Shop\"},", "");
        // The altered detail is expected to read as expired.
        String expired = DETAIL.replace("4000000000", "1000");
        String[][] cases = {{null, "notice_data_null"}, {noShop, "notice_no_shop"}, {expired, "notice_has_expired"}};
        for (String[] c : cases) {
            // With a null detail the notice_data_null notice is expected.
            store(c[0], plan(1, 3, "{\"text\":\"t\"}"));
            PlayActivity activity = start();
            int id = activity.getResources().getIdentifier(c[1], "string", activity.getPackageName());
            assertEquals(activity.getString(id), text(activity, R.id.tv_notice));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void pushesAndBackKey() throws Exception {
        store(DETAIL, plan(1, 3, "{\"text\":\"t\"}"));
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 5 so the pushes can be counted: one plus gives 6, two minuses give 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        PlayActivity activity = start();
        push("push_screen", "screen_vol_plus", 1);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        push("push_screen", "screen_vol_minus", 2);
        push("push_screen", "screen_vol_minus", 3);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Unbinding finishes the activity but leaves manualPlay false, unlike stop display and the
        // back key, which both set it true.
        ScreenViewModel.manualPlay = false;
        push("push_screen", "screen_unbind", 4);
        assertTrue(activity.isFinishing());
        assertFalse(ScreenViewModel.manualPlay);

        PlayActivity stopped = start();
        push("push_screen", "screen_stop_display", 5);
        assertTrue(stopped.isFinishing());
        assertTrue(ScreenViewModel.manualPlay);

        ScreenViewModel.manualPlay = false;
        PlayActivity back = start();
        main(() -> {
            // Both DOWN and UP are dispatched, as a real key press sends them.
            back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });
        assertTrue(back.isFinishing());
        assertTrue(ScreenViewModel.manualPlay);
    }

    /** A cloud push as the push SDK hands it to the app's receiver. */
    private static void push(String title, String body, int pid) throws InterruptedException {
        // pid goes out as a JSON string next to the command in body; the idle afterwards lets the
        // broadcast reach the receiver.
        Intent intent = new Intent("com.alibaba.sdk.android.push.RECEIVE").putExtra("title", title)
                .putExtra("content", "{\"pid\":\"" + pid + "\",\"body\":\"" + body + "\"}");
        main(() -> RuntimeEnvironment.getApplication().sendBroadcast(intent));
        idle(100);
    }

    /** Lets real time pass until the main area shows another fragment than current (at most 40 s). */
    private static Fragment nextReal(PlayActivity activity, Fragment current) throws InterruptedException {
        // 160 × 250 ms = 40 s.
        for (int i = 0; i < 160 && shown(activity) == current; i++) {
            PlayHost.idleReal(250);
        }
        assertNotSame(current, shown(activity));
        return shown(activity);
    }

    @Test
    public void textPassEndingAsAnotherPlanComesOnTimeMovesOnOnce() throws Exception {
        // Both passes (about 12 s each) fall within one minute, before the next edge check.
        while (System.currentTimeMillis() / 1000 % 60 > 30) {
            Thread.sleep(500);
        }
        // later begins 17 s after now, while the text is still on its first pass; the move to it
        // must happen once and land on the slides.
        PlanItem later = plan(2, 1, "{\"res_url\":\"https://res.signage.example/a.jpg\"}");
        later.repeat = "0";
        later.startTime = System.currentTimeMillis() / 1000 + 17;
        later.endTime = later.startTime + 3600;
        store(DETAIL, plan(1, 3, "{\"text\":\"t\"}"), later);
        PlayActivity activity = start();
        assertTrue(nextReal(activity, shown(activity)) instanceof SlideShowFragment);
    }

    @Test
    public void syncedSlidesPlayOnWhenTheSyncRequestFails() throws Exception {
        String slides = "\"res_url\":\"https://res.signage.example/a.jpg|||https://res.signage.example/b.jpg\",\"sync_play\":1";
        // Two synced image plans with nowhere to fetch a sync start; each must still hand over to
        // the next in real time.
        store(DETAIL, plan(1, 1, "{" + slides + ",\"trans_id\":203}"), plan(2, 1, "{" + slides + "}"));
        PlayActivity activity = start();
        // Two hand-overs in a row; if either stalls, nextReal's assertion fails after 40 s.
        nextReal(activity, nextReal(activity, shown(activity)));
    }

    @Test
    public void planNotShownOpensNoRecord() throws Exception {
        store(DETAIL, plan(1, 7, "{}"));
        // An unsupported kind leaves currentPlan null, so no play record is opened.
        assertNull(get(start(), "currentPlan"));
        VideoCacheInfo invalid = new VideoCacheInfo();
        invalid.url = "https://res.signage.example/v.mp4";
        invalid.state = 3;
        // A record in state 3 makes the video plan show its notice and likewise leaves currentPlan
        // null.
        VideoCacheUtils.videoCacheInfoList = new ArrayList<>(Arrays.asList(invalid));
        store(DETAIL, plan(2, 2, "{\"res_url\":\"https://res.signage.example/v.mp4\"}"));
        assertNull(get(start(), "currentPlan"));
    }

    @Test
    public void displayErrorShowsItsDialogUntilIgnored() throws Exception {
        store(DETAIL, plan(1, 3, "{\"text\":\"t\"}"));
        PlayActivity activity = start();
        // onDisplayReady raises the display error dialog; once its positive button is clicked, a
        // second call must not show a new dialog.
        main(activity::onDisplayReady);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        main(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        main(activity::onDisplayReady);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void activityPageWithNoStoredScreenTakesNewSettings() throws Exception {
        store(DETAIL, plan(1, 5, "{\"shop_page\":\"https://res.signage.example/a.html\"}"));
        // No stored screen info when the activity page starts, so the later setScreenInfo must
        // still be taken up.
        Profile.saveScreenInfo(null);
        PlanWebFragment page = (PlanWebFragment) shown(start());
        ScreenInfo screen = new ScreenInfo();
        screen.rotation = 90;
        Profile.saveScreenInfo(screen);
        main(() -> page.setScreenInfo(screen));
        String url = shadowOf(((AbstractWebLoadingBinding) get(page, "binding")).webView).getLastLoadedUrl();
        // The reloaded URL carries the URL-encoded "rotation":90.
        assertTrue(url, url.contains("%22rotation%22%3A90"));
    }

    @Test
    public void slidePagerLaidOutBeforeItsSlides() throws Exception {
        store(DETAIL, plan(1, 3, "{\"text\":\"t\"}"));
        PlayActivity activity = start();
        SlideShowAdapter adapter = new SlideShowAdapter(activity);
        ViewPager[] pager = new ViewPager[1];
        // The pager is added and given 100 ms to lay out before any slide exists; setting the list
        // afterwards must still create pages.
        main(() -> {
            pager[0] = new ViewPager(activity);
            pager[0].setAdapter(adapter);
            activity.addContentView(pager[0], new ViewGroup.LayoutParams(960, 540));
        });
        idle(100);
        SlideItem slide = new SlideItem();
        slide.imageUrl = "https://res.signage.example/a.jpg";
        main(() -> adapter.setSlideItemList(Arrays.asList(slide)));
        idle(100);
        assertTrue(pager[0].getChildCount() > 0);
    }

    @Test
    public void videoLeftBeforeItsPlayerIsMadeEndsItsThread() throws Exception {
        store(DETAIL, plan(1, 3, "{\"text\":\"t\"}"));
        PlayActivity activity = start();
        // A listening socket on a free port serves as the media origin, answering the one request
        // by hand.
        try (ServerSocket origin = new ServerSocket(0)) {
            VideoPlayer[] player = new VideoPlayer[1];
            main(() -> {
                VideoPlayer view = player[0] = new VideoPlayer(activity);
                // savedSurface is cleared, then the player is started, given a surface and reset
                // in one main-thread run, so it is left before its media player exists.
                VPlayer.savedSurface = null;
                view.setup(new DataSource("http://127.0.0.1:" + origin.getLocalPort() + "/v.mp4", "no"), IJKPlayer.class);
                view.startVideo();
                PlayHost.surface(view);
                view.reset();
            });
            HandlerThread thread = get(player[0].player, "mMediaHandlerThread");
            // accept waits at most 10 s for the player's request.
            origin.setSoTimeout(10000);
            // Reads the request and answers 404 so the pending open fails; the media thread must
            // then end within 10 s.
            try (Socket request = origin.accept()) {
                request.getInputStream().read(new byte[4096]);
                request.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
            }
            thread.join(10000);
            assertFalse(thread.isAlive());
        }
    }
}

/*
 * Runs whole playback jobs under Robolectric on a 960 × 540 dp landscape TV setup, with PlayHost's
 * stub server answering the app and its admin endpoints used to bind the screen, add plans, inject
 * faults and read back what the server received. Most tests either hand plan JSON built by plan or
 * timed to serve, or call bind, add plans one by one and start with play. They then follow the
 * main area with await, next and shown. Time moves on with idle, or with idleReal where real clock
 * time must pass, and each test ends with PlayHost.leave in the @After hook.
 */
package com.zaldelia.sp.view.play;

import static com.zaldelia.sp.view.play.PlayHost.admin;
import static com.zaldelia.sp.view.play.PlayHost.await;
import static com.zaldelia.sp.view.play.PlayHost.bind;
import static com.zaldelia.sp.view.play.PlayHost.deliver;
import static com.zaldelia.sp.view.play.PlayHost.get;
import static com.zaldelia.sp.view.play.PlayHost.idle;
import static com.zaldelia.sp.view.play.PlayHost.idleReal;
import static com.zaldelia.sp.view.play.PlayHost.main;
import static com.zaldelia.sp.view.play.PlayHost.next;
import static com.zaldelia.sp.view.play.PlayHost.play;
import static com.zaldelia.sp.view.play.PlayHost.serve;
import static com.zaldelia.sp.view.play.PlayHost.shown;
import static com.zaldelia.sp.view.play.PlayHost.text;
import static com.zaldelia.sp.view.play.PlayHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldelia.sp.MainApplication;
import com.zaldelia.sp.R;
import com.zaldelia.sp.binding.AbstractScrollTextBinding;
import com.zaldelia.sp.binding.AbstractSliderBinding;
import com.zaldelia.sp.binding.AbstractVideoPairBinding;
import com.zaldelia.sp.binding.AbstractWebLoadingBinding;
import com.zaldelia.sp.binding.VideoPlayerBinding;
import com.zaldelia.sp.binding.WebViewBinding;
import com.zaldelia.sp.common.SyncPlayInfo;
import com.zaldelia.sp.common.VideoCacheInfo;
import com.zaldelia.sp.data.remote.ApiRequest;
import com.zaldelia.sp.utils.Utils;
import com.zaldelia.sp.utils.VideoCacheUtils;
import com.zaldelia.sp.view.play.player.VideoPlayer;
import com.zhy.http.okhttp.callback.StringCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Each playback job with the stub server as the other side: the owner binds the screen and adds
 * plans with the admin controls, and the info screen starts PlayActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class PlayJobsTest {
    /**
     * Media base shared by the plans' res_url values and by the URLs the tests expect to see
     * loaded, such as clip.mp4 and page.html.
     */
    private static final String MEDIA = "https://api.signage.example/media/";
    /**
     * Minimal text plan; listed first to serve, it is the plan the video test expects to play
     * last.
     */
    private static final String TEXT = "{\"kind\":\"text\"}";

    @After
    public void leave() {
        PlayHost.leave();
    }

    /**
     * Content is spliced raw between braces, so it must be valid JSON members; an empty string
     * gives an empty content object.
     */
    private static String plan(String kind, String content) {
        return "{\"kind\":\"" + kind + "\",\"content\":{" + content + "}}";
    }

    /** The web engine's part: the page loaded. */
    private static void finished(WebView view) {
        // Calls onPageFinished on the main thread through the WebViewClient the page installed, so
        // whatever the fragment does after a finished load starts as if the engine had loaded it.
        main(() -> shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl()));
    }

    /** The plan ids of the play records the server received. */
    private static List<Long> records() throws Exception {
        List<Long> sent = new ArrayList<>();
        // Reads the server's whole state and keeps the plan_id of each play record in the order
        // received; a plan reported twice appears twice.
        for (Object record : JSON.parseObject(admin("/admin/state", "")).getJSONArray("play_records")) {
            sent.add(((JSONObject) record).getLongValue("plan_id"));
        }
        return sent;
    }

    /**
     * Like plan, but with repeat "0" and start_time and end_time in epoch seconds, which the tests
     * derive from System.currentTimeMillis() / 1000.
     */
    private static String timed(String kind, String content, long start, long end) {
        return "{\"kind\":\"" + kind + "\",\"repeat\":\"0\",\"start_time\":" + start + ",\"end_time\":" + end + ",\"content\":{" + content + "}}";
    }

    /** Adds the plan for this screen; returns its id. */
    private static long add(String plan) throws Exception {
        // Posts the plan to /admin/plan for this device's UUID and reads the id the server
        // assigned from the reply's plan object; the tests that use it call bind first.
        return JSON.parseObject(admin("/admin/plan?device=" + Utils.getDeviceUUID(), plan)).getJSONObject("plan").getLongValue("id");
    }

    private static int color(View bar) {
        // Throws ClassCastException if the bar's background is not a plain ColorDrawable.
        return ((ColorDrawable) bar.getBackground()).getColor();
    }

    @Test
    public void imagesPlayInTurn() throws Exception {
        // Plans go in first to last, but the assertions expect the last one first: the slider with
        // background music, then the trans_id 203 animated one, then the single yellow image.
        PlayActivity activity = serve(plan("image", "\"res_url\":\"" + MEDIA + "yellow.png\""),
                plan("image", "\"trans_id\":203,\"res_url\":\"" + MEDIA + "red.png|||" + MEDIA + "blue.png\""),
                plan("image", "\"bg_music_url\":\"" + MEDIA + "tone.wav\",\"trans_interval\":8"));
        SlideShowFragment slider = await(activity, SlideShowFragment.class);
        AbstractSliderBinding binding = get(slider, "binding");
        assertEquals(View.VISIBLE, binding.sliderLayout.getVisibility());
        assertEquals(3, ((List<?>) get(slider, "imageUrls")).size());
        assertNotNull(get(slider, "mediaPlayer"));
        // 3 × 9100 − 1000 = 26300 ms, one second short of three 9100 ms steps, so the first slider
        // must still be on screen.
        idle(3 * 9100 - 1000);
        assertSame(slider, shown(activity));
        SlideShowFragment animated = (SlideShowFragment) next(activity, slider);
        // trans_id 203 is 200 or more, so the animation layout is used instead of the slider.
        assertEquals(View.VISIBLE, ((AbstractSliderBinding) get(animated, "binding")).animLayout.getVisibility());
        AbstractSliderBinding still = get(next(activity, animated), "binding");
        // A single image shows in the plain ImageView with the slider layout invisible; its
        // drawable arrives asynchronously, hence until.
        assertEquals(View.VISIBLE, still.imageView.getVisibility());
        assertEquals(View.INVISIBLE, still.sliderLayout.getVisibility());
        assertTrue(until(() -> still.imageView.getDrawable() != null));
    }

    @Test
    public void videoPlaysThroughProxyCacheThenMovesOn() throws Exception {
        // Played last to first: the video without res_url, whose media is clip.mp4 as the looping
        // test shows, then missing.mp4, then TEXT.
        PlayActivity activity = serve(TEXT, plan("video", "\"res_url\":\"" + MEDIA + "missing.mp4\""), plan("video", ""));
        VideoPlayFragment video = await(activity, VideoPlayFragment.class);
        VideoPlayer player = ((VideoPlayerBinding) get(video, "binding")).videoPlayer;
        assertTrue(until(() -> player.state == VideoPlayer.STATE_PLAYING));
        assertTrue(player.dataSource.getCurrentUrl().startsWith("http://127.0.0.1:"));
        // The good video still holds the screen after 14 s; the missing file must then raise the
        // error toast and still hold the screen for 13 s before the text plan.
        idle(14000);
        assertSame(video, shown(activity));
        VideoPlayFragment failing = (VideoPlayFragment) next(activity, video);
        assertTrue(until(() -> ShadowToast.getTextOfLatestToast().startsWith("视频播放出错")));
        idle(13000);
        assertSame(failing, shown(activity));
        assertTrue(next(activity, failing) instanceof TextShowFragment);
    }

    @Test
    public void singleVideoLoopsAndItsCacheClearsOnFivePresses() throws Exception {
        PlayActivity activity = serve(plan("video", ""));
        VideoPlayFragment video = await(activity, VideoPlayFragment.class);
        VideoPlayer player = ((VideoPlayerBinding) get(video, "binding")).videoPlayer;
        assertTrue(until(() -> player.state == VideoPlayer.STATE_PLAYING));
        // A lone video plan loops instead of moving on, so 20 s later the same fragment and a
        // looping player are expected.
        idle(20000);
        assertSame(video, shown(activity));
        assertTrue(player.player.isLooping());
        String url = MEDIA + "clip.mp4";
        assertTrue(MainApplication.getProxyCacheServer().isCached(url));
        VideoCacheInfo record = VideoCacheUtils.videoCacheInfoList.stream().filter(r -> r.url.equals(url)).findFirst().get();
        assertEquals(1024, record.size);
        assertEquals(1, record.state);
        // With playNum forced to 2 on a cached record in state 1, checkVideoPlay answers 100,
        // apart from the 200, 300 and 400 codes the rules tests check.
        record.playNum = 2;
        assertEquals(100, VideoCacheUtils.checkVideoPlay(url));
        // Five DPAD_CENTER presses in a row delete the video cache; the toast and the isCached
        // check below both confirm it.
        for (int i = 0; i < 5; i++) {
            main(() -> activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        }
        assertEquals(activity.getString(R.string.delete_cache_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(!MainApplication.getProxyCacheServer().isCached(url));
    }

    @Test
    public void textScrollsThenSplitVideoInBothStyles() throws Exception {
        // Last first again: the text with text_style 1 on a red background, then the fp_style 1
        // split, then the default split.
        PlayActivity activity = serve(plan("split", ""), plan("split", "\"fp_style\":1"), plan("text", "\"text_style\":1"));
        TextShowFragment text = await(activity, TextShowFragment.class);
        AbstractScrollTextBinding binding = get(text, "binding");
        assertEquals(0xffff0000, ((ColorDrawable) binding.rootLayout.getBackground()).getColor());
        // offsetX must drop within one second, so the text scrolls toward the left.
        float offset = get(binding.scrollText, "offsetX");
        idle(1000);
        assertTrue((float) get(binding.scrollText, "offsetX") < offset);
        AbstractVideoPairBinding pair = get(await(activity, PlanVideoFragment.class), "binding");
        // fp_style 1 hides the first player and plays in the second; the default style shown next
        // brings the first back.
        assertEquals(View.GONE, pair.videoPlayer1.getVisibility());
        assertEquals(View.VISIBLE, pair.videoPlayer2.getVisibility());
        VideoPlayer player = pair.videoPlayer2;
        assertTrue(until(() -> player.state == VideoPlayer.STATE_PLAYING));
        pair = get(next(activity, shown(activity)), "binding");
        assertEquals(View.VISIBLE, pair.videoPlayer1.getVisibility());
    }

    @Test
    public void pagesMoveOn30sAfterTheyFinishedAndTheActivityPageGetsItsPrize() throws Exception {
        // bind returns the push object that play needs to start this bound screen.
        JSONObject push = bind();
        add(TEXT);
        add(plan("web", ""));
        // Text, a plain web page and an activity page whose assigned id must show up in the page
        // URL.
        long planId = add(plan("activity", ""));
        // Each whole minute moves on a page not yet finished, so the next one falls after the
        // activity page finished and before the web page shows.
        while (System.currentTimeMillis() / 1000 % 60 < 35 || System.currentTimeMillis() / 1000 % 60 > 45) {
            Thread.sleep(200);
        }
        PlayActivity activity = play(push);
        PlanWebFragment page = await(activity, PlanWebFragment.class);
        AbstractWebLoadingBinding binding = get(page, "binding");
        String url = shadowOf(binding.webView).getLastLoadedUrl();
        // The activity page URL carries a URL-encoded _sp_config JSON containing "plan_id":<id>.
        assertTrue(url, url.startsWith(MEDIA + "activity.html?_sp_config=") && url.contains("%22plan_id%22%3A" + planId));
        // The admin prize endpoint returns both the drawn prize and the push announcing it;
        // delivering that push must reach the page as JavaScript.
        JSONObject prize = JSON.parseObject(admin("/admin/prize?device=" + Utils.getDeviceUUID(), ""));
        deliver(prize.getJSONObject("push"));
        assertTrue(until(() -> shadowOf(binding.webView).getLastEvaluatedJavascript() != null));
        String script = shadowOf(binding.webView).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("showPrizeResult(") && script.endsWith(")"));
        // The script's argument is a JSON string literal: JSON.parse unquotes it to text, which is
        // then parsed as the object with type and data.
        JSONObject given = JSON.parseObject((String) JSON.parse(script.substring("showPrizeResult(".length(), script.length() - 1)));
        assertEquals("accept_prize", given.getString("type"));
        JSONObject drawn = prize.getJSONObject("prize");
        for (String key : new String[]{"id", "type", "name", "title"}) {
            assertEquals(key, drawn.getString(key), given.getJSONObject("data").getString(key));
        }
        // Once the activity page reports finished, it still shows 29 s later and 2 s more bring
        // the web page, so the switch falls 30 s after finishing.
        finished(binding.webView);
        idleReal(29000);
        assertSame(page, shown(activity));
        idleReal(2000);
        WebPlayFragment web = (WebPlayFragment) shown(activity);
        WebViewBinding webBinding = get(web, "binding");
        assertEquals(MEDIA + "page.html", shadowOf(webBinding.webview).getLastLoadedUrl());
        finished(webBinding.webview);
        // The web page follows the same rule, so 31 s after its finish the text plan shows.
        idleReal(31000);
        assertTrue(shown(activity) instanceof TextShowFragment);
    }

    @Test
    public void marqueesShowTheirStyleTakeTurnsAndHideWhenNoneIsOnTime() throws Exception {
        // Two hours back in epoch seconds; the first marquee ran for one minute then, so it is off
        // time now.
        long past = System.currentTimeMillis() / 1000 - 7200;
        // Only the off-time plan has trans_id 1, so the bottom bar must be gone; the two trans_id
        // 2 plans share the top bar, last listed first.
        PlayActivity activity = serve(timed("text", "\"text\":\"over\",\"trans_id\":1", past, past + 60),
                plan("text", "\"text\":\"second\",\"trans_id\":2"), plan("text", "\"text\":\"first\",\"trans_id\":2,\"text_style\":1"),
                plan("image", ""));
        assertEquals("first", text(activity, R.id.marquee_top));
        // text_style 1 gives the red bar; the plan without it gives black.
        assertEquals(activity.getColor(R.color.marquee_bg_red), color(activity.findViewById(R.id.rl_top)));
        assertEquals(View.GONE, activity.findViewById(R.id.rl_bottom).getVisibility());
        // Waits up to 120 × 250 ms = 30 s for the top marquee to leave "first".
        for (int i = 0; i < 120 && "first".equals(text(activity, R.id.marquee_top)); i++) {
            idle(250);
        }
        assertEquals("second", text(activity, R.id.marquee_top));
        assertEquals(activity.getColor(R.color.marquee_bg_black), color(activity.findViewById(R.id.rl_top)));
    }

    @Test
    public void planEdgesSwitchEachAreaAndTheRecordsReachTheServer() throws Exception {
        JSONObject push = bind();
        PlayHost.freshMinute();
        long now = System.currentTimeMillis() / 1000;
        // now − now % 60 is the start of the current minute, e.g. 1000000 s gives 999960; the
        // ending plans stop at its 59th second and the starting one begins on it.
        long minute = now - now % 60;
        add(TEXT);
        long ending = add(timed("image", "", minute - 3600, minute + 59));
        add(timed("text", "\"text\":\"starting\",\"trans_id\":2", minute, minute + 3600));
        long top = add(plan("text", "\"text\":\"always\",\"trans_id\":2"));
        add(plan("text", "\"text\":\"next\",\"trans_id\":1"));
        long bottom = add(timed("text", "\"text\":\"ending\",\"trans_id\":1", minute - 3600, minute + 59));
        PlayActivity activity = play(push);
        assertTrue(shown(activity) instanceof TextShowFragment);
        // At start, the plan beginning this minute holds the top bar over the always-on one, and
        // the bottom bar shows "next" rather than the plan ending this minute.
        assertEquals("starting", text(activity, R.id.marquee_top));
        assertEquals("next", text(activity, R.id.marquee_bottom));
        // Polls up to 30 × 5 s = 150 s until play records for the ended image, the always-on top
        // marquee and the ended bottom marquee have all reached the server.
        for (int i = 0; i < 30 && !records().containsAll(Arrays.asList(ending, top, bottom)); i++) {
            idle(5000);
        }
        assertTrue(records().containsAll(Arrays.asList(ending, top, bottom)));
    }

    @Test
    public void syncPlayAlignsToTheStartAnotherScreenGot() throws Exception {
        JSONObject push = bind();
        long video = add(plan("video", "\"sync_play\":1"));
        long images = add(plan("image", "\"sync_play\":1,\"trans_id\":203"));
        long now = System.currentTimeMillis();
        // Start of the current second minus 14 s; with 22 s of play time reported, the slides must
        // adopt that start and land on index 2.
        long start = now - now % 1000 - 14000;
        otherScreen(images, start, 22000);
        PlayActivity activity = play(push);
        SlideShowFragment slides = await(activity, SlideShowFragment.class);
        assertTrue(until(() -> ((SyncPlayInfo) get(slides, "syncPlayInfo")).startTime == start));
        assertEquals(2, (int) get(slides, "curIndex"));
        // A second-aligned start 5 s back, so once playing the video must be past 4000 ms.
        long videoStart = System.currentTimeMillis() / 1000 * 1000 - 5000;
        otherScreen(video, videoStart, 16000);
        VideoPlayFragment player = await(activity, VideoPlayFragment.class);
        assertTrue(until(() -> ((SyncPlayInfo) get(player, "syncInfo")).startTime == videoStart));
        VideoPlayer view = ((VideoPlayerBinding) get(player, "binding")).videoPlayer;
        assertTrue(until(() -> view.state == VideoPlayer.STATE_PLAYING && view.getCurrentPosition() > 4000));
        // The server's sync entry for the video must list two screens, 999999 from otherScreen and
        // this one.
        for (Object sync : JSON.parseObject(admin("/admin/state", "")).getJSONArray("syncs")) {
            if (((JSONObject) sync).getLongValue("plan_id") == video) {
                assertEquals(2, ((JSONObject) sync).getJSONArray("screen_ids").size());
            }
        }
    }

    /** A second screen of the shop asks the server for the plan's start first. */
    private static void otherScreen(long planId, long start, long playTime) throws Exception {
        JSONObject body = new JSONObject();
        body.put("plan_id", planId);
        body.put("screen_id", 999999);
        body.put("start_time", start);
        body.put("plan_play_time", playTime);
        // A one-element array lets the anonymous callback set the flag; onError leaves it false,
        // so the until below fails when the server rejects the call.
        boolean[] done = new boolean[1];
        // Sent on the main thread through the app's own ApiRequest, so the server holds this start
        // before the screen under test asks.
        main(() -> ApiRequest.inst().getSyncPlayTme(body, new StringCallback() {
            @Override
            public void onError(Call call, Response response, Exception e, int id) {
            }

            @Override
            public void onResponse(String response, int id) {
                done[0] = true;
            }
        }));
        assertTrue(until(() -> done[0]));
    }

    @Test
    public void settingAndPlanPushesFetchFromTheServer() throws Exception {
        PlayActivity activity = serve(plan("video", ""), TEXT);
        TextShowFragment text = await(activity, TextShowFragment.class);
        // The setting push asks for rotation 180, which must reach the scrolling text.
        deliver(JSON.parseObject(admin("/admin/setting?device=" + Utils.getDeviceUUID() + "&rotation=180", "")));
        AbstractScrollTextBinding binding = get(text, "binding");
        assertTrue(until(() -> binding.scrollText.getRotation() == 180));
        // An image plan added while playing comes with its push; delivering it must switch the
        // main area to slides.
        JSONObject added = JSON.parseObject(admin("/admin/plan?device=" + Utils.getDeviceUUID(), plan("image", "")));
        deliver(added.getJSONObject("push"));
        assertTrue(until(() -> shown(activity) instanceof SlideShowFragment));
    }

    @Test
    public void syncedVideoPlaysOnWhenTheServerRefusesTheSync() throws Exception {
        JSONObject push = bind();
        add(plan("video", "\"sync_play\":1"));
        // Makes the stub answer GetSyncPlayTime with code 500 and msg Busy before playback starts.
        admin("/admin/fault?endpoint=GetSyncPlayTime&code=500&msg=Busy", "");
        VideoPlayer player = ((VideoPlayerBinding) get(await(play(push), VideoPlayFragment.class), "binding")).videoPlayer;
        // Playback must still pass 2000 ms, so a refused sync falls back to playing unsynced.
        assertTrue(until(() -> player.state == VideoPlayer.STATE_PLAYING && player.getCurrentPosition() > 2000));
    }

    @Test
    public void resourceReplyLandsOnTheRecordItWasAskedFor() throws Exception {
        // Only the stub server and an empty cache list; no activity is started.
        stub.ApiServer.start();
        VideoCacheUtils.videoCacheInfoList = new ArrayList<>();
        String other = "https://res.signage.example/b.mp4";
        // The second check of other finds its existing record, so the page URL's record stays at
        // index 1 of two.
        main(() -> {
            VideoCacheUtils.checkVideoPlay(other);
            VideoCacheUtils.checkVideoPlay(MEDIA + "page.html");
            VideoCacheUtils.checkVideoPlay(other);
        });
        VideoCacheInfo asked = VideoCacheUtils.videoCacheInfoList.get(1);
        // The reply to the page URL's request must set state 1 on that record, while the record at
        // index 0 keeps state 0.
        assertTrue(until(() -> asked.state == 1));
        assertEquals(0, VideoCacheUtils.videoCacheInfoList.get(0).state);
    }
}

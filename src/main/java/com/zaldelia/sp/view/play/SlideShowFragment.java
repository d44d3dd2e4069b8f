/*
 * Plays a plan's images as a slideshow, either through the slider's page transformers (type 0) or
 * by loading images into two image views and running an animation over them (type 1), with
 * optional looping background music. initSlideshow works out the slide interval and transition.
 * loadSlides then splits the plan's URL list, picks a size suffix from rotation and screen width,
 * and starts auto-cycling or a repeating handler message 30001. When the plan sets syncPlay,
 * syncWithServer gets a shared start time from the server and aligns curIndex and the next switch
 * to NTP time. The page listener and handleMessage then correct drift and send reports. After the
 * last slide the fragment asks PlayActivity for the next plan.
 */
package com.zaldelia.sp.view.play;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import anim.Anim;
import anim.AnimBuilder;

import com.zaldelia.sp.MainApplication;
import com.zaldelia.sp.R;
import com.zaldelia.sp.base.BaseFragment;
import com.zaldelia.sp.binding.AbstractSliderBinding;
import com.zaldelia.sp.common.NtpClient;
import com.zaldelia.sp.common.Resp;
import com.zaldelia.sp.common.ScreenInfo;
import com.zaldelia.sp.common.SyncPlayInfo;
import com.zaldelia.sp.common.WeakHandler;
import com.zaldelia.sp.data.Profile;
import com.zaldelia.sp.data.remote.ApiRequest;
import com.zaldelia.sp.utils.LogUtils;
import com.zaldelia.sp.utils.Utils;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class SlideShowFragment extends BaseFragment implements Handler.Callback {
    private AbstractSliderBinding binding;
    /**
     * Length in ms of one type 1 animation, which is also the slide animation time when type is 1.
     */
    private int animDuration = 2000;
    private PlanItem planItem;
    private PlanContent planContent;
    private ScreenInfo screenInfo;

    private List<String> imageUrls = new ArrayList<>();
    private int curIndex = 0;
    private WeakHandler handler;
    private boolean isResume = false;
    /**
     * Suffixes appended to non-GIF image URLs. Index 0 is for screens at least 3840 px wide, index
     * 1 for at least 1920, and index 2 for narrower ones. The three arrays below replace this one
     * for rotation 90, 180 and 270.
     */
    private String[] sizeStrings = new String[]{"/thumb16_9_w3840","/thumb16_9_w1920","/thumb16_9_w1280"};
    private String[] sizeStringsRoation90 = new String[]{"/thumb16_9_h3840_r90","/thumb16_9_h1920_r90","/thumb16_9_h1280_r90"};
    private String[] sizeStringsRoation180 = new String[]{"/thumb16_9_h3840_r180","/thumb16_9_h1920_r180","/thumb16_9_h1280_r180"};
    private String[] sizeStringsRoation270 = new String[]{"/thumb16_9_h3840_r270","/thumb16_9_h1920_r270","/thumb16_9_h1280_r270"};
    /**
     * Transformers for type 0, chosen by transformerIndex modulo 16.
     */
    private SliderLayout.Transformer[] transformers2d = new SliderLayout.Transformer[]{SliderLayout.Transformer.Default, SliderLayout.Transformer.Accordion,
            SliderLayout.Transformer.CubeIn, SliderLayout.Transformer.Foreground2Background, SliderLayout.Transformer.Stack, SliderLayout.Transformer.ZoomIn,
            SliderLayout.Transformer.Background2Foreground, SliderLayout.Transformer.DepthPage, SliderLayout.Transformer.Fade, SliderLayout.Transformer.FlipHorizontal,
            SliderLayout.Transformer.FlipPage, SliderLayout.Transformer.RotateDown, SliderLayout.Transformer.RotateUp,
            SliderLayout.Transformer.Tablet, SliderLayout.Transformer.ZoomOutSlide, SliderLayout.Transformer.ZoomOut};
    /**
     * Animations for type 1, chosen by transformerIndex modulo 14.
     */
    private AnimBuilder.AnimType[] animTypes = new AnimBuilder.AnimType[]{AnimBuilder.AnimType.BaiYeChuang, AnimBuilder.AnimType.CaChu, AnimBuilder.AnimType.HeZhuang,
            AnimBuilder.AnimType.JieTi, AnimBuilder.AnimType.LingXing, AnimBuilder.AnimType.LunZi, AnimBuilder.AnimType.PiLie, AnimBuilder.AnimType.QieRu,
            AnimBuilder.AnimType.QiPan, AnimBuilder.AnimType.ShanXingZhanKai, AnimBuilder.AnimType.ShiZiXingKuoZhan, AnimBuilder.AnimType.SuiJiXianTiao,
            AnimBuilder.AnimType.XiangNeiRongJie, AnimBuilder.AnimType.YuanXingKuoZhan};
    private int rotation = 0;
    /**
     * Until applyTransition sets it from a transition id, 100 selects Stack (100 % 16 = 4) for
     * type 0 and HeZhuang (100 % 14 = 2) for type 1.
     */
    private int transformerIndex = 100;
    private int type = 0;
    private SyncPlayInfo syncPlayInfo = new SyncPlayInfo();
    /**
     * Set by goToSlide so that onPageSelected does not treat the jump it causes as drift; cleared
     * after every page selection.
     */
    private boolean ignoreOnPageChange = false;
    /**
     * Holds 1 while syncWithServer has stopped auto-cycling and its delayed jump still has to
     * restart it.
     */
    private int changing = 0;

    private MediaPlayer mediaPlayer;

    /**
     * Writes the reduced index back into transformerIndex, so 100 becomes 2 on the first call.
     * Each call builds a new Anim on animLayout.
     */
    private Anim nextAnimation() {
        AnimBuilder.AnimType at = animTypes[transformerIndex = transformerIndex % animTypes.length];
        return AnimBuilder.build(at, binding.animLayout);
    }

    /**
     * The slide animation time in ms: the slider's transformer span for type 0, and animDuration
     * for type 1.
     */
    private int getDuration(){
        if(type == 0){
            return binding.sliderLayout.getTransformerSpan();
        }else {
            return animDuration;
        }
    }

    /**
     * How many ms NTP time is past the scheduled start of slide curIndex. Example: startTime
     * 10000, slidePerTime 7000, curIndex 2, NTP 24050 gives 24050 - 24000 = 50. A negative value
     * means the slide came early.
     */
    private long getPlayOffset() {
        return NtpClient.getNtpTimeMillis() - (curIndex*syncPlayInfo.slidePerTime + syncPlayInfo.startTime);
    }

    private void initMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
    }

    /**
     * Rebuilds the slides from the plan. Removing message 30001 first means a reload does not
     * leave a second tick cycle running alongside the new one.
     */
    private void loadSlides(){
        if(binding.sliderLayout.getVisibility() == View.VISIBLE) {
            binding.sliderLayout.stopAutoCycle();
            binding.sliderLayout.removeAllSliders();
        }
        handler.removeMessages(30001);
        imageUrls.clear();
        // Returns only after the old slides and URLs are cleared, so a missing plan leaves nothing
        // scheduled.
        if(planItem == null || planItem.content == null)return;
        // resUrl joins several URLs with "|||". Each pipe is escaped because split takes a regular
        // expression.
        String urls[] = planContent.resUrl.split("\\|\\|\\|");
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Real metrics include the system bars, so the width is that of the full panel.
        requireActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

        // Any rotation other than 90, 180 or 270 keeps the unrotated suffixes.
        String[] sizeStr = sizeStrings;
        if(rotation == 90) {
            sizeStr = sizeStringsRoation90;
        }
        if(rotation == 180) {
            sizeStr = sizeStringsRoation180;
        }
        if(rotation == 270) {
            sizeStr = sizeStringsRoation270;
        }
        // Examples: width 3840 keeps index 0, width 1920 gets index 1 ("/thumb16_9_w1920"), and
        // width 1280 gets index 2.
        String suffix = sizeStr[0];
        if(displayMetrics.widthPixels < 1920) {
            suffix = sizeStr[2];
        }else if(displayMetrics.widthPixels < 3840) {
            suffix = sizeStr[1];
        }
        // The music URL goes through the proxy cache server before it is played.
        if(planContent.bgMusicUrl != null && planContent.bgMusicUrl.length() > 0){
            playBgMusic(MainApplication.getProxyCacheServer().getProxyUrl(planContent.bgMusicUrl));
        }
        for (int i = 0; i < urls.length; i++) {
            LogUtils.i(urls[i] + suffix);
            // A URL whose last three characters are "gif", in any case, is kept unchanged. Every
            // other URL gets the size suffix.
            if(!urls[i].substring(urls[i].length() - 3).equalsIgnoreCase("gif")){
                imageUrls.add(urls[i] + suffix);
            }else{
                imageUrls.add(urls[i]);
            }
        }
        // One slot is the animation plus the interval. For type 1 with a 5000 ms interval, a slot
        // is 2000 + 5000 = 7000 ms.
        syncPlayInfo.slideAnimTime = getDuration();
        syncPlayInfo.slidePerTime = syncPlayInfo.slideAnimTime + syncPlayInfo.slideInterval;
        // A single image skips the slider. Message 30001 still fires after one slot, so
        // handleMessage reaches its last-slide branch (index 0 equals size - 1) and can move on to
        // the next plan.
        if(imageUrls.size() == 1){
            binding.imageView.setVisibility(View.VISIBLE);
            binding.sliderLayout.setVisibility(View.INVISIBLE);
            Glide.with(requireContext()).load(imageUrls.get(0)).into(binding.imageView);
            handler.sendEmptyMessageDelayed(30001, syncPlayInfo.slidePerTime);
        }else{
            if(type == 0) {
                binding.sliderLayout.setVisibility(View.VISIBLE);
                binding.animLayout.setVisibility(View.INVISIBLE);
                binding.imageView.setVisibility(View.INVISIBLE);
                for (String str : imageUrls) {
                    TextSliderView textSliderView = new TextSliderView(getContext());
                    textSliderView.description("")
                            .image(str)
                            .setScaleType(BaseSliderView.ScaleType.Fit);
                    binding.sliderLayout.addSlider(textSliderView);
                }
                // The slider advances once per full slot, not once per interval.
                binding.sliderLayout.setDuration(syncPlayInfo.slidePerTime);
                binding.sliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
                binding.sliderLayout.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
                binding.sliderLayout.setPresetTransformer(transformers2d[transformerIndex % transformers2d.length]);
                if (planContent.syncPlay == 0) {
                    // 不用同步则直接播放， 同步则需要等服务器返回才播放
                    binding.sliderLayout.addOnPageChangeListener(pageChangeListener);
                    binding.sliderLayout.startAutoCycle();
                }
            }
            if(type == 1){
                binding.sliderLayout.setVisibility(View.INVISIBLE);
                binding.animLayout.setVisibility(View.VISIBLE);
                binding.imageView.setVisibility(View.VISIBLE);
                // Both views start on the current slide. Each 30001 tick then moves the current
                // image to the back view and loads the next one into the foreground before
                // animating.
                Glide.with(requireContext()).load(imageUrls.get(curIndex)).into(binding.foregroundImage);
                Glide.with(requireContext()).load(imageUrls.get(curIndex)).into(binding.imageView);
                if(planContent.syncPlay == 0) {
                    // Without sync, the first animation starts at once and message 30001 drives
                    // each following slide.
                    nextAnimation().startAnimation(animDuration);
                    handler.sendEmptyMessageDelayed(30001, syncPlayInfo.slidePerTime);
                }
            }
            // With sync, the start is deferred: the type 0 listener and auto-cycle, or the first
            // type 1 tick, wait for the server's reply in syncWithServer.
            if(planContent.syncPlay > 0) {
                syncWithServer();
            }
        }
    }

    /**
     * The interval in ms comes from the screen setting, is replaced by the plan's setting when
     * that is positive, and is then raised to at least 5000. Example: screen 3, plan 0 gives 3000,
     * raised to 5000. The transition must be applied before loadSlides, because loadSlides reads
     * type and transformerIndex.
     */
    private void initSlideshow() {
        screenInfo = Profile.getScreenInfo();
        if(screenInfo != null) {
            syncPlayInfo.slideInterval = screenInfo.transInterval *1000;
        }
        if(planContent != null && planContent.transInterval > 0) { //app设置优先于设备配置
            syncPlayInfo.slideInterval = planContent.transInterval * 1000;
        }
        syncPlayInfo.slideInterval = Math.max(syncPlayInfo.slideInterval, 5* 1000); //最小5秒
        applyTransition();
        loadSlides();
        NtpClient.syncNtpTime();
    }


    /**
     * Stores the given string under the key "arg" in the fragment's arguments.
     */
    public static SlideShowFragment newInstance(String arg) {
        Bundle args = new Bundle();
        args.putString("arg", arg);
        SlideShowFragment fragment = new SlideShowFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * An existing player is reset to its idle state first, since MediaPlayer only accepts
     * setDataSource in that state. Playback starts once asynchronous preparation finishes, and it
     * loops. On an IOException the stack trace is printed and no music plays.
     */
    private void playBgMusic(String url) {
        try {
            if (mediaPlayer == null) {
                initMediaPlayer();
            }else{
                mediaPlayer.reset();
            }
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start(); // 开始播放
                }
            });
            mediaPlayer.setDataSource(url); // 设置数据源
            mediaPlayer.setLooping(true);
            mediaPlayer.prepareAsync(); // 准备播放
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when pos is the current page or 0.
     */
    private void goToSlide(int pos) {
        if (pos != binding.sliderLayout.getCurrentPosition() && pos != 0) {
            ignoreOnPageChange = true;
            binding.sliderLayout.setCurrentPosition(pos);
        }
    }

    /**
     * Fills syncPlayInfo with device, shop, plan and screen ids. planPlayTime is the slide count
     * times the slot, truncated to a whole second plus 1000: 3 × 7000 = 21000 becomes 22000.
     * startTime is the current NTP time truncated to a whole second. When screenInfo or planItem
     * is null, no request is sent.
     */
    private void syncWithServer() {
        NtpClient.syncNtpTime(); //保证本地时间跟服务器同步
        if(screenInfo == null || planItem == null) {
            return;
        }
        syncPlayInfo.deviceId = screenInfo.deviceId;
        syncPlayInfo.shopId = screenInfo.shopId;
        syncPlayInfo.planId = planItem.id;
        syncPlayInfo.planPlayTime = imageUrls.size() * syncPlayInfo.slidePerTime;
        syncPlayInfo.planPlayTime = syncPlayInfo.planPlayTime  - syncPlayInfo.planPlayTime % 1000+1000;
        syncPlayInfo.screenId = screenInfo.id;
        syncPlayInfo.startTime = NtpClient.getNtpTimeMillis();
        syncPlayInfo.startTime = syncPlayInfo.startTime - syncPlayInfo.startTime % 1000;
        JSONObject param = Utils.obj2Json(syncPlayInfo);
        ApiRequest.inst().getSyncPlayTme(param, new StringCallback() {
            @Override
            public void onError(Call call, Response response, Exception e, int id) {
                // Without the server's start the slides play on unsynchronised, as without sync.
                if(!isAdded()) return;
                if(type == 0) {
                    binding.sliderLayout.addOnPageChangeListener(pageChangeListener);
                    binding.sliderLayout.startAutoCycle();
                }else{
                    nextAnimation().startAnimation(animDuration);
                    handler.sendEmptyMessageDelayed(30001, syncPlayInfo.slidePerTime);
                }
            }

            @Override
            public void onResponse(String str, int id) {
                // The server's start time replaces the local one. An offset before that start is
                // moved into the previous round by adding planPlayTime. Example with a 7000 ms
                // slot and offset 15500: curIndex is 2, the next boundary is 21000, and nextDelay
                // is 5500. With 3 slides, offset 23000 gives index 3, which wraps to 0.
                Resp r = Utils.json2Object(str, Resp.class);
                if (r.code == ApiRequest.CODE_200) {
                    SyncPlayInfo serverSyncInfo = Utils.json2Object(r.data.toJSONString(), SyncPlayInfo.class);
                    //使用服务器的时间，各设备几乎一模一样的开始时间
                    syncPlayInfo.startTime = serverSyncInfo.startTime;
                    long playOffset =NtpClient.getNtpTimeMillis() - serverSyncInfo.startTime;
                    if(playOffset < 0) {
                        playOffset = playOffset + serverSyncInfo.planPlayTime;
                    }
                    curIndex = (int) (playOffset / syncPlayInfo.slidePerTime);
                    long nextIndexTime = (curIndex+1) * syncPlayInfo.slidePerTime;
                    long nextDelay =  nextIndexTime - playOffset;
                    if(nextDelay < 0) nextDelay = 0;

                    curIndex = curIndex % imageUrls.size();
                    // Jumps to the slide that should be showing, then, after nextDelay, to the
                    // following one, so the switch lands on the shared slot boundary.
                    if(type == 0) {
                        goToSlide(curIndex);
                        binding.sliderLayout.setDuration(syncPlayInfo.slidePerTime);
                        binding.sliderLayout.addOnPageChangeListener(pageChangeListener);

                        // Auto-cycle is paused here so it cannot advance on its own before the
                        // delayed jump, which restarts it through changing.
                        if((curIndex + 1) % imageUrls.size() != 0) { //播放完一轮后会自动从0开始播
                            changing = 1;
                            binding.sliderLayout.stopAutoCycle();
                        }
                        handler.postDelayed(() -> {
                            curIndex++;
                            curIndex = curIndex % imageUrls.size();
                            goToSlide(curIndex);
                            if(changing == 1) {
                                changing = 0;
                                binding.sliderLayout.startAutoCycle();
                            }
                        }, nextDelay); // 等待轮播时间
                    }else{
                        // For type 1, the foreground gets the current slide. Any pending tick is
                        // replaced by one that fires at the slot boundary.
                        Glide.with(requireContext()).load(imageUrls.get(curIndex)).into(binding.foregroundImage);
                        handler.removeMessages(30001);
                        handler.sendEmptyMessageDelayed(30001, nextDelay);
                    }
                    logSyncState();
                } else {
                    // A reply with any code other than 200 falls back to unsynchronised playback
                    // through onError.
                    onError(null, null, null, id);
                }
            }
        });
    }

    /**
     * Builds a text with the NTP time, index, interval, animation time and play offset, but only
     * once a sync start time is known.
     */
    private void logSyncState() {
        if(syncPlayInfo != null && syncPlayInfo.startTime != 0) {
            long playOffset = getPlayOffset();
            String state = Utils.formatTimeMS(NtpClient.getNtpTimeMillis())
                    + "\n" + curIndex + " " + (syncPlayInfo.slideInterval + " " + syncPlayInfo.slideAnimTime
                    + "\n"+  curIndex + " " + playOffset);
        }
    }

    /**
     * When more than half a round has passed since startTime, startTime moves forward one round,
     * so the report carries the start of the coming round. Example: start 0, planPlayTime 22000,
     * now 21900: 21900 > 11000, so start becomes 22000. The reply is ignored.
     */
    private void reportSyncTime() {
        if(syncPlayInfo != null && syncPlayInfo.startTime != 0) {
            if(NtpClient.getNtpTimeMillis() > syncPlayInfo.startTime+ syncPlayInfo.planPlayTime/2) {
                syncPlayInfo.startTime += syncPlayInfo.planPlayTime; //同步时间确认
            }
            JSONObject param = Utils.obj2Json(syncPlayInfo);
            ApiRequest.inst().getSyncPlayTme(param, new StringCallback() {
                @Override
                public void onError(Call call, Response response, Exception e, int id) {

                }

                @Override
                public void onResponse(String str, int id) {
                }
            });
        }
    }
    // type 0 走走停停， 1 不停的动画
    private void applyTransition() {
        // The plan's transition id wins over the screen's when it is positive. 200 and above gives
        // type 1 with index id - 200: 203 gives JieTi. 100 to 199 gives type 0 with index id -
        // 100: 105 gives ZoomIn. Any other id gives type 0 and keeps the index. With no screen or
        // plan, type is left unchanged.
        if(screenInfo == null || planContent == null) return;
        int transId = screenInfo.transId;
        if(planContent.transId > 0) {
            transId = planContent.transId;
        }
        if(transId > 0) {
            if(transId >= 200) { // 动画型
                transformerIndex = transId - 200;
                type = 1;
                return;
            }else if(transId >= 100){
                transformerIndex = transId - 100;
            }
        }
        type = 0;
    }

    /**
     * plan must not be null; its content JSON is parsed into planContent, which loadSlides and
     * updateScreen read.
     */
    public void setPlan(PlanItem plan) {
        planItem = plan;
        planContent = Utils.json2Object(planItem.content, PlanContent.class);
    }

    public void updateScreen(ScreenInfo screen) {
        screenInfo = screen;
        // The screen interval applies only while the plan sets none, and never below 5000 ms.
        // Slides reload only when resumed.
        if(screenInfo.transInterval > 0 && planContent.transInterval == 0) { //app设置优先于设备配置
            syncPlayInfo.slideInterval = Math.max(screenInfo.transInterval * 1000, 5 * 1000);
        }
        // The new rotation only takes effect when loadSlides next picks a suffix.
        rotation = screenInfo.rotation;
        applyTransition();
        if(isResume) {
            loadSlides();
        }
    }

    ViewPagerEx.OnPageChangeListener pageChangeListener = new ViewPagerEx.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            if(position == 0 && planContent.syncPlay > 0) {
                reportSyncTime(); // 每轮同步时间一次
            }
            curIndex = position;
            logSyncState();
            if(planContent.syncPlay > 0) {
                // Drift over 100 ms, unless caused by goToSlide, pauses cycling. Early (negative)
                // drift waits out the gap. Late drift waits until 50 ms before the next slot
                // boundary, then skips the slots that were missed. Example: slot 7000, offset
                // 15200 gives a wait of 7000 - 1200 - 50 = 5750 and an index advance of 2 + 1.
                long playOffset = getPlayOffset();
                if(Math.abs(playOffset) > 100 && !ignoreOnPageChange) { //滚动了太多则纠正滚动位置
                    binding.sliderLayout.stopAutoCycle();
                    if(playOffset < 0) { //要延时播放
                        handler.postDelayed(() -> { //等待多长时间
                                 binding.sliderLayout.startAutoCycle();
                        }, -playOffset);
                    }else{
                        long nextStart = syncPlayInfo.slidePerTime - playOffset % syncPlayInfo.slidePerTime -50;
                        handler.postDelayed(() -> { //到达下次开始
                            curIndex += playOffset/syncPlayInfo.slidePerTime;
                            curIndex += 1;
                            curIndex = curIndex % imageUrls.size();
                            goToSlide( curIndex);
                            binding.sliderLayout.startAutoCycle();
                        }, nextStart);
                    }
                }
            }
            ignoreOnPageChange = false;
            // On the last page, after one more slot, PlayActivity plays the next plan. This path
            // does not check loopOne.
            if(position == imageUrls.size()-1) {
                handler.postDelayed(() -> {
                    if(getActivity() instanceof PlayActivity) {
                        ((PlayActivity)getActivity()).playNext();
                    }
                }, syncPlayInfo.slidePerTime );
                LogUtils.e("onPageSelected slidePerTime:" + syncPlayInfo.slidePerTime);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    public void onPlayPosition(int sec) {

    }

    public void onPlayFinished() {

    }

    @Override
    public void onResumeComplete() {
        // Outside PlayActivity, loopOne keeps its current value.
        if(getActivity() instanceof PlayActivity) {
            List<PlanItem> plans = ((PlayActivity) getActivity()).getOnTimePlans();
            // The plan loops alone while it is the only on-time plan.
            this.loopOne = plans.size() == 1 && plans.get(0).id == this.planItem.id;
        }
    }

    @Override
    protected boolean shouldTrackScreen() {
        return true;
    }

    /**
     * Message 30001 is the per-slot tick. It puts the current image in the back view and advances
     * the index with wraparound. For type 1 it also loads the new slide into the foreground and
     * animates it. A synced type 1 tick shortens the next delay by the current drift, for example
     * 7000 - 300 = 6700, and never goes below 0.
     */
    @Override
    public boolean handleMessage(@NonNull Message msg) {
        if(msg.what == 30001) {
            Context ctx = requireContext();
            Glide.with(ctx).load(imageUrls.get(curIndex)).into(binding.imageView);
            curIndex = (curIndex+1) % imageUrls.size();
            logSyncState();
            long delay = syncPlayInfo.slidePerTime;
            if (type == 1) {
                Glide.with(ctx).load(imageUrls.get(curIndex)).into(binding.foregroundImage);
                nextAnimation().startAnimation(animDuration);
                delay = syncPlayInfo.slidePerTime;
                if(planContent.syncPlay > 0) {
                    delay -= getPlayOffset();
                    if(delay < 0) delay = 0;
                }
            }
            handler.sendEmptyMessageDelayed(30001, delay);
            // On the last slide, the report is sent 100 ms before the slot ends. After the slot,
            // the next plan plays unless this plan loops alone.
            if(curIndex == imageUrls.size()-1) {
                if(planContent.syncPlay > 0) {
                    handler.postDelayed(()->reportSyncTime(), syncPlayInfo.slidePerTime-100);
                }
                handler.postDelayed( () -> {
                    onResumeComplete();
                    if(!loopOne && getActivity() instanceof PlayActivity) {
                        ((PlayActivity)getActivity()).playNext();
                    }
                }, syncPlayInfo.slidePerTime);
            }
        }
        return false;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The handler must exist before initSlideshow, because loadSlides posts and removes
        // message 30001 on it.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_slideshow, container, false);
        handler = new WeakHandler(this);
        initSlideshow();
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops every pending message and runnable, so no delayed slide change or playNext runs
        // after detach.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The player is released and set to null, so the next playBgMusic creates a fresh one.
        binding.sliderLayout.stopAutoCycle();
        isResume = false;
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts again from the first slide. Because playBgMusic resets an existing
        // player, calling it here after loadSlides reuses that player instead of adding a second
        // one.
        curIndex = 0;
        isResume = true;
        binding.sliderLayout.startAutoCycle();
        if(planContent != null && planContent.bgMusicUrl != null && planContent.bgMusicUrl.length() > 0) {
            playBgMusic(MainApplication.getProxyCacheServer().getProxyUrl(planContent.bgMusicUrl));
        }
    }
}

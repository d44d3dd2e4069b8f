/*
 * Plays one plan item's single video URL and, when the plan content asks for synchronised
 * playback, keeps the position aligned with a start time shared through the server and an NTP
 * clock. onResume loads the screen info and calls preparePlay, which hands the URL to the player.
 * The player's playStart callback records the duration and start time, runs syncPlayStart on the
 * first start, and on later starts schedules SYNC_PLAY messages that handleMessage routes to
 * correctPosition, which reschedules itself about once a second. For a single looping plan a Timer
 * task may post LOOP_PLAY once per pass. onPause, onStop and onDetach all end in stopPlayback.
 */
package com.zaldelia.sp.view.play;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;

import com.zaldelia.sp.R;
import com.zaldelia.sp.base.BaseFragment;
import com.zaldelia.sp.binding.VideoPlayerBinding;
import com.zaldelia.sp.common.NtpClient;
import com.zaldelia.sp.common.Resp;
import com.zaldelia.sp.common.ScreenInfo;
import com.zaldelia.sp.common.SyncPlayInfo;
import com.zaldelia.sp.common.WeakHandler;
import com.zaldelia.sp.data.Profile;
import com.zaldelia.sp.data.remote.ApiRequest;
import com.zaldelia.sp.utils.LogUtils;
import com.zaldelia.sp.utils.Utils;
import com.zaldelia.sp.utils.VideoCacheUtils;
import com.zaldelia.sp.view.play.player.VideoPlayer;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

public class VideoPlayFragment extends BaseFragment implements Handler.Callback {
    /**
     * Position in ms that syncPlayStart resumed from when the server start was later; the next
     * loopOne timer subtracts it from its first delay, then it is set back to 0.
     */
    private long seekOffset;
    /**
     * Player duration in ms read on playStart; 0 means not yet read, which is how playStart tells
     * a first start in sync mode from a later one.
     */
    private long videoDuration;

    private PlanItem planItem;
    private PlanContent planContent;
    private ScreenInfo screenInfo;
    private VideoPlayerBinding binding;

    /**
     * Count of correctPosition ticks since the last onResume; it lowers the drift threshold and
     * limits seeks to every third tick.
     */
    private int syncCount = 0;

    /**
     * Shared start time in NTP ms plus plan identifiers sent to the server; startTime 0 makes
     * correctPosition and reportSyncTime return at once.
     */
    private SyncPlayInfo syncInfo = new SyncPlayInfo();
    private WeakHandler handler;
    private Timer loopTimer;

    private void  correctPosition(){
        if (syncInfo == null || syncInfo.startTime == 0){
            return ;
        }
        // Every tick in the first 5 s of a pass reports the start time again.
        long playTime = binding.videoPlayer.getCurrentPosition();
        if(playTime <5000){
            //自动校准时间
            reportSyncTime();
        }
        // The expected position is the NTP time elapsed since startTime, wrapped by the rounded
        // pass length: start 10 000, now 75 500 and planPlayTime 30 000 give 65 500 % 30 000 = 5
        // 500.
        long nowTime = NtpClient.getNtpTimeMillis();
        long diffTime = nowTime - syncInfo.startTime;
        long videoTime = diffTime;
        if(syncInfo.planPlayTime > 0){
            videoTime = diffTime % syncInfo.planPlayTime;
        }
        long diff = Math.abs(videoTime - playTime);
        // The threshold starts at 2 000 ms on tick 0, falls 200 ms per tick and stays at 200 ms
        // from tick 9 on; only ticks 0, 3, 6 and so on may seek, and the target leads the expected
        // position by 200 ms.
        int maxPos = Math.max(200,(10 - syncCount) * 200);
        if(diff > maxPos && syncCount % 3 == 0){//每三次检测一次，偏差超过阈值时才校准
            //进行校准
            binding.videoPlayer.seekTo(videoTime + 200);
        }
        syncCount ++;
        // The next tick lands on the next whole second of the expected position; with videoTime 5
        // 500 the delay is 500 ms.
        handler.sendEmptyMessageDelayed(SYNC_PLAY,1000 - videoTime % 1000);
    }

    /**
     * Once more than half a pass has gone by since startTime, the start is moved forward one pass
     * before it is sent (start 0, pass 30 000, now 16 000 gives 30 000). The callbacks are empty,
     * so the reply is ignored.
     */
    private void reportSyncTime() {
        if(syncInfo == null || syncInfo.startTime == 0){
            return ;
        }
        long nowTime = NtpClient.getNtpTimeMillis();
        if (nowTime > syncInfo.startTime + syncInfo.planPlayTime / 2) {
            syncInfo.startTime = syncInfo.startTime + syncInfo.planPlayTime;
        }
        ApiRequest.inst().getSyncPlayTme(Utils.obj2Json(syncInfo), new StringCallback() {
            @Override
            public void onError(Call call, Response response, Exception e, int i) {
            }

            @Override
            public void onResponse(String response, int i) {
            }
        });
    }

    private static final int SYNC_PLAY = 1001;
    private static final int LOOP_PLAY = 1002;

    /**
     * Does nothing until setPlanItem has run. loopOne is decided before startPlay and is true only
     * when the activity's on-time list holds exactly one plan with this plan's id.
     */
    private void preparePlay() {
        if (this.planItem != null) {
            String urls[] = {planContent.resUrl};
            if(null != planContent.thumbImg && planContent.thumbImg.length()>0)
                binding.videoPlayer.setThumbImage(planContent.thumbImg);
            binding.videoPlayer.setPlayList(Arrays.asList(urls));
            binding.videoPlayer.setPlayMsgHandler(playMsgHandler);
            if(null != screenInfo)
                binding.videoPlayer.setVideoRotation(screenInfo.rotation);
            if(getActivity() instanceof PlayActivity){
                List<PlanItem> planItems = ((PlayActivity)getActivity()).getOnTimePlans();
                loopOne = planItems.size() ==1 && planItems.get(0).id == this.planItem.id;
            }
            binding.videoPlayer.setLoopOne(loopOne);
            binding.videoPlayer.startPlay();
        }
    }

    public static VideoPlayFragment newInstance(String pageName) {
        Bundle args = new Bundle();
        args.putString("arg", pageName);
        VideoPlayFragment fragment = new VideoPlayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Pauses at the current position, syncs NTP, then asks the server for the shared start time.
     * It resumes either after a wait or at a seek target. On a request error or a refused request
     * it resumes unsynchronised.
     */
    private void syncPlayStart() {//重置同步信息
        // Wall-clock time before pausing, so the request's round trip can be taken out of the
        // server's answer.
        long perSyncTime = System.currentTimeMillis();
        long pos = binding.videoPlayer.getCurrentPosition();
        binding.videoPlayer.pause();
        //进行同步服务器时间
        NtpClient.syncNtpTime();
        if (screenInfo != null && planItem != null) {
            syncInfo.deviceId = screenInfo.deviceId;
            syncInfo.shopId = screenInfo.shopId;
            syncInfo.planId = planItem.id;
            syncInfo.planPlayTime = videoDuration;
            // Pass length rounded up to the next whole second above the duration: 29 400 becomes
            // 30 000, and exactly 30 000 becomes 31 000.
            syncInfo.planPlayTime = (videoDuration - videoDuration % 1000) + 1000;
            syncInfo.screenId = screenInfo.id;
            // Truncates the local start to a whole second, e.g. 1 234 567 becomes 1 234 000.
            syncInfo.startTime -= syncInfo.startTime % 1000;
            ApiRequest.inst().getSyncPlayTme(Utils.obj2Json(syncInfo), new StringCallback() {
                @Override
                public void onError(Call call, Response response, Exception e, int i) {
                    binding.videoPlayer.resume();
                }

                @Override
                public void onResponse(String response, int i) {
                    LogUtils.e(response);
                    Resp resp = Utils.json2Object(response, Resp.class);
                    if (resp.code == ApiRequest.CODE_200) {
                        //请求时间
                        SyncPlayInfo syncPlayInfo = Utils.json2Object(resp.data.toJSONString(), SyncPlayInfo.class);
                        // offset is the time paused so far; delta is how far the server start lies
                        // after the local start, minus that pause.
                        long offset = System.currentTimeMillis() - perSyncTime;
                        long delta = syncPlayInfo.startTime - syncInfo.startTime - offset;
                        syncInfo.startTime = syncPlayInfo.startTime;
                        // If the server start is later, the pause is held for delta, then
                        // playback resumes from pos.
                        if (delta > 0) {
                            seekOffset = pos;
                            handler.postDelayed(() -> {
                                binding.videoPlayer.resume();
                            }, delta);
                        } else {
                            // The server start is earlier, so playback must jump ahead by the lag,
                            // wrapped by the pass length: pos 4 000, delta −33 000 and pass 30 000
                            // give 37 000 % 30 000 = 7 000.
                            seekOffset = pos - delta;
                            //延迟已经超过 播放时间 需要跳过多个时间片
                            seekOffset = syncInfo.planPlayTime > 0? (seekOffset%syncInfo.planPlayTime):seekOffset;
                            binding.videoPlayer.seekTo(seekOffset);
                            binding.videoPlayer.resume();
                        }
                    } else {
                        binding.videoPlayer.resume();
                    }
                }
            });
        }
    }

    /**
     * Player callbacks: an error moves on after 15 s, a finish marks the URL as cached and moves
     * on at once, and a start sets up sync and the loop timer.
     */
    private VideoPlayer.OnPlayMsgHandler playMsgHandler = new VideoPlayer.OnPlayMsgHandler() {
        @Override
        public void playError() {
            handler.postDelayed(() -> playNext(), 15 * 1000);
        }

        @Override
        public void playFinish() {
            LogUtils.d("playFinish");
            VideoCacheUtils.addOrUpdateVideoCache(planContent.resUrl,true);
            playNext();
            // Clearing after playNext also drops the SYNC_PLAY chain, any delayed resume and any
            // pending 15 s error retry for this item.
            handler.removeCallbacksAndMessages(null);
        }

        @Override
        public void playStart() {
            LogUtils.d("playStart");
            if(planContent  != null && planContent.syncPlay > 0){//sync play
                // A zero duration marks the first start in sync mode, which pauses and negotiates
                // the start time.
                if(videoDuration == 0){
                    videoDuration = binding.videoPlayer.getDuration();
                    //记录当前开始播放时间
                    syncInfo.startTime = NtpClient.getNtpTimeMillis();
                    syncPlayStart();
                }else{
                    // Later starts resume the per-second correction, first aligned to the next
                    // whole NTP second.
                    handler.sendEmptyMessageDelayed(SYNC_PLAY,1000 - NtpClient.getNtpTimeMillis() % 1000);//0-1s 的延时 后面同步播放 每一秒检测一次
                }
            }else{
                videoDuration = binding.videoPlayer.getDuration();
                //记录当前开始播放时间
                syncInfo.startTime = NtpClient.getNtpTimeMillis();
            }
            if(loopOne){//如果是单循环播放 重新开启倒计时
                if(loopTimer != null){
                    loopTimer.cancel();
                    loopTimer = null;
                }
                // RTMP and HLS URLs get no loop timer.
                if(planContent != null && planContent.resUrl != null && ( planContent.resUrl.startsWith("rtmp")
                        || planContent.resUrl.contains(".m3u8?") || planContent.resUrl.endsWith(".m3u8"))){
                    return;
                }
                loopTimer = new Timer();
                TimerTask timer = new TimerTask(){

                    @Override
                    public void run() {
                        // Runs on the Timer thread; it marks the URL as cached and posts LOOP_PLAY
                        // to the handler only when checkVideoPlay returns more than 200.
                        VideoCacheUtils.addOrUpdateVideoCache(planContent.resUrl,true);
                        long pos = VideoCacheUtils.checkVideoPlay(planContent.resUrl);
                        if(pos > 200){
                            handler.sendEmptyMessage(LOOP_PLAY);
                        }
                    }

                };

                // The first fire comes after the rest of the current pass (duration − seekOffset,
                // at least 0), then once per duration. The offset counts for this start only.
                loopTimer.schedule(timer, Math.max(videoDuration- seekOffset, 0), videoDuration) ;
                seekOffset = 0;
            }

        }

    };

    /**
     * Reads binding, so it may only be called after onCreateView; rotation is reapplied only when
     * it differs.
     */
    public void setScreenInfo(ScreenInfo screenInfo) {
        this.screenInfo = screenInfo;
        if(screenInfo.rotation != binding.videoPlayer.getVideoRotation())
            binding.videoPlayer.setVideoRotation(screenInfo.rotation);
    }


    public void onPlayProgress(int pos) {
    }

    public void onPlayPrepared() {
    }

    /**
     * Unless this is the only on-time plan, moves on once more than one duration has passed on the
     * NTP clock since syncInfo.startTime; a duration of 0 never moves on.
     */
    @Override
    public void onResumeComplete() {
        if(getActivity() instanceof PlayActivity){
            List<PlanItem> planItems = ((PlayActivity)getActivity()).getOnTimePlans();
            loopOne = planItems.size() ==1 && planItems.get(0).id == this.planItem.id;
            if(loopOne){
                return ;
            }
            long nowTime = NtpClient.getNtpTimeMillis();
            if(nowTime - syncInfo.startTime > videoDuration && videoDuration >0){
                //播放完毕
                playNext();
            }
        }

    }

    @Override
    protected boolean shouldTrackScreen() {
        return true;
    }


    @Override
    public boolean handleMessage(@NonNull Message message) {
        switch (message.what){
            case SYNC_PLAY:
                correctPosition();
                break;
            case LOOP_PLAY:
                // LOOP_PLAY switches items only when this plan is not the single looping one.
                if(!loopOne){
                    playNext();
                }
                break;
        }
        return false;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here, so the sync path, playMsgHandler and stopPlayback depend on
        // onActivityCreated having run.
        handler = new WeakHandler(this);

    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_video_play, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        stopPlayback();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh resume starts the drift threshold again at 2 000 ms.
        syncCount = 0;
        this.screenInfo = Profile.getScreenInfo();
        preparePlay();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopPlayback();

    }

    /**
     * Returns false when there is no content URL, otherwise the result of deleting that URL's
     * cache.
     */
    public boolean clearCache(){
        if(planContent != null && planContent.resUrl != null)
            return VideoCacheUtils.deleteCache(planContent.resUrl);
        return false;
    }

    public void playNext() {
        FragmentActivity activity = getActivity();
        if (activity instanceof PlayActivity) {
            // The player is reset before the activity is asked for the next item; the 200 ms sleep
            // blocks the calling thread.
            binding.videoPlayer.reset();

            SystemClock.sleep(200);
            ((PlayActivity) activity).playNext();
        }
    }

    public void setPlanItem(final PlanItem planItem) {
        this.planItem = planItem;
        // Content JSON is parsed once here; preparePlay, the player callbacks and clearCache all
        // read planContent.
        this.planContent = Utils.json2Object(planItem.content, PlanContent.class);
    }

    /**
     * Shared by onPause, onStop and onDetach, so it must tolerate repeats. reset runs only when
     * state isn't STATE_NORMAL, and the timer is nulled after cancel.
     */
    public void stopPlayback() {
        if (binding.videoPlayer.state != VideoPlayer.STATE_NORMAL) {
            binding.videoPlayer.reset();
        }
        if(loopTimer != null){
            loopTimer.cancel();
            loopTimer = null;
        }

        handler.removeCallbacksAndMessages(null);

    }
}

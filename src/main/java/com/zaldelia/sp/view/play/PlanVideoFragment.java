/*
 * Plays one plan's video over a background image, rebuilding everything on each resume. setupVideo
 * parses the plan content, picks one of two players by fpStyle, sizes thumbnails to the real
 * display width and starts playback with playMsgHandler attached. The handler moves the hosting
 * PlayActivity to its next plan on finish or error. While this plan is the only one on schedule,
 * the handler also runs a timer that refreshes the video cache. Pause, stop and detach reset the
 * player and cancel the timer, and onResumeComplete advances once looping ends and a full duration
 * has passed.
 */
package com.zaldelia.sp.view.play;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;

import com.zaldelia.sp.R;
import com.zaldelia.sp.base.BaseFragment;
import com.zaldelia.sp.binding.AbstractVideoPairBinding;
import com.zaldelia.sp.data.Profile;
import com.zaldelia.sp.utils.Utils;
import com.zaldelia.sp.utils.VideoCacheUtils;
import com.zaldelia.sp.view.play.player.VideoPlayer;
import com.bumptech.glide.Glide;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlanVideoFragment extends BaseFragment {
    private static final String ARG = "arg";

    private AbstractVideoPairBinding binding;
    private PlanItem planItem;
    private PlanContent planContent;
    private Timer timer;
    private long startTime;
    private long duration;
    private VideoPlayer videoPlayer;
    /**
     * Ordered from widest to narrowest; setupVideo uses index 0 for displays at least 3840 px
     * wide, index 1 from 1920 px, otherwise index 2.
     */
    private String[] thumbSuffixes = {
            "/thumb16_9_w3840",
            "/thumb16_9_w1920",
            "/thumb16_9_w1280",
    };

    public PlanVideoFragment() {
        // Required empty public constructor
    }

    /**
     * Does nothing until setPlanItem has supplied a plan. Runs on every onResume, so the content
     * is parsed again and playback restarts each time.
     */
    private void setupVideo() {
        if (planItem != null) {
            planContent = Utils.json2Object(planItem.content, PlanContent.class);

            // A one-item playlist: the player only ever receives this plan's fpVideoUrl.
            String[] playList = {planContent.fpVideoUrl};

            if (planContent.fpStyle == 0) {
                videoPlayer = binding.videoPlayer1;
                binding.videoPlayer1.setVisibility(View.VISIBLE);
                binding.videoPlayer2.setVisibility(View.GONE);
            } else {
                videoPlayer = binding.videoPlayer2;
                binding.videoPlayer1.setVisibility(View.GONE);
                binding.videoPlayer2.setVisibility(View.VISIBLE);
            }

            DisplayMetrics dm = new DisplayMetrics();
            // Real metrics give the full panel size rather than the area left after system
            // decorations.
            requireActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);

            String thumbSuffix = thumbSuffixes[0];
            // Example: a 1920 px wide display fails this test and passes the next, so it gets the
            // w1920 suffix; a 1280 px display gets w1280.
            if (dm.widthPixels < 1920) {
                thumbSuffix = thumbSuffixes[2];
            } else if (dm.widthPixels < 3840) {
                thumbSuffix = thumbSuffixes[1];
            }
            Glide.with(requireContext()).load(planContent.fpImageUrl + thumbSuffix).into(binding.imageView);

            // The video thumbnail gets the same size suffix as the background image; a null or
            // empty value leaves the player without one.
            if (planContent.fpVideoThumbImg != null && planContent.fpVideoThumbImg.length() > 0) {
                videoPlayer.setThumbImage(planContent.fpVideoThumbImg + thumbSuffix);
            }

            videoPlayer.setPlayList(Arrays.asList(playList));
            videoPlayer.setPlayMsgHandler(playMsgHandler);

            if (getActivity() instanceof PlayActivity) {
                List<PlanItem> currentPlans = ((PlayActivity) getActivity()).getOnTimePlans();
                // Must be decided before setLoopOne. Outside PlayActivity, loopOne keeps its
                // earlier value.
                loopOne = (currentPlans.size() == 1 && currentPlans.get(0).id == this.planItem.id);
            }

            videoPlayer.setLoopOne(loopOne);
            videoPlayer.startPlay();

            // Start of this play, compared against duration in onResumeComplete.
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Player callbacks; the video URL comes from planContent, so this relies on setupVideo having
     * run first.
     */
    private VideoPlayer.OnPlayMsgHandler playMsgHandler = new VideoPlayer.OnPlayMsgHandler() {
        @Override
        public void playStart() {
            // 单个计划循环播放时启动定时器，定期更新视频缓存并检查播放状态，
            // 间隔为视频时长加2秒，至少20秒
            if (videoPlayer != null) {
                // Captured when playback starts, so onResumeComplete and the timer period both use
                // the real video length.
                duration = videoPlayer.getDuration();
                if (loopOne) {
                    // Cancelling any earlier timer leaves at most one loop timer if playStart
                    // fires again.
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            VideoCacheUtils.addOrUpdateVideoCache(planContent.fpVideoUrl, true);
                            int videoState = VideoCacheUtils.checkVideoPlay(planContent.fpVideoUrl);
                            // loopOne is read each time the task runs, so after onResumeComplete
                            // clears it, a check state above PLAY_TO_CACHE makes the fragment
                            // advance.
                            if (videoState > VideoCacheUtils.PLAY_TO_CACHE && !loopOne) {
                                playNext();
                            }
                        }
                    };
                    // Example: a 45000 ms video gives a 47000 ms period and a 10000 ms video gives
                    // 20000 ms; the first run is immediate.
                    long delay = Math.max(duration + 2000, 20000);
                    timer.schedule(task, 0, delay);
                }
            }
        }

        @Override
        public void playError() {
            // Any playback error skips straight to the next plan.
            playNext();
        }

        @Override
        public void playFinish() {
            // 视频播放完毕后更新视频缓存，并播放下一个
            VideoCacheUtils.addOrUpdateVideoCache(planContent.fpVideoUrl, true);
            playNext();
        }
    };

    /**
     * Stores the page name in the arguments under ARG; the plan itself is supplied through
     * setPlanItem.
     */
    public static PlanVideoFragment newInstance(String pageName) {
        PlanVideoFragment fragment = new PlanVideoFragment();
        Bundle args = new Bundle();
        args.putString(ARG, pageName);
        fragment.setArguments(args);
        return fragment;
    }

    public void onPageIndexChanged(int index) {

    }

    public void onPageHidden() {

    }

    @Override
    public void onResumeComplete() {
        // Only a PlayActivity host supplies the schedule; with any other host nothing happens.
        if (getActivity() instanceof PlayActivity) {
            List<PlanItem> currentPlans = ((PlayActivity) getActivity()).getOnTimePlans();
            // Remembers whether this plan was looping before the schedule is read again.
            boolean shouldRestore = loopOne;
            loopOne = (currentPlans.size() == 1 && currentPlans.get(0).id == this.planItem.id);
            // Advances only when looping has just ended and the current play has outlasted the
            // video. Example: duration 30000 ms, started 45000 ms ago, so playNext runs; with a
            // duration of 0 it never does.
            if (shouldRestore && !loopOne) {
                long passTime = System.currentTimeMillis() - startTime;
                if (passTime > duration && duration > 0) {
                    playNext();
                }
            }
        }
    }

    @Override
    protected boolean shouldTrackScreen() {
        return true;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    @NonNull
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_fen_ping, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        pausePlayback();
    }

    @Override
    public void onPause() {
        super.onPause();
        pausePlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        Profile.getScreenInfo();
        // Each resume rebuilds playback; the matching teardown is pausePlayback, called from
        // onPause.
        setupVideo();
    }

    @Override
    public void onStop() {
        super.onStop();
        pausePlayback();
    }

    /**
     * 终止视频播放
     */
    public void pausePlayback() {
        // Only a player that has left its normal state is reset.
        if (videoPlayer != null && videoPlayer.state != VideoPlayer.STATE_NORMAL) {
            videoPlayer.reset();
        }
        // 关闭定时器
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Resets this player before asking PlayActivity to switch; with any other host it does
     * nothing, so the player keeps running.
     */
    public void playNext() {
        FragmentActivity activity = getActivity();
        if (activity instanceof PlayActivity) {
            if (videoPlayer != null)
                videoPlayer.reset();
            // Blocks the calling thread, which may be the loop timer's thread, for 200 ms before
            // the switch.
            SystemClock.sleep(200);
            ((PlayActivity) activity).playNext();
        }
    }

    /**
     * Must be called before the fragment resumes, because setupVideo and onResumeComplete read
     * this plan.
     */
    public void setPlanItem(PlanItem planItem) {
        this.planItem = planItem;
    }
}

/*
 * Shows one split-screen plan: a still image plus a single video, both taken from the plan item's
 * JSON content. Each onResume parses the plan, picks one of two player views by fpStyle, sizes the
 * image URL to the display width and starts playback, and onPause stops it. When playback ends or
 * fails, the fragment resets its player and asks the hosting PlayActivity for the next plan. If
 * this plan is the only one on time the video loops, and checkPlanList ends that loop once other
 * plans appear and a full play has elapsed.
 */
package com.zaldelia.sp.view.play;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;

import com.zaldelia.sp.R;
import com.zaldelia.sp.base.BaseFragment;
import com.zaldelia.sp.common.ScreenInfo;
import com.zaldelia.sp.data.Profile;
import com.zaldelia.sp.binding.AbstractVideoPairBinding;
import com.zaldelia.sp.utils.Utils;
import com.zaldelia.sp.view.play.player.VideoPlayer;
import com.bumptech.glide.Glide;

import java.util.Arrays;
import java.util.List;

public class FenPingFragment extends BaseFragment {
    private AbstractVideoPairBinding binding;
    private PlanItem planItem;
    private ScreenInfo screenInfo;
    private VideoPlayer videoPlayer;
    /**
     * Wall-clock time of the last startPlay, compared against videoDurationMS in checkPlanList.
     */
    private long startTimeMS = 0;
    /**
     * Zero until playStart reports a duration; checkPlanList treats zero as unknown.
     */
    private long videoDurationMS = 0;
    private boolean loopCurrent = false;

    /**
     * Image size suffixes, largest first, chosen by display width in initView.
     */
    private String[] thumbsR0 = new String[]{"/thumb16_9_w3840", "/thumb16_9_w1920", "/thumb16_9_w1280"};
    public void updateScreenInfo(ScreenInfo screenInfo){
        this.screenInfo = screenInfo;
    }

    /**
     * Only a prepared player is reset; in any other state the call does nothing.
     */
    public void stopPlay(){
        if(videoPlayer != null && videoPlayer.state == VideoPlayer.STATE_PREPARED){
            videoPlayer.reset();
        }
    }

    /**
     * The rotation is stored in the arguments under the key "arg".
     */
    public static FenPingFragment newInstance(String rotation) {
        Bundle args = new Bundle();
        args.putString("arg", rotation);
        FenPingFragment fragment = new FenPingFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Must be set before onResume; without a plan, initView builds nothing and no video plays.
     */
    public void setPlan(PlanItem planItem){
        this.planItem = planItem;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_fen_ping, container, false);
        return binding.getRoot();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Screen info is reloaded and the whole view rebuilt on every resume, so playback is
        // started anew each time the fragment returns.
        screenInfo = Profile.getScreenInfo();
        initView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the startPlay that onResume triggers through initView.
        stopPlay();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean shouldTrackScreen() {
        return true;
    }

    @Override
    public void onStatusChanged(int netMobile) {

    }

    @Override
    public void onDisplayReady() {

    }

    /**
     * Acts only when hosted by PlayActivity: the player is reset first, then the calling thread
     * blocks for 200 ms before the activity switches plans.
     */
    public void playNext(){
        FragmentActivity a = getActivity();
        if(a instanceof PlayActivity){
            if(videoPlayer != null){
                videoPlayer.reset();
            }

            SystemClock.sleep(200);
            ((PlayActivity)a).playNext();
        }

    }

    private void initView(){
        if(planItem != null){
            // Parsed afresh on each resume from the plan's JSON content.
            PlanContent planContent = Utils.json2Object(planItem.content, PlanContent.class);
            String[] videos = new String[]{planContent.fpVideoUrl};
            // fpStyle 0 uses the first player view and any other value uses the second; only the
            // chosen one is visible.
            if(planContent.fpStyle == 0){
                videoPlayer = binding.videoPlayer1;
                binding.videoPlayer1.setVisibility(View.VISIBLE);
                binding.videoPlayer2.setVisibility(View.GONE);
            }else{
                videoPlayer = binding.videoPlayer2;
                binding.videoPlayer1.setVisibility(View.GONE);
                binding.videoPlayer2.setVisibility(View.VISIBLE);
            }

            DisplayMetrics dm = new DisplayMetrics();
            // Real metrics give the full display size, including the area that system bars would
            // take.
            requireActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);

            // Width picks the suffix: for example, 1366 px gives /thumb16_9_w1280, 2560 px gives
            // /thumb16_9_w1920, and 3840 px or more keeps /thumb16_9_w3840.
            String surfix = thumbsR0[0];
            if(dm.widthPixels < 1920){
                surfix = thumbsR0[2];
            }else if(dm.widthPixels < 3840){
                surfix = thumbsR0[1];
            }

            Glide.with(requireContext()).load(planContent.fpImageUrl + surfix).into(binding.imageView);

            // The video thumbnail is optional; a missing or empty URL means this code sets no
            // thumbnail.
            if(planContent.fpVideoThumbImg != null && planContent.fpVideoThumbImg.length() > 0) {
                videoPlayer.setThumbImage(planContent.fpVideoThumbImg + surfix);
            }

            videoPlayer.setPlayList(Arrays.asList(videos));
            videoPlayer.setPlayMsgHandler(onPlayMsgHandler);
            if(getActivity() instanceof PlayActivity){
                List<PlanItem> validPlans = ((PlayActivity) getActivity()).getOnTimePlans();
                // Loops only when exactly one plan is on time and it is this one; for example, two
                // on-time plans give false.
                loopCurrent = validPlans.size() == 1 && validPlans.get(0).id == planItem.id;
            }
            videoPlayer.setLoopOne(loopCurrent);
            videoPlayer.startPlay();

            // Taken after startPlay, so checkPlanList measures elapsed time from the start
            // request.
            startTimeMS = System.currentTimeMillis();
        }
    }

    /**
     * Called when the on-time plan list may have changed; it only acts when looping switches from
     * on to off.
     */
    public void checkPlanList(){
        if(getActivity() instanceof PlayActivity){
            List<PlanItem> validPlans = ((PlayActivity) getActivity()).getOnTimePlans();
            boolean wasLooping = loopCurrent;
            loopCurrent = validPlans.size() == 1 && validPlans.get(0).id == planItem.id;
            if(wasLooping && !loopCurrent){
                long delta = System.currentTimeMillis() - startTimeMS;
                // Example: with a 30000 ms video started 45000 ms ago, delta exceeds the duration
                // and the next plan starts at once; before playStart has reported a duration,
                // nothing happens here.
                if(delta > videoDurationMS && videoDurationMS > 0){
                    playNext();
                }
            }
        }
    }

    /**
     * Errors and finishes both advance to the next plan, so a failing video does not hold up the
     * schedule; playStart only records the duration for checkPlanList.
     */
    private VideoPlayer.OnPlayMsgHandler onPlayMsgHandler = new VideoPlayer.OnPlayMsgHandler() {
        @Override
        public void playError() {
            playNext();
        }

        @Override
        public void playFinish() {
            playNext();
        }

        @Override
        public void playStart() {
            if(videoPlayer != null){
                videoDurationMS = videoPlayer.getDuration();
            }
        }
    };
}

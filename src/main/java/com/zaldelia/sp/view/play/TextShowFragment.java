/*
 * Shows a plan's text in a scrolling text view, with a red or black background chosen by text
 * style, turned to the screen rotation, and with optional background music. onResume reads the
 * current screen info and applies the content. The scroll view gets this fragment's handler and
 * posts MSG_PASS_END when the text has passed. handleMessage and onResumeComplete then either move
 * to the next plan through PlayActivity or keep looping while this is the only on-time plan.
 * onPause stops scrolling and releases the player.
 */
package com.zaldelia.sp.view.play;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import com.zaldelia.sp.MainApplication;
import com.zaldelia.sp.R;
import com.zaldelia.sp.base.BaseFragment;
import com.zaldelia.sp.binding.AbstractScrollTextBinding;
import com.zaldelia.sp.common.ScreenInfo;
import com.zaldelia.sp.common.WeakHandler;
import com.zaldelia.sp.data.Profile;
import com.zaldelia.sp.utils.Utils;
import com.zaldelia.sp.view.play.text.ScrollTextView;

import java.io.IOException;
import java.util.List;

public class TextShowFragment extends BaseFragment implements Handler.Callback {
    private AbstractScrollTextBinding binding;
    private PlanItem planItem;
    private WeakHandler handler;
    private ScreenInfo screenInfo;

    private MediaPlayer mediaPlayer;

    private void initMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        // Looping is set here, when the player is first created in playBgMusic, rather than for
        // each track.
        mediaPlayer.setLooping(true);
    }

    /**
     * The content JSON is parsed again on every call. textStyle 1 gives a red background and every
     * other value gives black. screenInfo must be set first, because its rotation is read here.
     */
    private void applyContent() {
        if(planItem == null  || planItem.content == null) {
            return;
        }
        PlanContent planContent = Utils.json2Object(planItem.content, PlanContent.class);
        if(planContent.textStyle == 1) {
            binding.rootLayout.setBackgroundColor(0xffff0000);
        }else{
            binding.rootLayout.setBackgroundColor(0xff000000);
        }
        binding.scrollText.setRotation(screenInfo.rotation);
        binding.scrollText.setText(planContent.text);
        binding.scrollText.setTextStyle(planContent.textStyle);
        // The scroll view posts MSG_PASS_END to this handler, which handleMessage acts on.
        binding.scrollText.setHandler(handler);
        if(planContent.bgMusicUrl != null && planContent.bgMusicUrl.length() > 0) {
            playBgMusic(MainApplication.getProxyCacheServer().getProxyUrl(planContent.bgMusicUrl));
        }
    }


    public static TextShowFragment newInstance(String arg) {
        Bundle args = new Bundle();
        args.putString("arg", arg);
        TextShowFragment fragment = new TextShowFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * An existing player is reset to idle before a new data source is set. Playback starts from
     * onPrepared after asynchronous preparation. On an IOException there is no music.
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
            mediaPlayer.prepareAsync(); // 准备播放
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void onPlayPosition(int sec) {

    }

    public void onPlayFinished() {

    }

    @Override
    public void onResumeComplete() {
        // When this plan was looping and is no longer the only on-time plan, playback finishes at
        // once instead of waiting for the text to pass its end.
        if(getActivity() instanceof PlayActivity) {
            List<PlanItem> plans = ((PlayActivity) getActivity()).getOnTimePlans();
            boolean wasLooping = this.loopOne;
            this.loopOne = plans.size() == 1 && plans.get(0).id == this.planItem.id;
            // no longer the only plan on schedule: move on
            if(wasLooping && !this.loopOne) {
                finishPlayback();
            }
        }
    }

    @Override
    protected boolean shouldTrackScreen() {
        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if(msg.what == ScrollTextView.MSG_PASS_END) {
            boolean wasLooping = loopOne;
            onResumeComplete();
            // While this is the only on-time plan, the plan does not end. When it has just
            // stopped being the only one, onResumeComplete has already moved on.
            if(!loopOne && !wasLooping) {
                finishPlayback();
            }
        }
        return false;
    }

    /**
     * Asks PlayActivity for the next plan, then stops this fragment's scrolling.
     */
    public void finishPlayback() {
        if(getActivity() instanceof PlayActivity) {
            ((PlayActivity)getActivity()).playNext();
        }
        binding.scrollText.stopScroll();
    }

    public void setPlan(PlanItem plan) {
        planItem = plan;
    }

    public void stopScroll() {
        binding.scrollText.stopScroll();
    }

    public void updateScreen(ScreenInfo screen) {
        // The rotation is applied to the view only when a previous screen is known and its
        // rotation differs. The first call only stores the screen.
        if(screenInfo != null && screenInfo.rotation != screen.rotation) {
            binding.scrollText.setRotation(screen.rotation);
        }
        screenInfo = screen;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_text_show, container, false);
        handler = new WeakHandler(this);
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scrolling stops and the player is released and set to null, so a resume starts fresh.
        stopScroll();
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen info is read again on each resume, and applyContent reapplies the text and
        // restarts the music.
        screenInfo = Profile.getScreenInfo();
        applyContent();
    }
}

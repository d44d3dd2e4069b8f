/*
 * Hosts one video inside a FrameLayout: it picks the data source and the player class, builds a
 * VPlayer by reflection, and adds the surface view whose callbacks make that player prepare. The
 * player's callbacks come back through onPrepared, onInfo, onAutoCompletion and onError. These
 * move the state field through the STATE_ constants and switch the thumbnail, play icon and
 * progress overlays. A static lastPlayer, set by each startVideo() call, lets app-wide pause and
 * resume reach the view that started most recently. A playlist can move on to the next item when
 * playback completes.
 */
package com.zaldelia.sp.view.play.player;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zaldelia.sp.MainApplication;
import com.zaldelia.sp.R;
import com.zaldelia.sp.common.WeakHandler;
import com.zaldelia.sp.utils.DeviceUtils;
import com.zaldelia.sp.utils.LogUtils;
import com.zaldelia.sp.utils.ToastUtils;
import com.bumptech.glide.Glide;
import com.danikula.videocache.HttpProxyCacheServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VideoPlayer extends FrameLayout {

    private static final String TAG = "VideoPlayer";

    /**
     * IDLE is the value at construction. setup() and reset() move to NORMAL, startVideo() to
     * PREPARING, onPrepared to PREPARED, and a rendering-start info event or an audio URL to
     * PLAYING.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARING_CHANGE_URL = 2;
    public static final int STATE_PREPARING_PLAYING = 3;
    public static final int STATE_PREPARED = 4;
    public static final int STATE_PLAYING = 5;
    public static final int STATE_PAUSE = 6;
    public static final int STATE_AUTO_COMPLETE = 7;
    public static final int STATE_ERROR = 8;
    public static final int STATE_IDLE = -1;

    public int state = STATE_IDLE;
    public VPlayer player;
    /**
     * Whatever class is set must have a public constructor that takes a VideoPlayer, because
     * startVideo() looks that constructor up by reflection.
     */
    public Class playerClass = IJKPlayer.class;
    public DataSource dataSource;
    private Context context;
    public ViewGroup textureViewContainer;
    public ImageView thumbImageView;
    public SurfaceView surfaceView;
    public VideoTextureView textureView;
    public ProgressBar progressBar;
    public ImageView playImageView;
    private int rotation;
    /**
     * curPlayPos indexes into this copy of the caller's list. onStateAutoComplete moves it forward
     * and startPlay sets it back to 0.
     */
    private List<String> playList = new ArrayList<>();
    private int curPlayPos = 0;
    private OnPlayMsgHandler onPlayMsgHandler;
    private boolean loopOne = false;
    private WeakHandler handler;
    /**
     * Static, so only the view that last called startVideo() is tracked for goOnPlayOnPause,
     * goOnPlayOnResume and resetAll.
     */
    private static VideoPlayer lastPlayer;
    /**
     * When set, onPrepared stops at PREPARED without starting playback, and it clears the flag
     * again.
     */
    private boolean preloading = false;
    /**
     * Keeps the state lastPlayer was in when the app paused it, so resume can bring back a pause
     * the user chose. goOnPlayOnResume sets it to NORMAL afterwards.
     */
    public static int playPauseTmpState = STATE_IDLE;

    public VideoPlayer(@NonNull Context context) {
        super(context);
        init(context);
    }

    public VideoPlayer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * A finished, normal or errored view is reset. Any other state is saved, for example PLAYING,
     * and the view is then paused.
     */
    public static void goOnPlayOnPause() {
        if (lastPlayer != null) {
            if (lastPlayer.state == STATE_AUTO_COMPLETE || lastPlayer.state == STATE_NORMAL || lastPlayer.state == STATE_ERROR) {
                VideoPlayer.resetAll();
            } else {
                playPauseTmpState = lastPlayer.state;
                lastPlayer.onStatePause();
                lastPlayer.player.pause();
            }
        }
    }

    /**
     * Acts only when the view is paused. If the saved state was PAUSE it stays paused; any other
     * saved state, such as PREPARING, leads to start() and PLAYING.
     */
    public static void goOnPlayOnResume() {
        if (lastPlayer!= null && lastPlayer.state == STATE_PAUSE) {
            if (playPauseTmpState == STATE_PAUSE){
                lastPlayer.onStatePause();
                lastPlayer.player.pause();
            }else {
                lastPlayer.onStatePlaying();
                lastPlayer.player.start();
            }
            playPauseTmpState = STATE_NORMAL;
        }
    }

    public static void resetAll() {
        if (VideoPlayer.lastPlayer != null) {
            lastPlayer.reset();
        }
    }

    /**
     * Resets first so that the current player is released before the class changes. The new class
     * takes effect at the next startVideo().
     */
    public void setPlayerClass(Class playerClass){
        reset();
        this.playerClass = playerClass;
    }

    /**
     * The player must already exist, because it is registered as the holder callback here.
     * startVideo() creates it just before this call. The application context keeps the new view
     * from holding the caller's context.
     */
    public void addSurfaceView() {
        Log.d(TAG, "addSurfaceView [" + this.hashCode() + "] ");
        if (surfaceView != null) {
            textureViewContainer.removeView(surfaceView);
        }
        surfaceView = new SurfaceView(getContext().getApplicationContext());
        surfaceView.getHolder().addCallback(player);
        LayoutParams layoutParams =
                new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT,
                        Gravity.CENTER);
        textureViewContainer.addView(surfaceView, layoutParams);
    }

    /**
     * Both the player and the stored rotation are applied to the new texture view. A rotation of 0
     * or less is not set.
     */
    public void addTextureView() {
        Log.d(TAG, "addTextureView [" + this.hashCode() + "] ");
        if (textureView != null) {
            textureViewContainer.removeView(textureView);
        }
        textureView = new VideoTextureView(getContext().getApplicationContext());
        textureView.setSurfaceTextureListener(player);
        if (rotation > 0){
            textureView.setRotation(rotation);
        }
        LayoutParams layoutParams =
                new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT,
                        Gravity.CENTER);
        textureViewContainer.addView(textureView, layoutParams);
    }

    public long getCurrentPosition(){
        if (state != STATE_NORMAL){
            return player.getCurrentPosition();
        }
        return 0;
    }

    /**
     * An IllegalStateException from the player gives a duration of 0.
     */
    public long getDuration(){
        try {
            return player.getDuration();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Detaches the surface and releases the player, then prepares it again, so playback restarts
     * from whatever URL the data source now holds.
     */
    public void changeUrl(int definitionIndex, long seekToInAdvance) {
        player.setSurface(null);
        player.release();
        player.prepare();
    }

    /**
     * The delayed task is scheduled only once, at construction, with a delay of 20*1000. If the
     * progress bar is still visible when it runs, the bar is hidden and playFinish is reported.
     */
    public void init(Context context) {
        this.context = context;
        handler = new WeakHandler();
        state = STATE_IDLE;
        inflate(context, R.layout.video_player, this);
        textureViewContainer = findViewById(R.id.fl_texture_view_container);
        thumbImageView = findViewById(R.id.iv_thumb);
        playImageView = findViewById(R.id.iv_play);
        progressBar = findViewById(R.id.pb_loading);
        handler.postDelayed(() -> {
            if (progressBar.getVisibility() == VISIBLE) {
                progressBar.setVisibility(INVISIBLE);
                if (onPlayMsgHandler != null){
                    onPlayMsgHandler.playFinish();
                }
            }
        },20*1000);
    }

    /**
     * Remote addresses that name an .m3u8 playlist go to ExoPlayer unchanged. Other remote
     * addresses are routed through the proxy cache with the chosen class, and the spinner shows if
     * that address is not cached yet. Any address not starting with http goes to ExoPlayer.
     */
    public void setup(String url, String scene, Class playerClass) {
        if (url.startsWith("http")) {
            if (url.endsWith(".m3u8") || url.contains(".m3u8?")) {
                setup(new DataSource(url, scene), ExoPlayer.class);
                return;
            }
            HttpProxyCacheServer proxy = MainApplication.getProxyCacheServer();
            String proxyUrl = proxy.getProxyUrl(url);
            if (!proxy.isCached(url)){
                progressBar.setVisibility(VISIBLE);
            }
            LogUtils.i("proxyUrl:" + proxyUrl);
            setup(new DataSource(proxyUrl, scene), playerClass);
        }else {
            setup(new DataSource(url, scene), ExoPlayer.class);
        }
    }

    /**
     * Only stores the source and class and moves to NORMAL. Nothing plays until startVideo().
     */
    public void setup(DataSource dataSource, Class playerClass) {
        this.dataSource = dataSource;
        this.playerClass = playerClass;
        onStateNormal();
    }

    public void setup(String url, String scene) {
        setup(url, scene,playerClass);
    }

    /**
     * Looping is applied before start(). A preload stays prepared until startVideoAfterPreloading.
     * URLs containing "mp3" or "wav" (any case) enter playing here, because onInfo moves to
     * playing only on a video-rendering-start event.
     */
    public void onPrepared() {
        Log.i(TAG, "onPrepared " + " [" + this.hashCode() + "] ");
        if (player == null) {
            return;
        }
        state = STATE_PREPARED;
        player.setLooping(loopOne);
        if (preloading) {
            preloading = false;
            return;
        }
        player.start();
        if (dataSource.getCurrentUrl().toLowerCase().contains("mp3") || dataSource.getCurrentUrl().toLowerCase().contains("wav")){
            onStatePlaying();
        }
    }

    public void onAutoCompletion() {
        onStateAutoComplete();
    }

    public void onSeekComplete() {

    }

    public void onError(int what, int extra) {
        ToastUtils.showLong("视频播放出错：" + what + "-" + extra);
        if (onPlayMsgHandler != null){
            onPlayMsgHandler.playError();
        }
    }

    /**
     * Only the video-rendering-start event changes the state, and only from PREPARED or
     * PREPARING_CHANGE_URL. A rendering start that arrives while still PREPARING is ignored.
     */
    public void onInfo(int what, int extra) {
        Log.d(TAG, "onInfo what - " + what + " extra - " + extra);
        if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            if (state == STATE_PREPARED || state == STATE_PREPARING_CHANGE_URL) {
                onStatePlaying();
            }
        }
    }

    public void setBufferProgress(int percent) {

    }

    /**
     * Only the texture view is resized. On the SurfaceView path the size event has no effect.
     */
    public void onVideoSizeChanged(int width, int height) {
        if (textureView != null) {
            textureView.setVideoSize(width, height);
        }
    }

    public void onStateNormal() {
        state = STATE_NORMAL;
    }

    public void onStatePreparing() {
        state = STATE_PREPARING;
    }

    /**
     * When lastPlayer is this view, resetAll() sets NORMAL and startVideo() then sets PREPARING,
     * so CHANGE_URL lasts only until those calls.
     */
    public void onStatePreparingChangeUrl() {
        Log.i(TAG, "onStatePreparingChangeUrl " + " [" + this.hashCode() + "] ");
        state = STATE_PREPARING_CHANGE_URL;
        resetAll();
        startVideo();
    }

    public void onStatePreparingPlaying() {
        Log.i(TAG, "onStatePreparingPlaying " + " [" + this.hashCode() + "] ");
        state = STATE_PREPARING_PLAYING;
    }

    /**
     * The listener hears about the start at once. The overlays are hidden in a task delayed by
     * 200.
     */
    public void onStatePlaying() {
        Log.i(TAG, "onStatePlaying " + " [" + this.hashCode() + "] ");
        state = STATE_PLAYING;
        if (onPlayMsgHandler != null){
            onPlayMsgHandler.playStart();
        }
        handler.postDelayed(()->{
            playImageView.setVisibility(GONE);
            thumbImageView.setVisibility(GONE);
            progressBar.setVisibility(INVISIBLE);
        },200);
    }

    public void onStatePause() {
        Log.i(TAG, "onStatePause " + " [" + this.hashCode() + "] ");
        state = STATE_PAUSE;
        playImageView.setVisibility(VISIBLE);
    }

    /**
     * The reset runs before AUTO_COMPLETE is set, so the view ends in that state. It moves on only
     * when loopOne is false and the item is not the last. For example, with 3 items, position 1
     * moves to 2 and starts, while position 2 stops, so the modulo never wraps.
     */
    public void onStateAutoComplete() {
        Log.i(TAG, "onStateAutoComplete " + " [" + this.hashCode() + "] ");
        if (onPlayMsgHandler != null){
            onPlayMsgHandler.playFinish();
        }
        reset();
        state = STATE_AUTO_COMPLETE;
        if (!loopOne && playList.size() != 0 && curPlayPos < playList.size() - 1) {
            curPlayPos = (++curPlayPos % playList.size());
            setup(playList.get(curPlayPos), "no");
            startVideo();
        }
    }

    public void onStateError() {
        Log.i(TAG, "onStateError  [" + this.hashCode() + "] ");
        state = STATE_ERROR;
    }

    public int getVideoRotation(){
        return rotation;
    }

    /**
     * The rotation is kept for the next addTextureView(). Without a texture view, a positive
     * rotation on the device that uses the SurfaceView shows a toast instead.
     */
    public void setVideoRotation(int rotation) {
        this.rotation = rotation;
        if (textureView != null){
            this.textureView.setRotation(rotation);
        }else {
            if (rotation > 0 && DeviceUtils.isRedmi22()){
                ToastUtils.showLong(R.string.info_not_support_rotation);
            }
        }
    }

    /**
     * Both pause and resume act only from PLAYING or PAUSE respectively, so calls made in other
     * states are ignored.
     */
    public void pause(){
        if (state == STATE_PLAYING){
            player.pause();
            onStatePause();
        }
    }

    public void resume(){
        if (state == STATE_PAUSE){
            player.start();
            onStatePlaying();
        }
    }

    public void seekTo(long time){
        if (state != STATE_NORMAL){
            player.seekTo(time);
        }
    }

    /**
     * Removing the views drops the surface. Clearing the static saved texture makes the next
     * texture callback prepare a new player. The player field stays set, and startVideo() releases
     * it again before replacing it.
     */
    public void reset() {
        onStateNormal();
        textureViewContainer.removeAllViews();
        VPlayer.savedSurface = null;
        if (player != null){
            player.release();
        }
        progressBar.setVisibility(INVISIBLE);
    }

    /**
     * A null list is ignored, and any other list replaces the current contents.
     */
    public void setPlayList(List<String> list){
        if (list != null){
            playList.clear();
            playList.addAll(list);
        }
    }

    public void startPlay(){
        if (playList.size() > 0){
            curPlayPos = 0;
            setup(playList.get(curPlayPos), "no");
            startVideo();
        }
    }

    public void setLoopOne(boolean loopOne){
        this.loopOne = loopOne;
    }

    public void setPlayMsgHandler(OnPlayMsgHandler onPlayMsgHandler) {
        this.onPlayMsgHandler = onPlayMsgHandler;
    }

    /**
     * Records this instance first, then releases the previous player. playerClass needs a public
     * constructor taking a VideoPlayer. If construction throws, player keeps its previous value.
     */
    public void startVideo() {
        lastPlayer = this;
        if (player != null) {
            player.release();
        }
        try {
            Constructor<? extends VPlayer> constructor = playerClass.getConstructor(VideoPlayer.class);
            player = constructor.newInstance(this);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // The same device check as in IJKPlayer.prepare picks the view type, and the new view's
        // callback is what makes the player prepare.
        if (DeviceUtils.isRedmi22()) {
            addSurfaceView();
        }else {
            addTextureView();
        }

        onStatePreparing();
    }

    public void startPreloading(){
        Log.i(TAG, "startPreloading  [" + this.hashCode() + "] ");
        preloading = true;
        startVideo();
    }

    public void setThumbImage(String thumbImage){
        Glide.with(context).load(thumbImage).into(thumbImageView);
    }

    /**
     * A view that is already prepared only needs start(), and onInfo then moves it to PLAYING.
     * Otherwise the flag is cleared and a full startVideo() runs, so onPrepared starts playback.
     */
    public void startVideoAfterPreloading() {
        if (state == STATE_PREPARED){
            player.start();
        }else {
            preloading = false;
            startVideo();
        }
    }

    /**
     * playStart comes from onStatePlaying, playFinish from completion or the init timeout, and
     * playError from onError.
     */
    public interface OnPlayMsgHandler{
        void playStart();
        void playFinish();
        void playError();
    }
}

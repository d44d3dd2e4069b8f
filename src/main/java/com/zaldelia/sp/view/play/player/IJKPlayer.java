/*
 * Plays video through an IjkMediaPlayer on behalf of a VideoPlayer view and passes the player's
 * events back to it. Either a surface callback or a direct call to prepare() starts a media
 * thread, and on that thread the player is created, configured, given its data source and surface,
 * and then stored in ijkMediaPlayer. Each player callback is posted through handler to the
 * matching VideoPlayer method. release() puts teardown on the same media thread, so it runs after
 * any prepare task already queued there.
 */
package com.zaldelia.sp.view.play.player;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;

import com.zaldelia.sp.common.WeakHandler;
import com.zaldelia.sp.utils.DeviceUtils;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.IjkTimedText;

public class IJKPlayer extends VPlayer
        implements IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnVideoSizeChangedListener,
        IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnInfoListener,
        IMediaPlayer.OnBufferingUpdateListener,
        IMediaPlayer.OnSeekCompleteListener,
        IMediaPlayer.OnTimedTextListener{
    /**
     * Set only by the media-thread task in prepare() once setup has succeeded, and cleared by
     * release(), so it is null until that task has run.
     */
    IjkMediaPlayer ijkMediaPlayer;

    public IJKPlayer(VideoPlayer videoPlayer) {
        super(videoPlayer);
    }

    @Override
    public long getCurrentPosition() {
        return ijkMediaPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        if (ijkMediaPlayer == null){
            return 0;
        }
        return ijkMediaPlayer.getDuration();
    }

    @Override
    public boolean isLooping() {
        if (ijkMediaPlayer == null){
            return false;
        }
        return ijkMediaPlayer.isLooping();
    }

    @Override
    public boolean isPlaying() {
        return ijkMediaPlayer.isPlaying();
    }

    /**
     * The first texture saves itself and calls prepare(). A later one, which comes when a new
     * texture view is attached, gets the saved texture put back, so a player that is already
     * prepared keeps drawing into the same SurfaceTexture.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        if (savedSurface == null) {
            savedSurface = surfaceTexture;
            prepare();
        } else {
            if (videoPlayer == null) {
                return;
            }
            videoPlayer.textureView.setSurfaceTexture(savedSurface);
        }
    }

    /**
     * Returning false tells TextureView not to release the SurfaceTexture, which keeps
     * savedSurface usable for a later reattach.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }



    /**
     * Each player callback drops the event when videoPlayer is null and otherwise posts it through
     * handler, which prepare() creates before it registers any listener.
     */
    @Override
    public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {
        if (videoPlayer == null) {
            return;
        }
        handler.post(() -> videoPlayer.setBufferProgress(percent));
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        if (videoPlayer == null) {
            return;
        }
        handler.post(() -> videoPlayer.onAutoCompletion());
    }

    /**
     * Returning true marks the error as handled under the MediaPlayer listener contract, so no
     * completion callback follows it. The catch blocks in prepare() also call this to report a
     * failed setup as MEDIA_ERROR_UNKNOWN with extra 0.
     */
    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        if (videoPlayer == null) {
            return true;
        }
        handler.post(() -> videoPlayer.onError(what,extra));
        return true;
    }

    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
        if (videoPlayer == null) {
            return true;
        }
        handler.post(() -> videoPlayer.onInfo(what,extra));
        return false;
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        if (videoPlayer == null) {
            return;
        }
        handler.post(() -> videoPlayer.onPrepared());
    }

    @Override
    public void onSeekComplete(IMediaPlayer iMediaPlayer) {
        if (videoPlayer == null) {
            return;
        }
        handler.post(() -> videoPlayer.onSeekComplete());
    }

    @Override
    public void onTimedText(IMediaPlayer iMediaPlayer, IjkTimedText ijkTimedText) {

    }

    /**
     * The sample aspect ratio is ignored. Width and height are read again inside the posted task,
     * so the view gets the sizes the player reports when that task runs.
     */
    @Override
    public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen) {
        if (videoPlayer == null) {
            return;
        }
        handler.post(() -> videoPlayer.onVideoSizeChanged(iMediaPlayer.getVideoWidth(),iMediaPlayer.getVideoHeight()));
    }

    @Override
    public void pause() {
        ijkMediaPlayer.pause();
    }

    /**
     * Every call discards any earlier player and media thread, then builds new ones. The player
     * setup runs on the new thread, so getters and setters that check for null stay no-ops until
     * ijkMediaPlayer is assigned.
     */
    @Override
    public void prepare() {
        // Tears down the previous player and thread first. The release() right after this one
        // returns early, because mMediaHandler is null by then.
        release();
        mMediaHandlerThread = new HandlerThread("IJKPlayer");
        mMediaHandlerThread.start();
        mMediaHandler = new WeakHandler(mMediaHandlerThread.getLooper());
        handler = new WeakHandler();

        mMediaHandler.post(()->{
            IjkMediaPlayer mediaPlayer = new IjkMediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);                    // 打开MediaCodec开关，开启硬解码
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 1);
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 1);
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);//不使用opensles
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
            // With auto-start off, the player stays prepared until VideoPlayer.onPrepared calls
            // start(), which lets a preload stop in the prepared state.
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);

            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0);
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", 1024*1024);
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1);
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1);                //重连使能
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1);        //清除DNS缓存

            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "fastseek");
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 10 * 1024);

            // This object receives every player event, and each one is routed to the callback
            // methods above.
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnTimedTextListener(this);

            try {
                // The URL comes from the view's DataSource at the moment the task runs, so
                // changeUrl() can re-prepare with whatever the data source holds then.
                mediaPlayer.setDataSource(videoPlayer.dataSource.getCurrentUrl());
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setScreenOnWhilePlaying(true);
                mediaPlayer.prepareAsync();
                // The device check chooses the SurfaceView holder over a Surface wrapped around
                // the texture view, matching the view that VideoPlayer.startVideo added.
                if (DeviceUtils.isRedmi22()){
                    mediaPlayer.setDisplay(videoPlayer.surfaceView.getHolder());
                }else {
                    mediaPlayer.setSurface(new Surface(videoPlayer.textureView.getSurfaceTexture()));
                }
                // Assigned only after every call above succeeded. On IOException or
                // IllegalArgumentException the field stays null, the new player is released and
                // videoPlayer is told of the error.
                ijkMediaPlayer = mediaPlayer;
            } catch (IOException e) {
                e.printStackTrace();
                mediaPlayer.release();
                onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }catch (IllegalArgumentException e) {
                e.printStackTrace();
                mediaPlayer.release();
                onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        });
    }

    /**
     * Does nothing unless handler and thread exist, so a call before the first prepare() or a
     * second call is a no-op. Teardown is queued behind pending media-thread work and ends that
     * thread.
     */
    @Override
    public void release() {
        // The handler, thread and player are captured first because the fields are cleared at the
        // end of this method.
        WeakHandler mediaHandler = mMediaHandler;
        HandlerThread mediaHandlerThread = mMediaHandlerThread;
        IjkMediaPlayer player = ijkMediaPlayer;
        if (mediaHandler == null || mediaHandlerThread == null) {
            return;
        }
        // Clearing the saved texture makes the next onSurfaceTextureAvailable call prepare()
        // instead of reattaching a texture from this session.
        savedSurface = null;
        // the player and thread are captured so a following prepare() cannot swap them before this runs
        mediaHandler.post(() -> {
            // A player the media-thread task assigned after this call was made is released too.
            IjkMediaPlayer released = player != null ? player : ijkMediaPlayer;
            if (released != null) {
                // The field is cleared only if it still holds this player, so a player stored by a
                // later prepare() is kept.
                if (released == ijkMediaPlayer) {
                    ijkMediaPlayer = null;
                }
                released.setSurface(null);
                released.release();
            }
            // The thread quits only after the player is released, which ends that prepare()
            // session's looper.
            mediaHandlerThread.quit();
        });
        // Cleared at once on the calling thread, so guarded calls such as start() or setVolume()
        // do nothing from here on.
        ijkMediaPlayer = null;
        // With mMediaHandler null, a second release() returns at the guard until prepare() builds
        // a new handler.
        mMediaHandler = null;
    }

    @Override
    public void seekTo(long time) {
        ijkMediaPlayer.seekTo(time);
    }

    @Override
    public void setLooping(boolean isLooping) {
        // Each setter below is ignored while no player is stored. Looping and speed set before
        // prepare() finishes are not kept, which is why VideoPlayer applies looping in onPrepared.
        if (ijkMediaPlayer == null){
            return;
        }
        ijkMediaPlayer.setLooping(isLooping);
    }

    @Override
    public void setSpeed(float speed) {
        if (ijkMediaPlayer == null){
            return;
        }
        ijkMediaPlayer.setSpeed(speed);
    }

    @Override
    public void setSurface(Surface surface) {
        if (ijkMediaPlayer == null){
            return;
        }
        ijkMediaPlayer.setSurface(surface);
    }

    @Override
    public void setVolume(float left, float right) {
        if (ijkMediaPlayer == null){
            return;
        }
        ijkMediaPlayer.setVolume(left, right);
    }

    @Override
    public void start() {
        // Does nothing if the media-thread task has not stored the player yet.
        if (ijkMediaPlayer != null){
            ijkMediaPlayer.start();
        }
    }


    @Override
    public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    /**
     * This is the SurfaceView path. prepare() runs once the holder's surface exists, and the media
     * task then calls setDisplay with that holder.
     */
    @Override
    public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
        prepare();
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {

    }
}

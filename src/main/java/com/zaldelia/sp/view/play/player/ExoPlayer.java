package com.zaldelia.sp.view.play.player;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;

import com.zaldelia.sp.common.WeakHandler;
import com.zaldelia.sp.utils.DeviceUtils;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Player for HLS and non-http sources, built on the platform MediaPlayer in the same shape as
 * IJKPlayer: the player is created and prepared on its own HandlerThread, and every callback is
 * posted through handler to the owning VideoPlayer, or dropped when videoPlayer is null.
 */
public class ExoPlayer extends VPlayer
        implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnSeekCompleteListener {
    /**
     * Assigned at the end of the media-thread task in prepare(), cleared by release().
     */
    MediaPlayer mediaPlayer;

    public ExoPlayer(VideoPlayer videoPlayer) {
        super(videoPlayer);
    }

    @Override
    public long getCurrentPosition() {
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getDuration();
    }

    @Override
    public boolean isLooping() {
        if (mediaPlayer == null) {
            return false;
        }
        return mediaPlayer.isLooping();
    }

    @Override
    public boolean isPlaying() {
        if (mediaPlayer == null) {
            return false;
        }
        return mediaPlayer.isPlaying();
    }

    /**
     * As in IJKPlayer: the first texture is kept in savedSurface and starts prepare(); later
     * views get the saved texture back.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int j) {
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

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int j) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (videoPlayer == null) {
            return;
        }
        handler.post(() -> videoPlayer.setBufferProgress(percent));
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (videoPlayer == null) {
            return;
        }
        handler.post(() -> videoPlayer.onAutoCompletion());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (videoPlayer == null) {
            return true;
        }
        handler.post(() -> videoPlayer.onError(what, extra));
        return true;
    }

    /**
     * The first-frame event is handed on under the constant VideoPlayer.onInfo tests.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (videoPlayer == null) {
            return true;
        }
        int info = what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START ? IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START : what;
        handler.post(() -> videoPlayer.onInfo(info, extra));
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (videoPlayer == null) {
            return;
        }
        handler.post(() -> videoPlayer.onPrepared());
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (videoPlayer == null) {
            return;
        }
        handler.post(() -> videoPlayer.onSeekComplete());
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (videoPlayer == null) {
            return;
        }
        handler.post(() -> videoPlayer.onVideoSizeChanged(width, height));
    }

    @Override
    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    /**
     * Tears down any previous player, then builds a new thread and handlers. The MediaPlayer is
     * created there, so its callbacks arrive on that thread.
     */
    @Override
    public void prepare() {
        release();
        mMediaHandlerThread = new HandlerThread("ExoPlayer");
        mMediaHandlerThread.start();
        mMediaHandler = new WeakHandler(mMediaHandlerThread.getLooper());
        handler = new WeakHandler();

        mMediaHandler.post(() -> {
            MediaPlayer mediaPlayer1 = new MediaPlayer();
            mediaPlayer1.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer1.setOnPreparedListener(this);
            mediaPlayer1.setOnVideoSizeChangedListener(this);
            mediaPlayer1.setOnCompletionListener(this);
            mediaPlayer1.setOnErrorListener(this);
            mediaPlayer1.setOnInfoListener(this);
            mediaPlayer1.setOnBufferingUpdateListener(this);
            mediaPlayer1.setOnSeekCompleteListener(this);
            try {
                mediaPlayer1.setDataSource(videoPlayer.dataSource.getCurrentUrl().toString());
                mediaPlayer1.setScreenOnWhilePlaying(true);
                // Same view choice as IJKPlayer and VideoPlayer.startVideo.
                if (DeviceUtils.isRedmi22()) {
                    mediaPlayer1.setDisplay(videoPlayer.surfaceView.getHolder());
                } else {
                    mediaPlayer1.setSurface(new Surface(videoPlayer.textureView.getSurfaceTexture()));
                }
                mediaPlayer1.prepareAsync();
                mediaPlayer = mediaPlayer1;
            } catch (IOException | IllegalArgumentException | IllegalStateException e) {
                e.printStackTrace();
                mediaPlayer1.release();
            }
        });
    }

    /**
     * As in IJKPlayer: a no-op until a player exists; the engine is released on the media thread,
     * which then ends.
     */
    @Override
    public void release() {
        WeakHandler mediaHandler = mMediaHandler;
        HandlerThread mediaHandlerThread = mMediaHandlerThread;
        MediaPlayer player = mediaPlayer;
        if (mediaHandler == null || mediaHandlerThread == null || player == null) {
            return;
        }
        savedSurface = null;
        mediaHandler.post(() -> {
            player.setSurface(null);
            player.release();
            mediaHandlerThread.quit();
        });
        mediaPlayer = null;
    }

    @Override
    public void seekTo(long time) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo((int) time);
        }
    }

    @Override
    public void setLooping(boolean isLooping) {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setLooping(isLooping);
    }

    @Override
    public void setSpeed(float speed) {
        if (mediaPlayer == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
    }

    @Override
    public void setSurface(Surface surface) {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setSurface(surface);
    }

    @Override
    public void setVolume(float left, float right) {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setVolume(left, right);
    }

    @Override
    public void start() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int i, int j, int k) {

    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
        prepare();
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {

    }
}

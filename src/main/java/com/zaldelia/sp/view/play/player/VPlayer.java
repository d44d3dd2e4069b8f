package com.zaldelia.sp.view.play.player;

import android.graphics.SurfaceTexture;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.zaldelia.sp.common.WeakHandler;

/**
 * Base of the players VideoPlayer builds by reflection through the (VideoPlayer) constructor.
 * It is the listener of the render view; subclasses handle the surface callbacks, create the
 * media thread and both handlers in prepare(), and drive their engine on that thread.
 */
public abstract class VPlayer implements TextureView.SurfaceTextureListener, SurfaceHolder.Callback {
    /**
     * The texture the current playback renders into, shared across render views.
     */
    public static SurfaceTexture savedSurface;
    protected VideoPlayer videoPlayer;
    /**
     * Main-thread handler that engine callbacks are posted through.
     */
    protected WeakHandler handler;
    protected WeakHandler mMediaHandler;
    protected HandlerThread mMediaHandlerThread;

    public VPlayer(VideoPlayer videoPlayer) {
        this.videoPlayer = videoPlayer;
    }

    public abstract long getCurrentPosition();

    public abstract long getDuration();

    public abstract boolean isLooping();

    public abstract boolean isPlaying();

    public abstract void pause();

    public abstract void prepare();

    public abstract void release();

    public abstract void seekTo(long time);

    public abstract void setLooping(boolean isLooping);

    public abstract void setSpeed(float speed);

    public abstract void setSurface(Surface surface);

    public abstract void setVolume(float left, float right);

    public abstract void start();
}

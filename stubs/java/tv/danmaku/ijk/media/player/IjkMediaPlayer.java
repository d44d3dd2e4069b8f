/* Stand-in for ijkplayer's IjkMediaPlayer (native engine, not served): a plain player over android.media.MediaPlayer. */
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Plays through android.media.MediaPlayer and hands its callbacks, with this player as the
 * source, to the listeners set here. The video size comes with a sample aspect ratio of 1:1.
 * Engine options are accepted and ignored.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    /**
     * Each callback is passed through only if its listener is set; when none is, errors and info
     * report false. Media formats are those android.media.MediaPlayer can play, not those of
     * ijkplayer's native engine.
     */
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;
    /** Four-character code of the RV32 overlay format ("RV32"). */
    public static final int SDL_FCC_RV32 = 0x32335652;

    private final MediaPlayer player = new MediaPlayer();
    private OnPreparedListener preparedListener;
    private OnVideoSizeChangedListener videoSizeChangedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;
    private OnBufferingUpdateListener bufferingUpdateListener;
    private OnSeekCompleteListener seekCompleteListener;
    private OnTimedTextListener timedTextListener;

    public IjkMediaPlayer() {
        player.setOnPreparedListener(mp -> {
            if (preparedListener != null) preparedListener.onPrepared(this);
        });
        player.setOnVideoSizeChangedListener((mp, width, height) -> {
            if (videoSizeChangedListener != null) videoSizeChangedListener.onVideoSizeChanged(this, width, height, 1, 1);
        });
        player.setOnCompletionListener(mp -> {
            if (completionListener != null) completionListener.onCompletion(this);
        });
        player.setOnErrorListener((mp, what, extra) -> errorListener != null && errorListener.onError(this, what, extra));
        player.setOnInfoListener((mp, what, extra) -> infoListener != null && infoListener.onInfo(this, what, extra));
        player.setOnBufferingUpdateListener((mp, percent) -> {
            if (bufferingUpdateListener != null) bufferingUpdateListener.onBufferingUpdate(this, percent);
        });
        player.setOnSeekCompleteListener(mp -> {
            if (seekCompleteListener != null) seekCompleteListener.onSeekComplete(this);
        });
        player.setOnTimedTextListener((mp, text) -> {
            // Only the text is passed on; the framework's bounds are dropped, while ijkplayer's
            // IjkTimedText also carries bounds.
            if (timedTextListener != null) timedTextListener.onTimedText(this, new IjkTimedText(text == null ? null : text.getText()));
        });
    }

    /** Engine option of the native player: this stand-in has none, so nothing is stored. */
    public void setOption(int category, String name, long value) {
    }

    /** Engine option of the native player: this stand-in has none, so nothing is stored. */
    public void setOption(int category, String name, String value) {
    }

    @SuppressWarnings("deprecation")
    public void setAudioStreamType(int streamType) {
        player.setAudioStreamType(streamType);
    }

    public void setDataSource(String path) throws IOException {
        player.setDataSource(path);
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        player.setScreenOnWhilePlaying(screenOn);
    }

    public void prepareAsync() {
        player.prepareAsync();
    }

    public void setDisplay(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public long getDuration() {
        return player.getDuration();
    }

    @Override
    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    public boolean isLooping() {
        return player.isLooping();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    /**
     * The framework player takes an int, so positions past Integer.MAX_VALUE milliseconds do not
     * fit, unlike ijkplayer's seekTo, which takes a long.
     */
    public void seekTo(long msec) {
        player.seekTo((int) msec);
    }

    public void release() {
        player.release();
    }

    public void setLooping(boolean looping) {
        player.setLooping(looping);
    }

    /** Once prepared, a speed above 0 also starts playback (as MediaPlayer.setPlaybackParams does). */
    public void setSpeed(float speed) {
        player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
    }

    public void setVolume(float left, float right) {
        player.setVolume(left, right);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        videoSizeChangedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        bufferingUpdateListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    public void setOnTimedTextListener(OnTimedTextListener listener) {
        timedTextListener = listener;
    }
}

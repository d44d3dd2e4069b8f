package com.zaldelia.sp.view.play.player;

/**
 * Player for HLS and non-http sources. The ExoPlayer engine is not part of this build, so these
 * sources play through the same platform player path as IJKPlayer.
 */
public class ExoPlayer extends IJKPlayer {

    public ExoPlayer(VideoPlayer videoPlayer) {
        super(videoPlayer);
    }
}

/*
 * Binding base for the video player layout. The constructor receives two TextViews and the
 * VideoPlayer but keeps only the VideoPlayer, as a public non-null field.
 */
package com.zaldelia.sp.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.zaldelia.sp.view.play.player.VideoPlayer;

public abstract class VideoPlayerBinding extends ViewDataBinding {
    @NonNull
    public final VideoPlayer videoPlayer;
    protected VideoPlayerBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView tvPlayPos, TextView tvTime, VideoPlayer videoPlayer) {
        super(_bindingComponent, _root, _localFieldCount);
        this.videoPlayer = videoPlayer;
    }
}

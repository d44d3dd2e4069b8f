/*
 * Base binding type for a two-player video screen that holds an ImageView and two VideoPlayer
 * instances as public final fields, set once by the constructor.
 */
package com.zaldelia.sp.binding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.zaldelia.sp.view.play.player.VideoPlayer;

public abstract class AbstractVideoPairBinding extends ViewDataBinding {
    @NonNull
    public final ImageView imageView;
    @NonNull
    public final VideoPlayer videoPlayer2;
    @NonNull
    public final VideoPlayer videoPlayer1;

    /**
     * The players are matched by parameter position, not by the order the fields are declared, so
     * the caller must pass the first player before the second.
     */
    protected AbstractVideoPairBinding(Object bindingComponent, View root, int localFieldCount, ImageView imageView, VideoPlayer videoPlayer1, VideoPlayer videoPlayer2) {
        super(bindingComponent, root, localFieldCount);
        this.imageView = imageView;

        this.videoPlayer1 = videoPlayer1;
        this.videoPlayer2 = videoPlayer2;
    }
}

package com.zaldelia.sp.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Thumbnail-tile binding base: the main image with its play mark, the small and large
 * picture-in-picture frames with their video thumbnails, and the text tile. The constructor's
 * parameter order must match the subclass's casts.
 */
public abstract class ResThumbBinding extends ViewDataBinding {
    @NonNull
    public final ImageView ivThumb;
    @NonNull
    public final ImageView imageMark;
    @NonNull
    public final ImageView pipNormalFrame;
    @NonNull
    public final ImageView pipLargeFrame;
    @NonNull
    public final ImageView ivPipNormal;
    @NonNull
    public final ImageView ivPipLarge;
    @NonNull
    public final TextView tvText;

    protected ResThumbBinding(Object bindingComponent, View root, int localFieldCount, ImageView ivThumb, ImageView imageMark, ImageView pipNormalFrame, ImageView pipLargeFrame, ImageView ivPipNormal, ImageView ivPipLarge, TextView tvText) {
        super(bindingComponent, root, localFieldCount);
        this.ivThumb = ivThumb;
        this.imageMark = imageMark;
        this.pipNormalFrame = pipNormalFrame;
        this.pipLargeFrame = pipLargeFrame;
        this.ivPipNormal = ivPipNormal;
        this.ivPipLarge = ivPipLarge;
        this.tvText = tvText;
    }
}

/*
 * Base binding type for a slide player screen that holds an enter-animation container, two image
 * views and a SliderLayout as public final fields. A subclass fills them through the constructor.
 */
package com.zaldelia.sp.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.daimajia.slider.library.SliderLayout;
import com.wangpm.enteranimation.EnterAnimLayout;

public abstract class AbstractSliderBinding extends ViewDataBinding {
    @NonNull
    public final EnterAnimLayout animLayout;
    @NonNull
    public final ImageView imageView;
    @NonNull
    public final ImageView foregroundImage;
    @NonNull
    public final SliderLayout sliderLayout;

    /**
     * imageView and foregroundImage share a type, so swapping their arguments in a subclass would
     * still compile but bind each field to the other image.
     */
    protected AbstractSliderBinding(Object bindingComponent, View root, int localFieldCount, EnterAnimLayout animLayout, ImageView imageView, ImageView foregroundImage, SliderLayout sliderLayout, TextView playPosText, TextView timeText) {
        super(bindingComponent, root, localFieldCount);
        this.animLayout = animLayout;
        this.imageView = imageView;

        this.foregroundImage = foregroundImage;
        this.sliderLayout = sliderLayout;
    }
}

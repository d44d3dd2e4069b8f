/*
 * Binding base for the marquee layout. It holds the container frame, top and bottom
 * RelativeLayouts, top and bottom ScrollTextView marquees, a RotateTextView and a notice TextView
 * as final non-null fields, each set once. MarqueeBindingImpl supplies these views after looking
 * them up by ID.
 */
package com.zaldelia.sp.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.zaldelia.sp.view.common.RotateTextView;
import com.zaldelia.sp.view.play.text.ScrollTextView;

public abstract class MarqueeBinding extends ViewDataBinding {
    @NonNull
    public final FrameLayout flContainer;
    @NonNull
    public final ScrollTextView marqueeBottom;
    @NonNull
    public final ScrollTextView marqueeTop;
    @NonNull
    public final RelativeLayout rlBottom;
    @NonNull
    public final RelativeLayout rlTop;
    @NonNull
    public final RotateTextView tvDev;
    @NonNull
    public final TextView tvNotice;
    /**
     * The parameters follow alphabetical field order, not layout order, so MarqueeBindingImpl
     * passes array slots 1, 5, 3, 4, 2, 7, 6 to match.
     */
    protected MarqueeBinding(Object _bindingComponent, View _root, int _localFieldCount, FrameLayout flContainer, ScrollTextView marqueeBottom, ScrollTextView marqueeTop, RelativeLayout rlBottom, RelativeLayout rlTop, RotateTextView tvDev, TextView tvNotice) {
        super(_bindingComponent, _root, _localFieldCount);
        this.flContainer = flContainer;
        this.marqueeBottom = marqueeBottom;
        this.marqueeTop = marqueeTop;
        this.rlBottom = rlBottom;
        this.rlTop = rlTop;
        this.tvDev = tvDev;
        this.tvNotice = tvNotice;
    }
}

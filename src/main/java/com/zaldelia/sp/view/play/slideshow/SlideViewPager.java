/*
 * A ViewPager subclass with no behaviour of its own. Its two constructors cover creation from code
 * and inflation from layout XML.
 */
package com.zaldelia.sp.view.play.slideshow;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that holds the slides of SlideShowView.
 */
public class SlideViewPager extends ViewPager {
    public SlideViewPager(@NonNull Context context) {
        super(context);
    }

    public SlideViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
}

/* Stand-in for the slider library's ViewPagerEx (served build needs the old support library): an androidx ViewPager. */
package com.daimajia.slider.library.Tricks;

import android.content.Context;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * A ViewPager whose animated page changes each take a fixed time.
 */
public class ViewPagerEx extends ViewPager {
    /** Page-change callbacks of a slider; positions are slide positions. */
    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
    }

    /** Page changes take spanMs; ViewPager has no setter for this, so its scroller is replaced. */
    public ViewPagerEx(Context context, int spanMs) {
        super(context);
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new Scroller(context, new DecelerateInterpolator()) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                    super.startScroll(startX, startY, dx, dy, spanMs);
                }
            });
        } catch (ReflectiveOperationException e) {
            // ViewPager keeps its own, distance-based timing.
        }
    }
}

/* Stand-in for the slider library's PagerIndicator (served build needs the old support library): a row of dots. */
package com.daimajia.slider.library.Indicators;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

/**
 * Shows one dot per slide, the current slide's dot filled.
 */
public class PagerIndicator extends TextView {
    public enum IndicatorVisibility { Visible, Invisible }

    public PagerIndicator(Context context) {
        super(context);
        setTextColor(Color.WHITE);
    }

    /** Shows count dots with the one at position filled. */
    public void show(int count, int position) {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < count; i++) dots.append(i == position ? '\u25CF' : '\u25CB');
        setText(dots);
    }
}

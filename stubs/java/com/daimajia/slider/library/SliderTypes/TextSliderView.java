/* Stand-in for the slider library's TextSliderView (served build needs the old support library): an image slide with a caption. */
package com.daimajia.slider.library.SliderTypes;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A slide showing its image, with its description (when not empty) along the bottom.
 */
public class TextSliderView extends BaseSliderView {
    public TextSliderView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        FrameLayout layout = new FrameLayout(context);
        layout.addView(imageView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (description != null && !description.isEmpty()) {
            TextView text = new TextView(context);
            text.setText(description);
            text.setTextColor(Color.WHITE);
            text.setBackgroundColor(0x99000000);
            text.setPadding(16, 8, 16, 8);
            layout.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        return layout;
    }
}

package com.zaldelia.sp.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView for the device label. Its turn comes from the view's own rotation (android:rotation
 * in the layout or setRotation), so the text is drawn as a plain TextView draws it.
 */
public class RotateTextView extends TextView {
    public RotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

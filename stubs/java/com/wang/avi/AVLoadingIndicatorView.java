/* Stand-in for com.wang.avi's AVLoadingIndicatorView (not served): a plain progress spinner. */
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Loading indicator: the platform's indeterminate progress spinner.
 */
public class AVLoadingIndicatorView extends ProgressBar {
    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes the indicator off the screen (GONE). */
    public void hide() {
        setVisibility(GONE);
    }
}

/* Stand-in for the enter-animation library's EnterAnimLayout (not served): the layout whose content an Anim brings in. */
package com.wangpm.enteranimation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the content that anim.AnimBuilder's animations bring onto the screen.
 */
public class EnterAnimLayout extends FrameLayout {
    public EnterAnimLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

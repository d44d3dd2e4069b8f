/*
 * Base binding type for a scrolling text screen that holds the root RelativeLayout and the
 * ScrollTextView as public final fields. A subclass with no root field of its own reads rootLayout
 * from here.
 */
package com.zaldelia.sp.binding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.zaldelia.sp.view.play.text.ScrollTextView;

public abstract class AbstractScrollTextBinding extends ViewDataBinding {
    @NonNull
    public final RelativeLayout rootLayout;
    @NonNull
    public final ScrollTextView scrollText;

    /**
     * Both views arrive already cast by the subclass and are stored before its constructor body
     * runs, so the subclass can use rootLayout right after super returns.
     */
    protected AbstractScrollTextBinding(Object bindingComponent, View root, int localFieldCount, RelativeLayout rootLayout, ScrollTextView scrollText) {
        super(bindingComponent, root, localFieldCount);
        this.rootLayout = rootLayout;
        this.scrollText = scrollText;
    }
}

/*
 * Base binding type that exposes the root RelativeLayout of a list screen as a public final field,
 * set once in the constructor.
 */
package com.zaldelia.sp.binding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class AbstractRecyclerBinding extends ViewDataBinding {
    @NonNull
    public final RelativeLayout rootLayout;


    /**
     * localFieldCount goes to ViewDataBinding, which sizes its observed-field tracking by it; with
     * 0, as the shown subclasses pass, no fields are watched.
     */
    protected AbstractRecyclerBinding(Object bindingComponent, View root, int localFieldCount, RelativeLayout rootLayout, RecyclerView recycler) {
        super(bindingComponent, root, localFieldCount);
        this.rootLayout = rootLayout;

    }
}

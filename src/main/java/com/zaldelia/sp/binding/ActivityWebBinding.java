/*
 * Binds a layout whose root RelativeLayout holds one WebView with id webview, and passes that web
 * view to its base class. The public constructor asks mapBindings for a two-slot array. The
 * private constructor casts the slots, tags the root with this binding and marks everything dirty.
 * The binding has no variables or observed fields, so a rebind only clears the dirty state held in
 * dirtyFlags.
 */
package com.zaldelia.sp.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaldelia.sp.R;

public class ActivityWebBinding extends AbstractWebViewBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes;
    @Nullable
    private static final SparseIntArray viewsIdMap;
    /**
     * Starts at -1 so every bit reads dirty until the first rebind; any non-zero value means a
     * binding pass is pending.
     */
    private long dirtyFlags = -1L;
    @NonNull
    private final RelativeLayout rootLayout;

    public ActivityWebBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Size 2 is the root view in slot 0 plus the single id in viewsIdMap, which takes slot 1.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, includes, viewsIdMap));
    }

    private ActivityWebBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,  (WebView) bindings[1]);
        
        this.rootLayout = (RelativeLayout) bindings[0];
        // Clears the tag that mapBindings read on the root, then setRootTag records this binding
        // on the root view so it can be looked up from the view later.
        this.rootLayout.setTag(null);
        this.setRootTag(root);
        this.invalidateAll();
    }

    @Override
    public void invalidateAll() {
        
        synchronized(this) {
            this.dirtyFlags = 1L;
        }

        this.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return this.dirtyFlags != 0L;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Clearing to 0 is the whole pass here, since no variable feeds any view.
        synchronized(this) {
            this.dirtyFlags = 0L;
        }
    }

    static {
        includes = null;
        viewsIdMap = new SparseIntArray();
        // Maps R.id.webview to slot 1 of the array that mapBindings builds.
        viewsIdMap.put(R.id.webview, 1);
    }
}

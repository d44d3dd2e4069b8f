/*
 * Binds a web page layout rooted in a RelativeLayout that holds a DWebView and a ProgressBar,
 * passing both to AbstractWebLoadingBinding. The public constructor gets a three-slot array from
 * mapBindings. The private constructor casts slot 2 to the progress bar and slot 1 to the web
 * view, clears the root tag, records this binding on the root and schedules a rebind. dirtyFlags,
 * touched only under the object's lock, reports whether that rebind has run.
 */
package com.zaldelia.sp.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaldelia.sp.R;

import wendu.dsbridge.DWebView;

public class WebLoadingBinding extends AbstractWebLoadingBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes;
    @Nullable
    private static final SparseIntArray viewsIdMap;
    private long dirtyFlags = -1L;
    @NonNull
    private final RelativeLayout rootLayout;

    public WebLoadingBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, includes, viewsIdMap));
    }

    private WebLoadingBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The progress bar goes first because the parent takes it before the web view, even though
        // it sits in the higher slot.
        super(bindingComponent, root, 0,  (ProgressBar) bindings[2], (DWebView) bindings[1]);
        
        this.rootLayout = (RelativeLayout) bindings[0];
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
        // There are no observed fields, so this never triggers a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            this.dirtyFlags = 0L;
        }
    }

    static {
        includes = null;
        viewsIdMap = new SparseIntArray();
        viewsIdMap.put(R.id.webview, 1);
        // Slot 2 is the last, so the array size of 3 passed above must stay one greater.
        viewsIdMap.put(R.id.pb_loading, 2);
    }
}

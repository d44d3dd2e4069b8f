/*
 * Binding for a layout whose only bound view is its RelativeLayout root. The binding holds no
 * variables, and mDirtyFlags is the only state: it is set by invalidateAll and cleared by
 * executeBindings.
 */
package com.zaldelia.sp.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

public class RootBindingImpl extends BaseBinding {

    @Nullable
    private static final IncludedLayouts includedLayouts;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        includedLayouts = null;
        // With no IDs to map, mapBindings fills only slot 0, the root view.
        sViewsWithIds = null;
    }

    /**
     * Starts at -1 so the binding counts as pending before its first executeBindings. The
     * constructor's invalidateAll then sets it to 1.
     */
    private long mDirtyFlags = -1L;
    // views
    @NonNull
    private final RelativeLayout mRootView;

    public RootBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The single slot requested holds the root, which the private constructor casts to
        // RelativeLayout.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, includedLayouts, sViewsWithIds));
    }
    private RootBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
        );
        this.mRootView = (android.widget.RelativeLayout) bindings[0];
        this.mRootView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
            // Returns true for any ID without storing anything, because no variables are declared.
            return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }


    @Override
    protected void executeBindings() {
        // Clearing the flag is the entire rebind; no view values are set.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}

/*
 * Concrete binding for the loading layout, which has no variables or expressions. The public
 * constructor maps the view tree into a five-slot array and hands the typed views to
 * LoadingBinding. mDirtyFlags records whether a rebind is pending: invalidateAll sets it and
 * requests a rebind, and executeBindings only clears it.
 */
package com.zaldelia.sp.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.zaldelia.sp.R;

public class LoadingBindingImpl extends LoadingBinding {

    @Nullable
    private static final IncludedLayouts includedLayouts;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        includedLayouts = null;
        // Maps each view ID to its slot in the array returned by mapBindings. Slot 0 is the root,
        // which is why 5 slots are requested for four IDs.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.fl_container, 1);
        sViewsWithIds.put(R.id.tv_notice, 2);
        sViewsWithIds.put(R.id.pb_loading, 3);
        sViewsWithIds.put(R.id.tv_dev, 4);
    }

    /**
     * Starts at -1, with all bits set, so the binding counts as pending from the start. The
     * constructor's invalidateAll then sets it to 1.
     */
    private long mDirtyFlags = -1L;
    // views
    @NonNull
    private final RelativeLayout mRootView;

    public LoadingBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, includedLayouts, sViewsWithIds));
    }
    private LoadingBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[1]
            , (android.widget.ProgressBar) bindings[3]
            , (com.zaldelia.sp.view.common.RotateTextView) bindings[4]
            , (android.widget.TextView) bindings[2]
        );
        this.mRootView = (android.widget.RelativeLayout) bindings[0];
        // Clearing the root's tag and then calling setRootTag lets ViewDataBinding find this
        // binding again from the root view.
        this.mRootView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Writes, the read in hasPendingBindings and the clear in executeBindings all lock on
        // this, so the flag is never seen half-updated.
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
            // Returns true for every variable ID and drops the value, because the layout has no
            // variables to set.
            return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }


    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}

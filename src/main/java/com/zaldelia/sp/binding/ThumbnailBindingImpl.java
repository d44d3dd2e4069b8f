/*
 * Concrete binding for the thumbnail layout. It maps seven child views by ID into an eight-slot
 * array and passes them, typed, to the ResThumbBinding constructor. With no variables, its only
 * state is the dirty flag: invalidateAll sets it and requests a rebind, and executeBindings clears
 * it.
 */
package com.zaldelia.sp.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.zaldelia.sp.R;

public class ThumbnailBindingImpl extends ResThumbBinding {

    @Nullable
    private static final IncludedLayouts includedLayouts;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        includedLayouts = null;
        // Slots 1 to 7 hold the views listed here and slot 0 holds the root, giving the eight
        // slots requested from mapBindings.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.iv_image, 1);
        sViewsWithIds.put(R.id.iv_play, 2);
        sViewsWithIds.put(R.id.tv_text, 3);
        sViewsWithIds.put(R.id.iv_video_thumb1, 4);
        sViewsWithIds.put(R.id.iv_play1, 5);
        sViewsWithIds.put(R.id.iv_video_thumb2, 6);
        sViewsWithIds.put(R.id.iv_play2, 7);
    }

    /**
     * Starts with every bit set, so the binding counts as pending. invalidateAll in the
     * constructor then sets it to 1.
     */
    private long mDirtyFlags = -1L;
    // views
    @NonNull
    private final RelativeLayout mRootView;

    public ThumbnailBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, includedLayouts, sViewsWithIds));
    }
    private ThumbnailBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The slots are passed in the order 1, 2, 5, 7, 4, 6, 3. They must line up with the
        // parameter order of the ResThumbBinding constructor, not with the order of sViewsWithIds.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[1]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.TextView) bindings[3]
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
            // Accepts any variable ID and ignores the value, since nothing is bound to variables.
            return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }


    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Only resets the pending flag; no view is updated.
            mDirtyFlags = 0;
        }
    }
}

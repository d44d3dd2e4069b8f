/*
 * Binds a network-error layout rooted in a ConstraintLayout, locating seven child views by id and
 * handing them to AbstractNetErrorBinding. The public constructor lets mapBindings fill an
 * eight-slot array using viewsIdMap. The private constructor casts each slot into the parent's
 * parameter order, clears the root tag, registers itself on the root view and schedules a first
 * rebind. dirtyFlags, guarded by the binding's own lock, is the only state: invalidateAll sets it,
 * executeBindings clears it and hasPendingBindings tests it.
 */
package com.zaldelia.sp.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaldelia.sp.R;
import com.zaldelia.sp.view.common.AppBannerView;
import com.wang.avi.AVLoadingIndicatorView;

public class NetErrorBinding extends AbstractNetErrorBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes;
    @Nullable
    private static final SparseIntArray viewsIdMap;
    private long dirtyFlags = -1L;
    @NonNull
    private final ConstraintLayout rootLayout;

    public NetErrorBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Eight is the root in slot 0 plus the seven ids mapped to slots 1 through 7.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, includes, viewsIdMap));
    }

    private NetErrorBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the alphabetical order of the view ids, not slot order. For example,
        // av_loading is slot 3, btn_retry is slot 6, and tipText gets slot 7, which is the
        // tv_tips2 view.
        super(bindingComponent, root, 0,  (AVLoadingIndicatorView) bindings[3], (Button) bindings[6], (ImageView) bindings[4], (AppBannerView) bindings[1], (TextView) bindings[5], (TextView) bindings[7], (TextView) bindings[2]);
        
        this.rootLayout = (ConstraintLayout) bindings[0];
        // Clears the tag that mapBindings read on the root, and setRootTag then stores this
        // binding on the root view for later lookup.
        this.rootLayout.setTag(null);

        this.setRootTag(root);
        // Called after every field is assigned, so the rebind it schedules sees a fully built
        // binding.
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
        // Accepts any variable id and returns true without storing the value.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No field of this binding is observed, so no change ever asks for a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Only clears the dirty state; no view is updated because the binding holds no
            // variables.
            this.dirtyFlags = 0L;
        }

    }

    static {
        includes = null;
        viewsIdMap = new SparseIntArray();
        viewsIdMap.put(R.id.tv_app_banner, 1);
        viewsIdMap.put(R.id.tv_title, 2);
        viewsIdMap.put(R.id.av_loading, 3);
        viewsIdMap.put(R.id.iv_net_err, 4);
        viewsIdMap.put(R.id.tv_tips1, 5);
        viewsIdMap.put(R.id.btn_retry, 6);
        viewsIdMap.put(R.id.tv_tips2, 7);
    }
}

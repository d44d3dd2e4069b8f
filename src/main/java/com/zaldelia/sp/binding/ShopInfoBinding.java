/*
 * Binds a shop information layout rooted in a ConstraintLayout, finding ten child views by id and
 * passing them to AbstractShopInfoBinding. The public constructor sizes the mapBindings array at
 * eleven. The private constructor casts each slot, clears the root tag, attaches this binding to
 * the root view and marks it dirty. The dirty state lives in dirtyFlags and is read or changed
 * only while holding the binding's lock, so hasPendingBindings sees the latest value.
 */
package com.zaldelia.sp.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaldelia.sp.R;
import com.zaldelia.sp.view.common.AppBannerView;

public class ShopInfoBinding extends AbstractShopInfoBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes;
    @Nullable
    private static final SparseIntArray viewsIdMap;
    private long dirtyFlags = -1L;
    @NonNull
    private final ConstraintLayout rootLayout;

    public ShopInfoBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Eleven is the root in slot 0 plus the ten ids in viewsIdMap.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, includes, viewsIdMap));
    }

    private ShopInfoBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments are sorted by view id name: iv_mp_qr_code (slot 4) comes first, then ll_bottom
        // (6), with the AppBannerView for tv_app_banner (1) in fourth place. The TextViews run
        // from tv_admin_name (9) to tv_title (3).
        super(bindingComponent, root, 0,  (ImageView) bindings[4], (LinearLayout) bindings[6],(TextView) bindings[9], (AppBannerView) bindings[1],(TextView) bindings[10], (TextView) bindings[2], (TextView) bindings[5], (TextView) bindings[7], (TextView) bindings[8], (TextView) bindings[3]);
        
        this.rootLayout = (ConstraintLayout) bindings[0];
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
        // Returns false for every field id, since no observable is registered.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the flag is the entire pass; no view content changes here.
            this.dirtyFlags = 0L;
        }

    }

    static {
        includes = null;
        viewsIdMap = new SparseIntArray();
        viewsIdMap.put(R.id.tv_app_banner, 1);
        viewsIdMap.put(R.id.tv_expire_tip, 2);
        viewsIdMap.put(R.id.tv_title, 3);
        viewsIdMap.put(R.id.iv_mp_qr_code, 4);
        viewsIdMap.put(R.id.tv_msg, 5);
        viewsIdMap.put(R.id.ll_bottom, 6);
        viewsIdMap.put(R.id.tv_screen_device_id, 7);
        viewsIdMap.put(R.id.tv_shop_name, 8);
        viewsIdMap.put(R.id.tv_admin_name, 9);
        // Slot 10 is the highest, one below the array size.
        viewsIdMap.put(R.id.tv_assist_name, 10);
    }
}

/*
 * Binds a QR code layout rooted in a ConstraintLayout, locating seven child views by id and giving
 * them to AbstractQrCodeBinding. mapBindings fills an eight-slot array through viewsIdMap. The
 * private constructor then casts and reorders the slots, clears the root tag, registers the
 * binding on the root view and calls invalidateAll to schedule the first pass. dirtyFlags is the
 * only mutable state and is accessed only inside synchronized blocks.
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

public class QrCodeBinding extends AbstractQrCodeBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes;
    @Nullable
    private static final SparseIntArray viewsIdMap;
    private long dirtyFlags = -1L;
    @NonNull
    private final ConstraintLayout rootLayout;

    public QrCodeBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, includes, viewsIdMap));
    }

    private QrCodeBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow view id names, so the parent's titleText receives slot 5
        // (tv_check_code), subtitleText gets slot 4 (tv_device_id), footerText gets slot 6
        // (tv_privacy), and qrImage gets slot 3.
        super(bindingComponent, root, 0,  (ImageView) bindings[3], (LinearLayout) bindings[2], (AppBannerView) bindings[1], (TextView) bindings[5], (TextView) bindings[7], (TextView) bindings[4], (TextView) bindings[6]);
        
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

        // requestRebind schedules executeBindings instead of running it at once, so the dirty flag
        // stays set until that pass happens.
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
        // Reports success for any id, and nothing is stored.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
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
        viewsIdMap.put(R.id.tv_app_banner, 1);
        viewsIdMap.put(R.id.lv_qrcode, 2);
        viewsIdMap.put(R.id.iv_qr_code, 3);
        viewsIdMap.put(R.id.tv_device_id, 4);
        viewsIdMap.put(R.id.tv_check_code, 5);
        viewsIdMap.put(R.id.tv_privacy, 6);
        // The seven ids fill slots 1 to 7, which together with the root in slot 0 matches the size
        // 8 used in the constructor.
        viewsIdMap.put(R.id.tv_communication, 7);
    }
}

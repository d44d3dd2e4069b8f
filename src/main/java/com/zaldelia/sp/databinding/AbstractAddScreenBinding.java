package com.zaldelia.sp.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaldelia.sp.R;

/**
 * Binding shared by the two add-screen layouts (the new-screen page and the last user-guide page):
 * title, official account QR code with its mask, refresh button and scan tips, waiting dots,
 * loading bar and the add-screen step image. It has no variables, so a rebind only clears the
 * dirty flag.
 */
public abstract class AbstractAddScreenBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes;
    @Nullable
    private static final SparseIntArray viewsIdMap;
    private long dirtyFlags = -1L;
    @NonNull
    private final ConstraintLayout rootLayout;
    @NonNull
    public final TextView tvTitle;
    @NonNull
    public final TextView tvDots;
    @NonNull
    public final ImageView ivOaQrCode;
    @NonNull
    public final TextView tvMaskQrCode;
    @NonNull
    public final Button btnRefresh;
    @NonNull
    public final TextView tvUseWxScan;
    @NonNull
    public final TextView tvHasScan;
    @NonNull
    public final ImageView ivAddScreenStep;
    @NonNull
    public final ProgressBar pbLoading;

    protected AbstractAddScreenBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Ten slots: the root at 0 plus nine mapped views, up to pb_loading at 9.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, includes, viewsIdMap));
    }

    private AbstractAddScreenBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.tvTitle = (TextView) bindings[1];
        this.tvDots = (TextView) bindings[2];
        this.ivOaQrCode = (ImageView) bindings[3];
        this.tvMaskQrCode = (TextView) bindings[4];
        this.btnRefresh = (Button) bindings[5];
        this.tvUseWxScan = (TextView) bindings[6];
        this.tvHasScan = (TextView) bindings[7];
        this.ivAddScreenStep = (ImageView) bindings[8];
        this.pbLoading = (ProgressBar) bindings[9];

        this.rootLayout = (ConstraintLayout) bindings[0];
        // Clear the root's tag before setRootTag attaches this binding to root.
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
        synchronized(this) {
            this.dirtyFlags = 0L;
        }
    }

    static {
        includes = null;
        viewsIdMap = new SparseIntArray();
        viewsIdMap.put(R.id.tv_title, 1);
        viewsIdMap.put(R.id.tv_dots, 2);
        viewsIdMap.put(R.id.iv_oa_qr_code, 3);
        viewsIdMap.put(R.id.tv_mask_qr_code, 4);
        viewsIdMap.put(R.id.btn_refresh, 5);
        viewsIdMap.put(R.id.tv_use_wx_scan, 6);
        viewsIdMap.put(R.id.tv_has_scan, 7);
        viewsIdMap.put(R.id.iv_add_screen_step, 8);
        viewsIdMap.put(R.id.pb_loading, 9);
    }
}

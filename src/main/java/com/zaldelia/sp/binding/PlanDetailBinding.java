/*
 * Binds a plan detail layout rooted in a ConstraintLayout, finding nineteen child views by id and
 * passing them, cast to their widget types, to AbstractPlanDetailBinding. The public constructor
 * has mapBindings fill a twenty-slot array from viewsIdMap. The private constructor reorders the
 * slots into the parent's parameters, clears the root tag, attaches itself to the root and
 * requests a first rebind. A single dirtyFlags value, read and written under the binding's lock,
 * tracks whether that rebind is still pending.
 */
package com.zaldelia.sp.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaldelia.sp.R;
import com.zaldelia.sp.view.common.AppBannerView;
import com.zaldelia.sp.view.common.ResThumbView;

public class PlanDetailBinding extends AbstractPlanDetailBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes;
    @Nullable
    private static final SparseIntArray viewsIdMap;
    private long dirtyFlags = -1L;
    @NonNull
    private final ConstraintLayout rootLayout;

    public PlanDetailBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Twenty is the root in slot 0 plus the nineteen ids mapped to slots 1 through 19, so
        // adding a view means raising this count together with the map.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 20, includes, viewsIdMap));
    }

    private PlanDetailBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The argument list is ordered by view id name, so the slots jump around: btn_start (11)
        // comes first, pb_loading (19) is sixth, the four ResThumbView slots 6 to 9 follow, and
        // tv_title (3) is last. A TextView or ResThumbView placed in the wrong position still
        // compiles, so check each slot against viewsIdMap.
        super(bindingComponent, root, 0,  (Button) bindings[11], (ImageView) bindings[12], (ImageView) bindings[13], (LinearLayout) bindings[15], (LinearLayout) bindings[5], (ProgressBar) bindings[19], (ResThumbView) bindings[6], (ResThumbView) bindings[7], (ResThumbView) bindings[8], (ResThumbView) bindings[9],(TextView) bindings[18],  (AppBannerView) bindings[1], (TextView) bindings[4], (TextView) bindings[2], (TextView) bindings[14], (TextView) bindings[10], (TextView) bindings[16],(TextView) bindings[17], (TextView) bindings[3]);
        
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);

        this.setRootTag(root);
        this.invalidateAll();
    }

    @Override
    public void invalidateAll() {
        
        synchronized(this) {
            // Setting the flag to 1 keeps hasPendingBindings true until executeBindings runs.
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
            // Clearing to 0 is all a pass does here, because no variable or observed field feeds
            // the views.
            this.dirtyFlags = 0L;
        }
    }

    static {
        includes = null;
        viewsIdMap = new SparseIntArray();
        viewsIdMap.put(R.id.tv_app_banner, 1);
        viewsIdMap.put(R.id.tv_expire_tip, 2);
        viewsIdMap.put(R.id.tv_title, 3);
        viewsIdMap.put(R.id.tv_dots, 4);
        viewsIdMap.put(R.id.ll_plan, 5);
        viewsIdMap.put(R.id.rtv_res1, 6);
        viewsIdMap.put(R.id.rtv_res2, 7);
        viewsIdMap.put(R.id.rtv_res3, 8);
        viewsIdMap.put(R.id.rtv_res4, 9);
        viewsIdMap.put(R.id.tv_plan_res_num, 10);
        viewsIdMap.put(R.id.btn_start, 11);
        viewsIdMap.put(R.id.iv_oa_qr_code, 12);
        viewsIdMap.put(R.id.iv_publish_step, 13);
        viewsIdMap.put(R.id.tv_oa_qr_code, 14);
        viewsIdMap.put(R.id.ll_bottom, 15);
        viewsIdMap.put(R.id.tv_screen_device_id, 16);
        viewsIdMap.put(R.id.tv_shop_name, 17);
        viewsIdMap.put(R.id.tv_admin_name, 18);
        // This is the last mapped slot, and the highest index here must stay one below the size
        // passed to mapBindings.
        viewsIdMap.put(R.id.pb_loading,19);
    }
}

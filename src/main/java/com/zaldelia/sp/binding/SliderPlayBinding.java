/*
 * Binds a slider playback layout rooted in a RelativeLayout, locating six child views by id and
 * handing them to AbstractSliderBinding. The public constructor fills a seven-slot array via
 * mapBindings and viewsIdMap. The private constructor casts and reorders the slots, clears the
 * root tag, sets itself as the root's binding and requests a first rebind. There are no variables,
 * so the rebind cycle only moves dirtyFlags from non-zero to zero under the object's lock.
 */
package com.zaldelia.sp.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaldelia.sp.R;
import com.daimajia.slider.library.SliderLayout;
import com.wangpm.enteranimation.EnterAnimLayout;

public class SliderPlayBinding extends AbstractSliderBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes;
    @Nullable
    private static final SparseIntArray viewsIdMap;
    private long dirtyFlags = -1L;
    @NonNull
    private final RelativeLayout rootLayout;

    public SliderPlayBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, includes, viewsIdMap));
    }

    private SliderPlayBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Positions follow id names: animLayout takes slot 2 (anim_fg), imageView takes slot 1
        // (iv_image), foregroundImage takes slot 3 (iv_image_fg) and sliderLayout takes slot 4.
        // Then tv_play_pos (6) comes before tv_time (5).
        super(bindingComponent, root, 0,  (EnterAnimLayout) bindings[2], (ImageView) bindings[1], (ImageView) bindings[3], (SliderLayout) bindings[4], (TextView) bindings[6], (TextView) bindings[5]);
        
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
            // The flag is true from construction until the first executeBindings, because it
            // starts at -1 and invalidateAll sets it to 1.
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
        viewsIdMap.put(R.id.iv_image, 1);
        viewsIdMap.put(R.id.anim_fg, 2);
        viewsIdMap.put(R.id.iv_image_fg, 3);
        viewsIdMap.put(R.id.slider, 4);
        viewsIdMap.put(R.id.tv_time, 5);
        // The six ids occupy slots 1 to 6, and with the root at 0 that gives the seven slots
        // requested above.
        viewsIdMap.put(R.id.tv_play_pos, 6);
    }
}

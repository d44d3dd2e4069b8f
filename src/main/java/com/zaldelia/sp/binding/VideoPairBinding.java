/*
 * Binds a layout with one ImageView and two VideoPlayer views under a RelativeLayout root, passing
 * them to AbstractVideoPairBinding. mapBindings builds a four-slot array from viewsIdMap. The
 * private constructor casts slots 1 to 3 into the parent, keeps slot 0 as the root, tags the root
 * with this binding and calls invalidateAll. A rebind only resets dirtyFlags, which is guarded by
 * synchronizing on the binding.
 */
package com.zaldelia.sp.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaldelia.sp.R;
import com.zaldelia.sp.view.play.player.VideoPlayer;

public class VideoPairBinding extends AbstractVideoPairBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes;
    @Nullable
    private static final SparseIntArray viewsIdMap;
    private long dirtyFlags = -1L;
    @NonNull
    private final RelativeLayout rootLayout;

    public VideoPairBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Four is the root in slot 0 plus the three mapped ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, includes, viewsIdMap));
    }

    private VideoPairBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 2 is videoPlayer1 and slot 3 is videoPlayer2. Both are VideoPlayer, so swapping
        // them would compile yet exchange the two players.
        super(bindingComponent, root, 0,  (ImageView) bindings[1], (VideoPlayer) bindings[2], (VideoPlayer) bindings[3]);
        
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
        // Returns true for any id without keeping the value.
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
        viewsIdMap.put(R.id.videoPlayer1, 2);
        // The slot numbers here must match the indices cast in the private constructor.
        viewsIdMap.put(R.id.videoPlayer2, 3);
    }
}

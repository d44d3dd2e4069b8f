package com.zaldelia.sp.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.zaldelia.sp.binding.RootBindingImpl;

/**
 * Binding for the first user-guide page, a static page: only its root RelativeLayout is bound.
 */
public class ViewUserGuideZeroBinding extends RootBindingImpl {
    public ViewUserGuideZeroBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}

package com.zaldelia.sp.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/**
 * Binding for the new-screen layout; its views are those of AbstractAddScreenBinding.
 */
public class FragmentScreenNewBinding extends AbstractAddScreenBinding {
    public FragmentScreenNewBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}

package com.zaldelia.sp.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/**
 * Binding for the last user-guide page, which holds the same add-screen views as the new-screen
 * layout (see AbstractAddScreenBinding).
 */
public class ViewUserGuideTwoBinding extends AbstractAddScreenBinding {
    public ViewUserGuideTwoBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}

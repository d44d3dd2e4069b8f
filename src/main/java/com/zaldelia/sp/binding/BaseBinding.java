/*
 * Binding base for layouts with no exposed child views. It only forwards its arguments to
 * ViewDataBinding.
 */
package com.zaldelia.sp.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class BaseBinding extends ViewDataBinding {
    protected BaseBinding(Object _bindingComponent, View _root, int _localFieldCount) {
        super(_bindingComponent, _root, _localFieldCount);
    }
}

/*
 * Binding base that exposes the loading layout's progress bar, RotateTextView and notice TextView
 * as final non-null fields. Each field is assigned once in the constructor. LoadingBindingImpl
 * looks these views up by ID and passes them in.
 */
package com.zaldelia.sp.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.zaldelia.sp.view.common.RotateTextView;

public abstract class LoadingBinding extends ViewDataBinding {
    @NonNull
    public final ProgressBar pbLoading;
    @NonNull
    public final RotateTextView tvDev;
    @NonNull
    public final TextView tvNotice;
    protected LoadingBinding(Object _bindingComponent, View _root, int _localFieldCount, FrameLayout flContainer, ProgressBar pbLoading, RotateTextView tvDev, TextView tvNotice) {
        super(_bindingComponent, _root, _localFieldCount);
        this.pbLoading = pbLoading;
        this.tvDev = tvDev;
        this.tvNotice = tvNotice;
    }
}

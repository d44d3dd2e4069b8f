/*
 * Base binding type for a web page with a loading bar that holds a ProgressBar and a DWebView as
 * public final fields, assigned by the constructor.
 */
package com.zaldelia.sp.binding;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import wendu.dsbridge.DWebView;

public abstract class AbstractWebLoadingBinding extends ViewDataBinding {
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final DWebView webView;

    /**
     * The progress bar comes before the web view here, and subclasses cast their lookup results to
     * match this order.
     */
    protected AbstractWebLoadingBinding(Object bindingComponent, View root, int localFieldCount, ProgressBar progressBar, DWebView webView) {
        super(bindingComponent, root, localFieldCount);
        this.progressBar = progressBar;

        this.webView = webView;
    }
}

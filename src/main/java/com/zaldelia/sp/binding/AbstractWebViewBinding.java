/*
 * Data-binding base that holds a non-null WebView for a layout whose only exposed view is the web
 * view. A subclass supplies that view to the constructor.
 */
package com.zaldelia.sp.binding;

import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class AbstractWebViewBinding extends ViewDataBinding {
    @NonNull
    public final WebView webview;
    protected AbstractWebViewBinding(Object _bindingComponent, View _root, int _localFieldCount, WebView webview) {
        super(_bindingComponent, _root, _localFieldCount);
        this.webview = webview;
    }
}

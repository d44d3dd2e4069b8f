/*
 * Binding base for a web page layout. It exposes a loading ProgressBar and the WebView as final
 * non-null fields, set once by the constructor from views that WebViewBindingImpl finds by ID.
 */
package com.zaldelia.sp.binding;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class WebViewBinding extends ViewDataBinding {
    @NonNull
    public final ProgressBar pbLoading;
    @NonNull
    public final WebView webview;
    protected WebViewBinding(Object _bindingComponent, View _root, int _localFieldCount, ProgressBar pbLoading, WebView webview) {
        super(_bindingComponent, _root, _localFieldCount);
        this.pbLoading = pbLoading;
        this.webview = webview;
    }
}

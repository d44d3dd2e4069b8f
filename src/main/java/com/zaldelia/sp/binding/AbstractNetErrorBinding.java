/*
 * Base binding type that exposes the loading indicator, retry button and tip text of a
 * network-error screen as public final fields. A subclass fills them once through the constructor
 * with views it has already located.
 */
package com.zaldelia.sp.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.zaldelia.sp.view.common.AppBannerView;
import com.wang.avi.AVLoadingIndicatorView;

public abstract class AbstractNetErrorBinding extends ViewDataBinding {
    @NonNull
    public final AVLoadingIndicatorView loadingView;
    @NonNull
    public final Button retryButton;
    @NonNull
    public final TextView tipText;

    /**
     * Stores loadingView, retryButton and tipText from their parameter positions. A subclass must
     * pass its casts in exactly this order, since position alone decides which widget lands in
     * which field.
     */
    protected AbstractNetErrorBinding(Object bindingComponent, View root, int localFieldCount, AVLoadingIndicatorView loadingView, Button retryButton, ImageView netErrorIcon, AppBannerView appBanner, TextView tipsOne, TextView tipText, TextView titleText) {
        super(bindingComponent, root, localFieldCount);
        this.loadingView = loadingView;
        this.retryButton = retryButton;
        this.tipText = tipText;
    }
}

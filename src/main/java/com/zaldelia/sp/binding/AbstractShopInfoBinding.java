package com.zaldelia.sp.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.zaldelia.sp.view.common.AppBannerView;

/**
 * Expiry-screen binding base. Keeps the five text views the screen fills: expiry date, title, shop
 * name, device id and admin phone. The QR image, bottom row, banner, assistant and message lines
 * are passed in but not kept.
 */
public abstract class AbstractShopInfoBinding extends ViewDataBinding {
    @NonNull
    public final TextView phoneText;
    @NonNull
    public final TextView expireText;
    @NonNull
    public final TextView deviceIdText;
    @NonNull
    public final TextView shopNameText;
    @NonNull
    public final TextView titleText;

    protected AbstractShopInfoBinding(Object bindingComponent, View root, int localFieldCount, ImageView qrImage, LinearLayout bottomLayout, TextView phoneText, AppBannerView appBanner, TextView assistText, TextView expireText, TextView msgText, TextView deviceIdText, TextView shopNameText, TextView titleText) {
        super(bindingComponent, root, localFieldCount);
        this.phoneText = phoneText;
        this.expireText = expireText;
        this.deviceIdText = deviceIdText;
        this.shopNameText = shopNameText;
        this.titleText = titleText;
    }
}

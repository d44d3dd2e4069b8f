/*
 * Base binding type for a QR code screen that holds the QR image and three text views as public
 * final fields. They are assigned once in the constructor from views a subclass has already looked
 * up and cast.
 */
package com.zaldelia.sp.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.zaldelia.sp.view.common.AppBannerView;

public abstract class AbstractQrCodeBinding extends ViewDataBinding {
    @NonNull
    public final ImageView qrImage;
    @NonNull
    public final TextView titleText;
    @NonNull
    public final TextView subtitleText;
    @NonNull
    public final TextView footerText;

    /**
     * Each field gets whatever view the subclass passes in that position, and nothing checks the
     * field names against the view ids, so titleText need not be a view with a title id.
     */
    protected AbstractQrCodeBinding(Object bindingComponent, View root, int localFieldCount, ImageView qrImage, LinearLayout qrCodeLayout, AppBannerView appBanner, TextView titleText, TextView communicationText, TextView subtitleText,TextView footerText) {
        super(bindingComponent, root, localFieldCount);
        this.qrImage = qrImage;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.footerText = footerText;
    }
}

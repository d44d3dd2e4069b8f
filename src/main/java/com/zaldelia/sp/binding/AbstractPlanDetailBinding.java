package com.zaldelia.sp.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.zaldelia.sp.view.common.AppBannerView;
import com.zaldelia.sp.view.common.ResThumbView;

/**
 * Screen-info binding base. Keeps the views the info screen changes: the plan row (container, four
 * thumbnails, resource count, start button), the idle view (publish-step image, and the official
 * account QR caption and image as idleTitle and idleDesc), the title, the expiry tip, the loading
 * bar and the bottom lines. The banner, the dots and the bottom row itself are not kept.
 */
public abstract class AbstractPlanDetailBinding extends ViewDataBinding {
    @NonNull
    public final Button btnStart;
    @NonNull
    public final ImageView idleDesc;
    @NonNull
    public final ImageView ivPublishStep;
    @NonNull
    public final LinearLayout planContainer;
    @NonNull
    public final ProgressBar loadingView;
    @NonNull
    public final ResThumbView thumb1;
    @NonNull
    public final ResThumbView thumb2;
    @NonNull
    public final ResThumbView thumb3;
    @NonNull
    public final ResThumbView thumb4;
    @NonNull
    public final TextView tvAdminPhone;
    @NonNull
    public final TextView tvExpireTip;
    @NonNull
    public final TextView idleTitle;
    @NonNull
    public final TextView tvResNum;
    @NonNull
    public final TextView tvDeviceId;
    @NonNull
    public final TextView tvShopName;
    @NonNull
    public final TextView tvTitle;

    protected AbstractPlanDetailBinding(Object bindingComponent, View root, int localFieldCount, Button btnStart, ImageView idleDesc, ImageView ivPublishStep, LinearLayout bottomLayout, LinearLayout planContainer, ProgressBar loadingView, ResThumbView thumb1, ResThumbView thumb2, ResThumbView thumb3, ResThumbView thumb4, TextView tvAdminPhone, AppBannerView appBanner, TextView dotsText, TextView tvExpireTip, TextView idleTitle, TextView tvResNum, TextView tvDeviceId, TextView tvShopName, TextView tvTitle) {
        super(bindingComponent, root, localFieldCount);
        this.btnStart = btnStart;
        this.idleDesc = idleDesc;
        this.ivPublishStep = ivPublishStep;
        this.planContainer = planContainer;
        this.loadingView = loadingView;
        this.thumb1 = thumb1;
        this.thumb2 = thumb2;
        this.thumb3 = thumb3;
        this.thumb4 = thumb4;
        this.tvAdminPhone = tvAdminPhone;
        this.tvExpireTip = tvExpireTip;
        this.idleTitle = idleTitle;
        this.tvResNum = tvResNum;
        this.tvDeviceId = tvDeviceId;
        this.tvShopName = tvShopName;
        this.tvTitle = tvTitle;
    }
}

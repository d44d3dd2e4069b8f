/*
 * Custom RelativeLayout that inflates the banner layout into itself and fills its version text
 * with the formatted app version name during construction; all the other constructors lead to the
 * three-argument one, where this happens.
 */
package com.zaldelia.sp.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.zaldelia.sp.R;
import com.zaldelia.sp.utils.AppUtils;

public class AppBannerView extends RelativeLayout {
    public AppBannerView(Context context) {
        this(context, null);
    }

    public AppBannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AppBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater factory = LayoutInflater
                .from(context);
        // With attachToRoot true, the layout's views become children of this view, and the
        // returned view is this layout, so the lookup below searches the inflated children.
        View view = factory.inflate(R.layout.view_app_banner, this, true);

        TextView textView = view.findViewById(R.id.tv_app_version);
        String version = String.format(getResources().getString(R.string.app_version_f), AppUtils.getAppVersionName());
        textView.setText(version);
    }

    @RequiresApi(api = 21)
    public AppBannerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this(context, attrs, defStyleAttr);
    }
}

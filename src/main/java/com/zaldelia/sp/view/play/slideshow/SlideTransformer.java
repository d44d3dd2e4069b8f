/*
 * Scales pager pages by their offset from center, so the centered slide is full size and its
 * neighbors shrink to 90 percent. transformPage is the method the pager calls. onTransform is a
 * separate variant that also tilts pages around the Y axis.
 */
package com.zaldelia.sp.view.play.slideshow;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class SlideTransformer implements ViewPager.PageTransformer {
    private float maxScale = 0.9f;

    @Override
    public void transformPage(View page, float position) {
        // Pages a full width or more away sit at the minimum scale.
        if (position < -1 || position >= 1) {
            // 缩小后的倍数
            page.setScaleX(maxScale);
            page.setScaleY(maxScale);
        } else {
    // 缩小后的倍数 = 1- 滑动倍数
            float scale = 1 - Math.abs(position);
// 控制缩放边界在[maxScale,1.0f]
            scale = scale < maxScale ? maxScale : scale;
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }

    protected void onTransform(View page, float position) {
        float scaleXY = Math.max(maxScale, 1 - Math.abs(position));
// 控制旋转范围
        float rotate = 20 * Math.abs(position);
        if (position < -1) {
        } else if (position < 0) {
            page.setScaleX(scaleXY);
            page.setScaleY(scaleXY);
            page.setRotationY(rotate);
        } else if (position >= 0 && position < 1) {
            page.setScaleX(scaleXY);
            page.setScaleY(scaleXY);
            page.setRotationY(-rotate);
        } else if (position >= 1) {
            page.setScaleX(scaleXY);
            page.setScaleY(scaleXY);
            page.setRotationY(-rotate);
        }
    }
}

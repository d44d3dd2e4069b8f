/*
 * Thumbnail tile that shows one PlanContent item through a data-bound layout. setResItem first
 * hides every part except the main image. It then switches on catId to show an image, an image
 * with a mark, styled text, an image with a picture-in-picture overlay, or a web label. The last
 * item shown is kept so that unchanged image URLs are not reloaded. resetView hides all parts.
 */
package com.zaldelia.sp.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.databinding.DataBindingUtil;

import com.zaldelia.sp.R;
import com.zaldelia.sp.binding.ResThumbBinding;
import com.zaldelia.sp.view.play.PlanContent;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;

public class ResThumbView extends RelativeLayout {
    /**
     * The item shown by the previous setResItem call; null until the first call. It is compared
     * with the next item to skip reloading an image whose URL has not changed.
     */
    private PlanContent mPlanContent;
    private ResThumbBinding binding;

    public ResThumbView(Context context) {
        this(context, null);
    }

    public ResThumbView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ResThumbView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The layout is attached to this view, and binding keeps references to its child views.
        binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.view_res_thumb, this, true);
    }

    @RequiresApi(api = 21)
    public ResThumbView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.view_res_thumb, this, true);
    }

    /**
     * mPlanContent is kept, so a following setResItem with the same URL makes ivThumb visible
     * again without a new load.
     */
    public void resetView() {
        binding.ivThumb.setVisibility(GONE);
        binding.imageMark.setVisibility(GONE);
        binding.pipNormalFrame.setVisibility(GONE);
        binding.pipLargeFrame.setVisibility(GONE);
        binding.tvText.setVisibility(GONE);
        binding.ivPipNormal.setVisibility(GONE);
        binding.ivPipLarge.setVisibility(GONE);
    }

    public void setResItem(PlanContent planContent) {
        // All parts are reset first so that only what the matching case turns on is shown. ivThumb
        // starts visible, and cases 3 and 6 hide it.
        binding.ivThumb.setVisibility(VISIBLE);
        binding.imageMark.setVisibility(GONE);
        binding.pipNormalFrame.setVisibility(GONE);
        binding.pipLargeFrame.setVisibility(GONE);
        binding.tvText.setVisibility(GONE);
        binding.ivPipNormal.setVisibility(GONE);
        binding.ivPipLarge.setVisibility(GONE);

        // The transforms apply in order: center crop first, then GlideRoundTransform(4).
        RequestOptions options = new RequestOptions().transform(new CenterCrop(), new GlideRoundTransform(4));
        Context context = getContext();
        // A catId outside 1 to 6 leaves only ivThumb visible, still holding whatever image it had.
        switch (planContent.catId) {
            case 1:
                // The URL is compared with the previous item's resUrl even when that item had
                // another catId. For example, "a.jpg" after "a.jpg" skips the load and keeps the
                // current image.
                if (mPlanContent == null || !planContent.resUrl.equals(mPlanContent.resUrl))
                    Glide.with(context).load(planContent.resUrl)
                            .apply(options)
                            .into(binding.ivThumb);
                break;
            case 2:
                if (mPlanContent == null || !planContent.thumbImg.equals(mPlanContent.thumbImg))
                    Glide.with(context).load(planContent.thumbImg)
                            .apply(options)
                            .into(binding.ivThumb);
                // Case 2 shows the same kind of thumbnail as case 5, plus the mark overlay.
                binding.imageMark.setVisibility(VISIBLE);
                break;

            case 3:
                binding.ivThumb.setVisibility(GONE);
                binding.tvText.setVisibility(VISIBLE);
                // A textStyle other than 0 or 1 shows the text view with its previous text,
                // background and colours.
                if (planContent.textStyle == 0) {
                    binding.tvText.setBackgroundResource(R.drawable.bg_black);
                    binding.tvText.setText(planContent.text);
                    binding.tvText.setTextColor(context.getResources().getColor(R.color.zimu_red_border));
                    binding.tvText.setShadowLayer(4f, 0, 0, context.getResources().getColor(R.color.red_font));
                } else if (planContent.textStyle == 1) {
                    binding.tvText.setBackgroundResource(R.drawable.bg_red);
                    binding.tvText.setText(planContent.text);
                    binding.tvText.setTextColor(context.getResources().getColor(R.color.white));
                    binding.tvText.setShadowLayer(4f, 0, 0, context.getResources().getColor(R.color.white));
                }
                break;

            case 4:
                // Unlike cases 1, 2 and 5, this case loads its images on every call, with no URL
                // comparison.
                Glide.with(context).load(planContent.fpImageUrl)
                        .apply(options)
                        .into(binding.ivThumb);
                //fpStyle 为 0 或 1 时显示对应样式的小窗
                if (planContent.fpStyle == 0) {
                    binding.pipNormalFrame.setVisibility(VISIBLE);
                    binding.ivPipNormal.setVisibility(VISIBLE);
                    Glide.with(context).load(planContent.fpVideoThumbImg)
                            .apply(options)
                            .into(binding.ivPipNormal);
                } else if (planContent.fpStyle == 1) {
                    binding.pipLargeFrame.setVisibility(VISIBLE);
                    binding.ivPipLarge.setVisibility(VISIBLE);
                    Glide.with(context).load(planContent.fpVideoThumbImg)
                            .apply(options)
                            .into(binding.ivPipLarge);
                }
                break;
            case 5:
                if (mPlanContent == null || !planContent.thumbImg.equals(mPlanContent.thumbImg))
                    Glide.with(context).load(planContent.thumbImg)
                            .apply(options)
                            .into(binding.ivThumb);
                break;
            case 6:
                binding.ivThumb.setVisibility(GONE);
                binding.tvText.setVisibility(VISIBLE);
                binding.tvText.setBackgroundResource(R.drawable.bg_green);
                binding.tvText.setText("网页");
                // setTextSize(float) uses sp units. No other case resets the size, so a later text
                // item keeps size 40.
                binding.tvText.setTextSize(40);
                binding.tvText.setTextColor(context.getResources().getColor(R.color.white));
                break;
        }

        // The item is stored after every case, including an unmatched catId, and becomes the
        // reference for the next comparison.
        mPlanContent = planContent;
    }
}

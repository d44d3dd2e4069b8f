/*
 * Supplies slide pages to a ViewPager as an endless loop. Items are only ever appended, and once
 * any exist the page count becomes Integer.MAX_VALUE. Each requested position maps back onto the
 * list by remainder. Each page inflates an image layout and loads its picture with rounded
 * corners. The inflated view is also the pager's key object, so destroying a page removes that
 * same view.
 */
package com.zaldelia.sp.view.play.slideshow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.zaldelia.sp.R;
import com.zaldelia.sp.utils.ConvertUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

public class SlideShowAdapter extends PagerAdapter {
    private List<SlideItem> dataList = new ArrayList<>();
    private Context context;

    public SlideShowAdapter(Context context) {
        this.context = context;
    }

    public void setSlideItemList(List<SlideItem> dataList) {
        // Null or empty input is ignored; otherwise the items are added after any already held
        // rather than replacing them.
        if (dataList != null && dataList.size() > 0) {
            this.dataList.addAll(dataList);
            notifyDataSetChanged();
        }
    }

    /**
     * Reporting Integer.MAX_VALUE pages lets the pager scroll practically without end in both
     * directions from a large start page. With no items yet there are no pages.
     */
    @Override
    public int getCount() {
// 基本不可能被滑完
        return dataList.isEmpty() ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Matches because instantiateItem returns the inflated view itself as the key.
        return view == o;
    }

    @Nullable
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_image_slideshow, container, false);
        // Remainder folds the huge pager position onto the list, e.g. position 30001 with 3 items
        // gives index 1.
        SlideItem data = dataList.get(position % dataList.size());
        ImageView imageView = view.findViewById(R.id.iv_slide_image);
        // Corner radius is 10 dp converted to pixels.
        RequestOptions requestOptions = new RequestOptions().transform(new RoundedCorners(ConvertUtils.dp2px(10)));
        Glide.with(context).load(data.imageUrl).apply(requestOptions).into(imageView);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view returned by instantiateItem, so it can be cast and removed
        // directly.
        container.removeView((View) object);
    }
}

/*
 * Wraps a slide pager and three indicator bars in a frame, and can advance the slides on a timer.
 * Callers set items and options, then call start. Start attaches the adapter and transformer,
 * jumps deep into the adapter's huge page count so either direction can be swiped, and begins
 * auto-play if it is enabled. One runnable reposts itself through the handler to move one page per
 * interval, and touches pause it on down and restart it on release. Each selected page, whether
 * reached by swipe or by timer, resizes and recolors the bars by position modulo three.
 */
package com.zaldelia.sp.view.play.slideshow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.zaldelia.sp.R;
import com.zaldelia.sp.common.WeakHandler;
import com.zaldelia.sp.utils.ConvertUtils;

import java.util.ArrayList;
import java.util.List;

public class SlideShowView extends FrameLayout {
    private Context context;
    private SlideViewPager slideViewPager;
    private SlideTransformer slideTransformer;
    private SlideShowAdapter slideShowAdapter;
    private boolean autoPlay = false;
    /**
     * Delay between automatic advances in milliseconds, as passed to postDelayed; 5000 is five
     * seconds.
     */
    private int slideDuration = 5000;
    private int currentItem = 1;
    private List<SlideItem> slideItemList = new ArrayList<>();
    private WeakHandler handler = new WeakHandler();
    /**
     * Always three bars; updateIndicator cycles through them by page position, not by slide count.
     */
    private ImageView[] indicatorViews = new ImageView[3];

    public SlideShowView(@NonNull Context context) {
        this(context, null);
    }

    public SlideShowView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideShowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        slideShowAdapter = new SlideShowAdapter(context);
        slideTransformer = new SlideTransformer();
        View contentView = LayoutInflater.from(context).inflate(R.layout.view_slideshow, this, true);
        slideViewPager = contentView.findViewById(R.id.slide_view_pager);
        indicatorViews[0] = contentView.findViewById(R.id.iv_indicator1);
        indicatorViews[1] = contentView.findViewById(R.id.iv_indicator2);
        indicatorViews[2] = contentView.findViewById(R.id.iv_indicator3);
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public int getSlideDuration() {
        return slideDuration;
    }

    public void setSlideDuration(int slideDuration) {
        this.slideDuration = slideDuration;
    }

    public List<SlideItem> getSlideItemList() {
        return slideItemList;
    }

    public void setSlideItemList(List<SlideItem> slideItemList) {
        this.slideItemList = slideItemList;
        // The list kept here is what the timer checks for having more than one slide; the adapter
        // receives the same items to display.
        slideShowAdapter.setSlideItemList(slideItemList);
    }

    public void start() {
        // Keeps three pages on each side alive so neighbors exist while the transformer scales
        // them.
        slideViewPager.setOffscreenPageLimit(3);
        slideViewPager.setFocusable(true);
        slideViewPager.setAdapter(slideShowAdapter);
        slideViewPager.setPageTransformer(false, slideTransformer);
        // Starts far from page zero. With 4 items the pager opens at 40000, which is item 0 and
        // leaves room to swipe backwards. With no items the target is 0 and the count is 0.
        slideViewPager.setCurrentItem(slideItemList.size() * 1000 * 10);

// 自动播放
        if (autoPlay) {
            startAutoPlay();
        }

        // Added after the jump, so the initial setCurrentItem does not reach this listener and the
        // bars are not updated for the first page.
        slideViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateIndicator(position);
            }

            @Override

            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    public void startAutoPlay() {
        // Removing first leaves at most one pending advance, so repeated calls or touch releases
        // do not stack timers.
        handler.removeCallbacks(task);
        handler.postDelayed(task, slideDuration);
    }

    public void stopAutoPlay() {
        handler.removeCallbacks(task);
    }

    private final Runnable task = new Runnable() {
        @Override
        public void run() {
            // A single slide never advances. Both conditions are re-read on each tick, so clearing
            // autoPlay ends the loop at the next run without reposting.
            if (slideItemList.size() > 1) {
                if (autoPlay) {
                    // Advances one page from wherever the pager is now, including after a manual
                    // swipe.
                    currentItem = slideViewPager.getCurrentItem() + 1;
                    slideViewPager.setCurrentItem(currentItem, true);
                    updateIndicator(currentItem);
                    handler.postDelayed(task, slideDuration);
                }
            }
        }
    };

    private void updateIndicator(int position) {
        // Position modulo three picks the lit bar, e.g. page 40001 gives index 2.
        int index = position % indicatorViews.length;
        for (int i = 0; i < indicatorViews.length; i++) {
            ViewGroup.LayoutParams layoutParams = indicatorViews[i].getLayoutParams();
            // The active bar is 12 dp wide and the others 7 dp, converted to pixels before
            // assignment.
            layoutParams.width = ConvertUtils.dp2px((i == index) ? 12 : 7);
            indicatorViews[i].setLayoutParams(layoutParams);
            if (i == index) {
                indicatorViews[i].setBackgroundColor(context.getResources().getColor(R.color.white));
            } else {
                indicatorViews[i].setBackgroundColor(context.getResources().getColor(R.color.gray_light));
            }
        }
    }

    @Override

    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches only affect the timer when auto-play is on.
        if (autoPlay) {
            int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_OUTSIDE:
                    startAutoPlay();
                    break;
                case MotionEvent.ACTION_DOWN:
                    stopAutoPlay();
                    break;
            }
        }
        // The event is always passed on, so the pager still receives swipes.
        return super.dispatchTouchEvent(ev);
    }

}

/* Stand-in for the slider library's SliderLayout (the served build lacks getTransformerSpan and needs the old support library). */
package com.daimajia.slider.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its slides in a looping ViewPagerEx, each page change taking getTransformerSpan() ms
 * under the chosen transformer, with a dot indicator. While auto-cycling it moves on to the next
 * slide every duration ms (on the main thread), from the last slide back to the first.
 * Listeners see slide positions, from 0 to the slide count - 1.
 */
public class SliderLayout extends FrameLayout {
    /** Page transition effects. */
    public enum Transformer {
        Default, Accordion, Background2Foreground, CubeIn, DepthPage, Fade, FlipHorizontal, FlipPage,
        Foreground2Background, RotateDown, RotateUp, Stack, Tablet, ZoomIn, ZoomOut, ZoomOutSlide
    }

    /** Where the indicator sits. */
    public enum PresetIndicators {
        /**
         * Only this position exists in this stub; the library's PresetIndicators also offers the
         * left and right bottom corners and the three top positions.
         */
        Center_Bottom(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        final int gravity;

        PresetIndicators(int gravity) {
            this.gravity = gravity;
        }
    }

    /** The pager holds the slides this many times over; it is re-centred before it runs out. */
    private static final int LAPS = 200;
    private static final int TRANSFORMER_SPAN = 1100;
    private final List<BaseSliderView> slides = new ArrayList<>();
    private final List<ViewPagerEx.OnPageChangeListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Auto-cycling keeps going while the slider is being touched; the library pauses it on touch
     * and resumes it later.
     */
    private final Runnable cycle = () -> {
        moveTo(getCurrentPosition() + 1);
        startAutoCycle();
    };
    private final ViewPagerEx pager;
    private final PagerIndicator indicator;
    private long duration = 4000;
    private Transformer transformer = Transformer.Default;
    /** Set while the pager is rebuilt or re-centred, which listeners don't see. */
    private boolean silent;

    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return slides.size() < 2 ? slides.size() : slides.size() * LAPS;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = slides.get(position % slides.size()).getView();
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    };

    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPagerEx(context, TRANSFORMER_SPAN);
        pager.setAdapter(adapter);
        pager.setPageTransformer(true, this::transform);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (!silent) for (ViewPagerEx.OnPageChangeListener l : listeners) l.onPageScrolled(slide(position), positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                indicator.show(slides.size(), slide(position));
                if (!silent) for (ViewPagerEx.OnPageChangeListener l : listeners) l.onPageSelected(slide(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (!silent) for (ViewPagerEx.OnPageChangeListener l : listeners) l.onPageScrollStateChanged(state);
            }
        });
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new PagerIndicator(context);
        addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, PresetIndicators.Center_Bottom.gravity));
    }

    /** Milliseconds one page change takes. */
    public int getTransformerSpan() {
        return TRANSFORMER_SPAN;
    }

    public void addSlider(BaseSliderView slider) {
        slides.add(slider);
        rebuild();
    }

    public void removeAllSliders() {
        slides.clear();
        rebuild();
    }

    /** Time from one slide change to the next while auto-cycling, in ms. */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /** Moves on every duration ms from now. */
    public void startAutoCycle() {
        handler.removeCallbacks(cycle);
        handler.postDelayed(cycle, duration);
    }

    public void stopAutoCycle() {
        handler.removeCallbacks(cycle);
    }

    public void setPresetTransformer(Transformer transformer) {
        this.transformer = transformer;
    }

    public void setPresetIndicator(PresetIndicators preset) {
        indicator.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, preset.gravity));
    }

    public void setIndicatorVisibility(PagerIndicator.IndicatorVisibility visibility) {
        indicator.setVisibility(visibility == PagerIndicator.IndicatorVisibility.Visible ? VISIBLE : INVISIBLE);
    }

    public void addOnPageChangeListener(ViewPagerEx.OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public int getCurrentPosition() {
        return slide(pager.getCurrentItem());
    }

    /** Moves forward (wrapping after the last slide) to the slide at position. */
    public void setCurrentPosition(int position) {
        // A position at or past the slide count wraps around here, and the pager only moves
        // forward; the library throws IllegalStateException for such a position.
        moveTo(position);
    }

    private int slide(int item) {
        return slides.isEmpty() ? 0 : item % slides.size();
    }

    /** Rebuilds the pages and shows the first slide, unseen by listeners. */
    private void rebuild() {
        silent = true;
        adapter.notifyDataSetChanged();
        pager.setCurrentItem(slides.size() < 2 ? 0 : slides.size() * LAPS / 2, false);
        silent = false;
        indicator.show(slides.size(), 0);
    }

    private void moveTo(int position) {
        int n = slides.size(), item = pager.getCurrentItem();
        if (n < 2) return;
        if (item + n >= adapter.getCount()) {
            item = n * LAPS / 2 + item % n;
            silent = true;
            pager.setCurrentItem(item, false);
            silent = false;
        }
        int step = ((position - item % n) % n + n) % n;
        if (step > 0) pager.setCurrentItem(item + step, true);
    }

    /** Applies the transformer to a page at position (0 shown, -1 left of it, 1 right of it). */
    private void transform(View page, float position) {
        float w = page.getWidth(), h = page.getHeight(), a = Math.abs(position);
        page.setAlpha(1);
        page.setTranslationX(0);
        page.setScaleX(1);
        page.setScaleY(1);
        page.setRotation(0);
        page.setRotationX(0);
        page.setRotationY(0);
        page.setPivotX(w / 2);
        page.setPivotY(h / 2);
        page.setCameraDistance(w * 8);
        if (a >= 1) return;
        float pinned = -w * position;
        switch (transformer) {
            case Accordion: page.setTranslationX(pinned); page.setPivotX(position < 0 ? 0 : w); page.setScaleX(1 - a); break;
            case Background2Foreground: if (position > 0) { page.setTranslationX(pinned); scale(page, 1 - a / 2); } break;
            case CubeIn: page.setPivotX(position > 0 ? 0 : w); page.setRotationY(90 * position); break;
            case DepthPage: if (position > 0) { page.setTranslationX(pinned); page.setAlpha(1 - a); scale(page, 1 - a / 4); } break;
            case Fade: page.setTranslationX(pinned); page.setAlpha(1 - a); break;
            case FlipHorizontal: page.setTranslationX(pinned); page.setRotationY(180 * position); page.setAlpha(a < 0.5f ? 1 : 0); break;
            case FlipPage: page.setTranslationX(pinned); page.setRotationX(180 * position); page.setAlpha(a < 0.5f ? 1 : 0); break;
            case Foreground2Background: if (position < 0) { page.setTranslationX(pinned); page.setAlpha(1 - a); scale(page, 1 - a / 2); } break;
            case RotateDown: page.setPivotY(h); page.setRotation(-15 * position); break;
            case RotateUp: page.setPivotY(0); page.setRotation(15 * position); break;
            case Stack: if (position > 0) page.setTranslationX(pinned); break;
            case Tablet: page.setRotationY(-30 * position); break;
            case ZoomIn: scale(page, 1 - a); break;
            case ZoomOut: page.setTranslationX(pinned); page.setAlpha(1 - a); scale(page, 1 + a); break;
            case ZoomOutSlide: page.setAlpha(1 - a / 2); scale(page, 1 - 0.15f * a); break;
            default: break;
        }
    }

    private static void scale(View page, float scale) {
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}

/* Stand-in for the slider library's BaseSliderView (served build needs the old support library): one slide. */
package com.daimajia.slider.library.SliderTypes;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * One slide of a SliderLayout: an image, loaded by Glide from its URL, and a description.
 */
public abstract class BaseSliderView {
    /** How the image fills the slide. */
    public enum ScaleType {
        Fit(ImageView.ScaleType.FIT_XY);

        final ImageView.ScaleType type;

        ScaleType(ImageView.ScaleType type) {
            this.type = type;
        }
    }

    protected final Context context;
    protected String description;
    private String url;
    private ScaleType scaleType = ScaleType.Fit;

    protected BaseSliderView(Context context) {
        this.context = context;
    }

    public BaseSliderView description(String description) {
        this.description = description;
        return this;
    }

    public BaseSliderView image(String url) {
        this.url = url;
        return this;
    }

    public BaseSliderView setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    /** Builds a new view of this slide (a looping pager may show a slide at two places). */
    public abstract View getView();

    /** A new image view loading this slide's image. */
    protected ImageView imageView() {
        ImageView view = new ImageView(context);
        view.setScaleType(scaleType.type);
        Glide.with(context).load(url).into(view);
        return view;
    }
}

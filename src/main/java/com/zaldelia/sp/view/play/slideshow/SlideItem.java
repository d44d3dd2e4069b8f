/*
 * Holds one slide: the image URL the adapter loads and a title.
 */
package com.zaldelia.sp.view.play.slideshow;

public class SlideItem {
    public String imageUrl;
    public String title;
}

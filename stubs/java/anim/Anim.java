/* Stand-in for the enter-animation library's anim.Anim (not served): one enter animation of an EnterAnimLayout. */
package anim;

import android.view.animation.Animation;

import com.wangpm.enteranimation.EnterAnimLayout;

/**
 * An enter animation of a layout's content, built by AnimBuilder.
 */
public class Anim {
    private final EnterAnimLayout layout;
    private final Animation animation;

    Anim(EnterAnimLayout layout, Animation animation) {
        this.layout = layout;
        this.animation = animation;
    }

    /** Plays the animation over durationMs milliseconds. */
    public void startAnimation(int durationMs) {
        animation.setDuration(durationMs);
        layout.startAnimation(animation);
    }
}

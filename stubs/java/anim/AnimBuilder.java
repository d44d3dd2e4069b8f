/* Stand-in for the enter-animation library's anim.AnimBuilder (not served): builds an enter animation by type. */
package anim;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.wangpm.enteranimation.EnterAnimLayout;

/**
 * Builds enter animations: each type brings the layout's content in by a scale, move, turn or
 * fade that resembles its name.
 */
public class AnimBuilder {
    private static final int SELF = Animation.RELATIVE_TO_SELF;

    /** The enter effects, named after slide-show transitions (blinds, wipe, box, ...). */
    public enum AnimType {
        BaiYeChuang, CaChu, HeZhuang, JieTi, LingXing, LunZi, PiLie, QieRu, QiPan, ShanXingZhanKai,
        ShiZiXingKuoZhan, SuiJiXianTiao, XiangNeiRongJie, YuanXingKuoZhan
    }

    public static Anim build(AnimType type, EnterAnimLayout layout) {
        return new Anim(layout, animation(type));
    }

    private static Animation animation(AnimType type) {
        switch (type) {
            case BaiYeChuang: return scale(1, 0, 0.5f, 0);                          // blinds: opens downwards
            case CaChu: return scale(0, 1, 0, 0.5f);                                // wipe from the left
            case HeZhuang: return scale(0, 0, 0.5f, 0.5f);                          // box from the centre
            case JieTi: return move(-1, -1);                                        // steps in from the top left
            case LingXing: return set(scale(0, 0, 0.5f, 0.5f), turn(45, 0.5f, 0.5f)); // diamond
            case LunZi: return set(turn(-180, 0.5f, 0.5f), new AlphaAnimation(0, 1)); // wheel
            case PiLie: return scale(0, 1, 0.5f, 0.5f);                             // splits open from the middle
            case QieRu: return move(0, 1);                                          // cuts in from below
            case QiPan: return set(move(-1, 0), new AlphaAnimation(0, 1));          // checkerboard across
            case ShanXingZhanKai: return turn(-90, 0.5f, 1);                        // fans open from the bottom
            case ShiZiXingKuoZhan: return set(scale(0, 0, 0.5f, 0.5f), new AlphaAnimation(0, 1)); // cross grows
            case SuiJiXianTiao: return scale(1, 0, 0.5f, 0.5f);                     // lines open from the middle
            case XiangNeiRongJie: return new AlphaAnimation(0, 1);                  // dissolves in
            default: return set(scale(0, 0, 0.5f, 0.5f), turn(-90, 0.5f, 0.5f));   // circle grows
        }
    }

    private static Animation scale(float fromX, float fromY, float pivotX, float pivotY) {
        return new ScaleAnimation(fromX, 1, fromY, 1, SELF, pivotX, SELF, pivotY);
    }

    private static Animation move(float fromX, float fromY) {
        return new TranslateAnimation(SELF, fromX, SELF, 0, SELF, fromY, SELF, 0);
    }

    private static Animation turn(float fromDegrees, float pivotX, float pivotY) {
        return new RotateAnimation(fromDegrees, 0, SELF, pivotX, SELF, pivotY);
    }

    private static Animation set(Animation first, Animation second) {
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(first);
        set.addAnimation(second);
        return set;
    }
}

/*
 * One prize entry of PlanContent.prizeOption, with its rate and count.
 */
package com.zaldelia.sp.view.play;

import androidx.annotation.Keep;

@Keep
public class PrizeOption {
    public int type;
    public String name;
    public String title;
    public float rate;
    public int num;
}

/*
 * Pairs an update timestamp with a list of scheduled plans.
 */
package com.zaldelia.sp.view.play;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class PlanInfo {
    public long updateTime;
    public List<PlanItem> planList;
}

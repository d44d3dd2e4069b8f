/*
 * Parsed from the prize response and sent to the page as JSON.
 */
package com.zaldelia.sp.view.play;

import androidx.annotation.Keep;

/**
 * 抽奖结果
 */
@Keep
public class PrizeResult {
    public int id;
    public int type;
    public String name;
    public String title;
}

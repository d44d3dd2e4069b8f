package com.zaldelia.sp.view.play;

/**
 * 抽奖结果
 */
public class PrizeResult {
}

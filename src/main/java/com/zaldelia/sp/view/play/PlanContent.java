/*
 * Holds one plan's content after the fragments parse PlanItem.content into it. The fp fields drive
 * the video fragment's video, image and thumbnails, shopPage is the web fragment's page, and
 * bgMusicUrl is its looping background music.
 */
package com.zaldelia.sp.view.play;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class PlanContent {
    public int tid;
    public int version;
    public int catId;
    public String bgMusicTitle;
    public String bgMusicUrl;
    public String title;
    public String thumbImg;
    public int bgMusicDuration;
    public int transInterval;
    public String transName;
    public int transId;
    public String resUrl;
    public String shopPage;
    public String text;  // 广告内容文字
    public int textStyle; // 广告内容文字样式
    public int syncPlay; // 多屏互动时，是否同步

    public String fpVideoThumbImg;
    public String fpVideoUrl;
    public String fpImageUrl;
			      /**
			       * In PlanVideoFragment, 0 selects videoPlayer1 and any other value selects
			       * videoPlayer2.
			       */
			      public int fpStyle;

    public String customerPage;
    public List<PrizeOption> prizeOption; // 奖品

}

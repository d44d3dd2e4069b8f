/*
 * One scheduled plan; its content string is JSON that the play fragments parse into PlanContent.
 */
package com.zaldelia.sp.view.play;

import androidx.annotation.Keep;

@Keep
public class PlanItem {
    public int id;
    public long userId;
    public int catId;
    public long createTime;
    public long updateTime;
    public String repeat;
    public long startTime;
    public long endTime;
    public int state;
    public String catName;
    public String content;
}

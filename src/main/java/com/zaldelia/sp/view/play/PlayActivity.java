/*
 * Plays a screen's schedule of plan items in three areas: a main fragment container and bottom and
 * top scrolling text bars. Plan lists arrive through ScreenViewModel LiveData. applyPlanList sorts
 * them into one list per area and restarts each area's WeakHandler. Each handler uses
 * MSG_WHAT_PLAY to rotate to its next on-time plan and MSG_WHAT_PLAN_EDGE to recheck plan
 * boundaries at every whole minute. Each area keeps a current plan and one reusable PlayRecord,
 * which is closed and handed to PlayRecordManager whenever another plan replaces it. onCreate must
 * build the handlers before onResume starts observers, polling and playback, and onPause stops the
 * main handler and writes open records.
 */
package com.zaldelia.sp.view.play;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.zaldelia.sp.AppFlags;
import com.zaldelia.sp.R;
import com.zaldelia.sp.base.ActivityStack;
import com.zaldelia.sp.base.BaseFragment;
import com.zaldelia.sp.base.ScreenPowerActivity;
import com.zaldelia.sp.binding.MarqueeBinding;
import com.zaldelia.sp.common.PlayRecord;
import com.zaldelia.sp.common.PollInfo;
import com.zaldelia.sp.common.Resp;
import com.zaldelia.sp.common.ScreenDetail;
import com.zaldelia.sp.common.WeakHandler;
import com.zaldelia.sp.data.PlayRecordManager;
import com.zaldelia.sp.data.Profile;
import com.zaldelia.sp.data.remote.ApiRequest;
import com.zaldelia.sp.utils.BarUtils;
import com.zaldelia.sp.utils.LogUtils;
import com.zaldelia.sp.utils.ToastUtils;
import com.zaldelia.sp.utils.Utils;
import com.zaldelia.sp.utils.VideoCacheUtils;
import com.zaldelia.sp.view.common.AMapLoc;
import com.zaldelia.sp.view.common.ScreenViewModel;
import com.zaldelia.sp.view.home.MainActivity;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 播放界面，支持滚动字幕 <br/>
 * <pre>
 * 处理各类节目的播放和播放记录
 * 显示通知
 * 视频缓存校验
 * 处理推送消息
 * </pre>
 */
public class PlayActivity extends ScreenPowerActivity implements Handler.Callback {
    // 轮询屏幕状态
    public static final int MSG_WHAT_POLL = 1001;
    // 播放消息
    private static final int MSG_WHAT_PLAY = 1002;
    // 显示通知栏
    private static final int MSG_WHAT_SHOW_NOTICE = 1003;
    // 节目边界处理
    private static final int MSG_WHAT_PLAN_EDGE = 1004;
    /**
     * Only the two marquee handlers act on this code, and they advance on it only when their area
     * has more than one plan. Nothing in this class sends it; the marquee views are given those
     * handlers through setHandler.
     */
    private static final int MSG_WHAT_PASS_END = 1000;
    /**
     * A new instance replaces each of these fields every time its kind of plan is shown. Comparing
     * them by reference with currentFragment tells which kind is on screen before a
     * fragment-specific call is made.
     */
    private SlideShowFragment imageFragment;
    private TextShowFragment textFragment;
    private VideoPlayFragment videoFragment;
    private PlanVideoFragment fpFragment;
    private PlanWebFragment prizeFragment;
    private WebPlayFragment webFragment;
    /**
     * The fragment last added to or replaced in fl_container. playNext removes it and sets it to
     * null when the main area has nothing to play.
     */
    private BaseFragment currentFragment;
    /**
     * A non-null current plan means the matching PlayRecord holds an open start time. That record
     * is closed and written when the plan is replaced or when releasePlayRecords runs.
     */
    private PlanItem currentPlan;
    private PlanItem currentSecondMarqueePlan;
    private PlanItem currentMarqueePlan;
    /**
     * One record object per area is mutated in place. initViews sets the screen and shop fields
     * once, and each plan switch overwrites planId, plan and the times.
     */
    private PlayRecord planRecord;
    private PlayRecord secondMarqueeRecord;
    private PlayRecord marqueeRecord;
    /**
     * Created only when isAmapEnabled is true; onStop and onDestroy use it under the same check.
     */
    private AMapLoc locator;

    /**
     * Each text bar has its own handler because the three areas reuse the same message codes.
     * Clearing or sending MSG_WHAT_PLAY or MSG_WHAT_PLAN_EDGE for one bar therefore leaves the
     * other areas alone.
     */
    private WeakHandler secondMarqueeHandler;
    private WeakHandler marqueeHandler;

    private MarqueeBinding binding;

    /**
     * Set in onCreate, so the first fragment shown is added to the empty container. Every show
     * method then resets it, so later fragments use replace.
     */
    private boolean addFragmentMode;

    private ScreenDetail screenDetail;

    /**
     * Main-area handler, built with this activity as its callback. It also carries the notice-hide
     * and status-poll messages.
     */
    private WeakHandler handler;

    private ScreenViewModel screenViewModel;

    // Fragment切换列表
    private List<PlanItem> imagePlans = new ArrayList<>();
    /**
     * Main plans found off-time by playNext. When its size equals imagePlans' size, every main
     * plan has been counted as off-time and the main area is cleared. applyPlanList empties it.
     */
    private List<PlanItem> skippedPlans = new ArrayList<>();
    // 文字滚动
    private List<PlanItem> secondMarqueePlans = new ArrayList<>();
    /**
     * Plans shown in the bottom bar (transId 1); secondMarqueePlans holds the top bar (transId 2).
     */
    private List<PlanItem> marqueePlans = new ArrayList<>();
    /**
     * Persisted through Profile; initViews replaces this default with the stored value when one
     * exists.
     */
    private PlanInfo planInfo = new PlanInfo();
    /**
     * Each index starts at -1 so the first increment in its play method selects element 0.
     */
    private int planIndex = -1;
    private int secondMarqueeIndex = -1;
    private int marqueeIndex = -1;

    /**
     * Set once the user taps ignore on the onDisplayReady dialog; after that the dialog is no
     * longer built.
     */
    private boolean errorIgnored = false;

    /**
     * Set by onPause only when the activity is finishing, and cleared again in onResume. While
     * set, returnToMain does nothing and the poll message stops the main handler.
     */
    private boolean exiting = false;

    /**
     * Counts DPAD_CENTER and MENU presses, resetting to 0 on the fifth.
     */
    private int keyPressCount = 0;

    /// ======= 轮询处理
    private Observer<PollInfo> pollObserver = pollInfo -> {
        // Applies a poll result only when screen detail with poll settings is loaded. pollFlag 1
        // triggers a new plan-list fetch. The flag, the interval and the receive time in epoch
        // seconds are then saved back through Profile.
        if (screenDetail != null && screenDetail.poll != null) {
            if (pollInfo.pollFlag == 1) {
                screenViewModel.getPlanList();
            }
            screenDetail.poll.pollFlag = pollInfo.pollFlag;
            screenDetail.poll.lastUpdateTime = System.currentTimeMillis() / 1000L;
            screenDetail.poll.pollInterval = pollInfo.pollInterval;
            Profile.saveScreenDetail(screenDetail);
        }
    };
    /// ======回调处理
    private Observer<List<PlanItem>> planObserver = planList -> {
        // An empty or missing list clears both the working and the stored plans, then leaves for
        // MainActivity.
        if (planList == null || planList.size() == 0) {
            if (imagePlans != null) {
                imagePlans.clear();
            }
            if (planInfo.planList != null) {
                planInfo.planList.clear();
            }
            Profile.savePlanInfo(planInfo);
            returnToMain();
            return;
        }
        //计划列表变化时切换计划
        if (isPlanListChanged(planInfo.planList, planList)) {
            // Only a changed list is applied, so a repeat of the same list does not restart every
            // area from its first plan.
            applyPlanList(planList);
            planInfo.planList = planList;
            // The first item's updateTime serves as the stamp that isPlanListChanged compares next
            // time.
            planInfo.updateTime = planList.get(0).updateTime;
            Profile.savePlanInfo(planInfo);
        }
    };

    // 按类别分组节目数据：主节目、顶部文字滚动、底部文字滚动
    private void applyPlanList(List<PlanItem> planList) {
        // Resetting all three indices to -1 makes every area start again from its first plan.
        planIndex = -1;
        marqueeIndex = -1;
        secondMarqueeIndex = -1;
        imagePlans.clear();
        secondMarqueePlans.clear();
        marqueePlans.clear();
        skippedPlans.clear();
        for (PlanItem item : planList) {
            List<PlanItem> plans = null;
            // Main plans are those whose catId is not 3, and text plans with transId 0 or less
            // also go to the main area. transId 2 goes to the top bar and 1 to the bottom bar. Any
            // other positive transId leaves plans null, so a text plan with transId 5 is dropped.
            PlanContent content = Utils.json2Object(item.content, PlanContent.class);
            if (item.catId != 3) {
                plans = imagePlans;
            } else {
                if (content.transId > 0) {
                    //1:底部滚动, 2:顶部滚动
                    if (content.transId == 2) {
                        plans = secondMarqueePlans;
                    } else if (content.transId == 1) {
                        plans = marqueePlans;
                    }
                } else {
                    //0:无过渡效果则在正中间播
                    plans = imagePlans;
                }
            }
            if (plans != null) {
                plans.add(item);
            }
        }
        // Each MSG_WHAT_PLAN_EDGE handling queues the next one. Without removing the queued ones
        // first, sending here would start a second minute loop on the same handler.
        handler.removeMessages(MSG_WHAT_PLAY);
        handler.removeMessages(MSG_WHAT_PLAN_EDGE);
        handler.sendEmptyMessage(MSG_WHAT_PLAY);
        handler.sendEmptyMessage(MSG_WHAT_PLAN_EDGE);
        secondMarqueeHandler.removeMessages(MSG_WHAT_PLAY);
        secondMarqueeHandler.removeMessages(MSG_WHAT_PLAN_EDGE);
        secondMarqueeHandler.sendEmptyMessage(MSG_WHAT_PLAY);
        secondMarqueeHandler.sendEmptyMessage(MSG_WHAT_PLAN_EDGE);
        marqueeHandler.removeMessages(MSG_WHAT_PLAY);
        marqueeHandler.removeMessages(MSG_WHAT_PLAN_EDGE);
        marqueeHandler.sendEmptyMessage(MSG_WHAT_PLAY);
        marqueeHandler.sendEmptyMessage(MSG_WHAT_PLAN_EDGE);
    }

    /**
     * 判断计划是否有变化 <br/>
     *
     * @return 有变化返回true；否则返回false
     */
    private boolean isPlanListChanged(List<PlanItem> oldPlanList, List<PlanItem> newPlanList) {
        // Null or empty lists on either side count as a change. Otherwise only the list size and
        // the first item's updateTime are compared, not each item. For example, two lists of three
        // items with equal first-item stamps are equal, unless planIndex is still -1.
        if (newPlanList == null || oldPlanList == null
                || newPlanList.size() == 0 || oldPlanList.size() == 0) {
            return true;
        }
        if (newPlanList.size() != oldPlanList.size()) {
            return true;
        }
        if (newPlanList.get(0).updateTime != oldPlanList.get(0).updateTime) {
            return true;
        }
        // planIndex stays -1 after applyPlanList and onResume until playNext first runs. A list
        // arriving before then is applied again even if its stamp matches.
        if (planIndex < 0) {
            return true;
        }
        return false;
    }

    private boolean isAmapEnabled() {
        // Returns a build flag that gates location tracking.
        return AppFlags.releaseEnabled;
    }

    /**
     * 检查屏幕数据、店铺和有效期，不可用时显示提示并回到MainActivity <br/>
     */
    private boolean isScreenAvailable() {
        // expireTime is in seconds and is scaled to milliseconds before comparing. For example,
        // 100 becomes 100000 ms, so the screen counts as available up to and including that
        // instant. Any failure shows its notice for 30 s and leaves for MainActivity.
        int resId;
        if (screenDetail == null) {
            resId = R.string.notice_data_null;
        } else {
            Calendar calendar = Calendar.getInstance();
            if (screenDetail.shop != null) {
                if (calendar.getTimeInMillis() <= screenDetail.screen.expireTime * 1000L) {
                    return true;
                }
                resId = R.string.notice_has_expired;
            } else {
                resId = R.string.notice_no_shop;
            }
        }
        showNotice(resId, 30);
        returnToMain();
        return false;
    }

    private void initViews(){
        // The handlers are created before onResume sends them messages; the marquee ones are
        // lambdas that read this activity's lists and fields when a message arrives.
        handler = new WeakHandler(this);
        //底部文字滚动
        marqueeHandler = new WeakHandler(msg -> {
            switch (msg.what) {
                case MSG_WHAT_PASS_END:
                case MSG_WHAT_PLAY:
                    // MSG_WHAT_PASS_END moves to the next bottom marquee only when there is
                    // more than one, so a single marquee keeps its text. MSG_WHAT_PLAY always
                    // moves on, even with one plan.
                    if (msg.what == MSG_WHAT_PASS_END && marqueePlans.size() > 1) {
                        playNextMarquee();
                    } else if (msg.what == MSG_WHAT_PLAY) {
                        playNextMarquee();
                    }
                    break;
                case MSG_WHAT_PLAN_EDGE:
                    PlanItem planItem = currentMarqueePlan;
                    if (planItem != null && screenViewModel.isPlanEndAtNow(planItem)) {
                        playNextMarquee();
                    }
                    for (PlanItem checkPlan : marqueePlans) {
                        if (screenViewModel.isPlanOnTime(checkPlan) && isVersionSupported(checkPlan)
                                && screenViewModel.isPlanStartAtNow(checkPlan)) {
                            showMarqueePlan(checkPlan);
                            break;
                        }
                    }
                    // 下一整分钟再检查节目边界
                    long nextMinuteDelay = (60L - Calendar.getInstance().getTimeInMillis() / 1000L % 60L) * 1000L;
                    // Delay to the next whole minute from the epoch seconds: at 1000 s, 1000 % 60
                    // = 40, so (60 - 40) * 1000 = 20000 ms.
                    marqueeHandler.sendEmptyMessageDelayed(MSG_WHAT_PLAN_EDGE, nextMinuteDelay);
                    break;
            }
            return false;
        });
        //顶部文字滚动
        secondMarqueeHandler = new WeakHandler(msg -> {
            switch (msg.what) {
                case MSG_WHAT_PASS_END:
                case MSG_WHAT_PLAY:
                    if (msg.what == MSG_WHAT_PASS_END && secondMarqueePlans.size() > 1) {
                        playNextSecondMarquee();
                    } else if (msg.what == MSG_WHAT_PLAY) {
                        playNextSecondMarquee();
                    }
                    break;
                case MSG_WHAT_PLAN_EDGE:
                    PlanItem planItem = currentSecondMarqueePlan;
                    if (planItem != null && screenViewModel.isPlanEndAtNow(planItem)) {
                        playNextSecondMarquee();
                    }
                    for (PlanItem checkPlan : secondMarqueePlans) {
                        if (screenViewModel.isPlanOnTime(checkPlan) && isVersionSupported(checkPlan)
                                && screenViewModel.isPlanStartAtNow(checkPlan)) {
                            showSecondMarqueePlan(checkPlan);
                            break;
                        }
                    }
                    // 下一整分钟再检查节目边界
                    long nextMinuteDelay = (60L - Calendar.getInstance().getTimeInMillis() / 1000L % 60L) * 1000L;
                    secondMarqueeHandler.sendEmptyMessageDelayed(MSG_WHAT_PLAN_EDGE, nextMinuteDelay);
                    break;
                default:
                    break;
            }
            return false;
        });
        // The ViewModel is scoped to this activity and must exist before onResume registers
        // observers and before any handler message calls into it.
        screenViewModel = ViewModelProviders.of(this).get(ScreenViewModel.class);
        //获取当前屏幕设置
        screenDetail = Profile.getScreenDetail();

        //播放计划
        planInfo = Profile.getPlanInfo();
        // With no stored plan info, an empty list is used so that later list checks find an empty
        // list instead of null.
        if (planInfo == null) {
            planInfo = new PlanInfo();
            planInfo.planList = new ArrayList<>();
        }

        // start amap location
        if (isAmapEnabled()) {
            locator = new AMapLoc(getApplicationContext());
            locator.startLocation();
        }
        // All three records get the same screen and shop identity, and only when shop detail is
        // loaded. Without it, isScreenAvailable sends the activity back to MainActivity on resume.
        planRecord = new PlayRecord();
        marqueeRecord = new PlayRecord();
        secondMarqueeRecord = new PlayRecord();
        if (screenDetail != null && screenDetail.shop != null) {
            planRecord.userId = screenDetail.screen.userId;
            planRecord.deviceId = screenDetail.screen.deviceId;
            planRecord.screenId = screenDetail.screen.id;
            planRecord.screenName = screenDetail.screen.screenName;
            planRecord.shopId = screenDetail.shop.id;
            planRecord.shopName = screenDetail.shop.shopName;
            marqueeRecord.userId = screenDetail.screen.userId;
            marqueeRecord.deviceId = screenDetail.screen.deviceId;
            marqueeRecord.screenId = screenDetail.screen.id;
            marqueeRecord.screenName = screenDetail.screen.screenName;
            marqueeRecord.shopId = screenDetail.shop.id;
            marqueeRecord.shopName = screenDetail.shop.shopName;

            secondMarqueeRecord.userId = screenDetail.screen.userId;
            secondMarqueeRecord.deviceId = screenDetail.screen.deviceId;
            secondMarqueeRecord.screenId = screenDetail.screen.id;
            secondMarqueeRecord.screenName = screenDetail.screen.screenName;
            secondMarqueeRecord.shopId = screenDetail.shop.id;
            secondMarqueeRecord.shopName = screenDetail.shop.shopName;
        }
    }

    /**
     * 设置Fragment为add模式 <br/>
     */
    private void setAddFragmentMode() {
        // Called from onCreate after initViews, so only the first fragment shown uses add.
        this.addFragmentMode = true;
    }

    /**
     * Only URLs longer than 10 characters are checked. Streams (ending in m3u8, containing
     * ".m3u8?", or starting with rtmp) return true at once without touching the cache. Other URLs
     * are registered with VideoCacheUtils, and their state is read back.
     */
    private boolean isVideoPlayable(PlanItem planItem) {
        PlanContent content = Utils.json2Object(planItem.content, PlanContent.class);
        int videoState = 0;
        if (content.resUrl != null && content.resUrl.length() > 10) {
            if (!(content.resUrl.endsWith("m3u8") || content.resUrl.contains(".m3u8?") || content.resUrl.startsWith("rtmp"))) {
                VideoCacheUtils.addOrUpdateVideoCache(content.resUrl, false);
                videoState = VideoCacheUtils.checkVideoPlay(content.resUrl);
            } else {
                return true;
            }
        }
        // When both URLs are present, the fpVideoUrl state overwrites the resUrl state, so the
        // second video alone decides the result.
        if (content.fpVideoUrl != null && content.fpVideoUrl.length() > 10) {
            VideoCacheUtils.addOrUpdateVideoCache(content.fpVideoUrl, false);
            videoState = VideoCacheUtils.checkVideoPlay(content.fpVideoUrl);
        }
        // The cache check codes 300 (cannot cache) and 400 (invalid) each show a 10 s notice and
        // retry playback after 10 s. Any result above 200 is not playable. With no usable URL,
        // videoState stays 0 and the plan counts as playable.
        if (videoState == VideoCacheUtils.CAN_NOT_CACHE) {
            showNotice(R.string.video_can_not_cache, 10);
            handler.sendEmptyMessageDelayed(MSG_WHAT_PLAY, 10000);
        }
        if (videoState == VideoCacheUtils.FILE_INVALID) {
            showNotice(R.string.video_invalid, 10);
            handler.sendEmptyMessageDelayed(MSG_WHAT_PLAY, 10000);
        }
        return videoState <= VideoCacheUtils.PLAY_TO_CACHE;
    }

    /// ========== 基础业务处理
    private void showMarqueePlan(PlanItem planItem) {
        // textStyle 1 selects the red background and any other value the black one. The marquee
        // view gets marqueeHandler so it can send messages back to this area.
        binding.rlBottom.setVisibility(View.VISIBLE);
        PlanContent content = Utils.json2Object(planItem.content, PlanContent.class);
        if (content.textStyle == 1) {
            binding.rlBottom.setBackgroundResource(R.color.marquee_bg_red);
        } else {
            binding.rlBottom.setBackgroundResource(R.color.marquee_bg_black);
        }
        binding.marqueeBottom.setRotation(0);
        binding.marqueeBottom.setText(content.text);
        binding.marqueeBottom.setTextStyle(content.textStyle);
        binding.marqueeBottom.setHandler(marqueeHandler);
        //更新播放记录
        if (currentMarqueePlan != null) {
            //补充结束时间
            marqueeRecord.endTime = System.currentTimeMillis() / 1000;
            // The record's creation time equals its end time, both in epoch seconds. The previous
            // plan's record is written before the fields are reused for the new plan.
            marqueeRecord.createTime = marqueeRecord.endTime;
            PlayRecordManager.addRecord(marqueeRecord);
        }
        currentMarqueePlan = planItem;
        //节目开始时间
        marqueeRecord.startTime = System.currentTimeMillis() / 1000;
        marqueeRecord.planId = currentMarqueePlan.id;
        // The whole plan is stored as a JSON snapshot alongside its id.
        marqueeRecord.plan = Utils.obj2Json(currentMarqueePlan).toJSONString();
    }

    /**
     * 播放底部文字走动计划 <br/>
     *
     * @return true: 设定时间内，有可播放计划，且播放成功; false: 设定时间内没有可播放的计划，停止播放
     */
    private boolean playNextMarquee() {
        // The first loop only checks that at least one plan is on time and supported; it does not
        // choose one. The index then moves a single step. An off-time pick posts an immediate
        // MSG_WHAT_PLAY, so the handler walks the list one message at a time until it reaches an
        // on-time plan.
        boolean hasMarquee = false;
        if (marqueePlans.size() > 0) {
            for (PlanItem checkPlan : marqueePlans) {
                if (screenViewModel.isPlanOnTime(checkPlan)) {
                    if (isVersionSupported(checkPlan)) {
                        hasMarquee = true;
                        break;
                    }
                }
            }
        }
        //当前时间段没有滚动计划
        if (!hasMarquee) {
            binding.rlBottom.setVisibility(View.GONE);
            binding.marqueeBottom.setText("");
            return false;
        }

        marqueeIndex++;
        // Wraps the index around the list: -1 becomes 0, and with three plans, 3 % 3 = 0 returns
        // to the first.
        marqueeIndex = marqueeIndex % marqueePlans.size();
        PlanItem nextMarquee = marqueePlans.get(marqueeIndex);
        if (!screenViewModel.isPlanOnTime(nextMarquee)) {
            // The bar stays hidden only until the queued message tries the next plan.
            marqueeHandler.sendEmptyMessage(MSG_WHAT_PLAY);
            binding.rlBottom.setVisibility(View.GONE);
            binding.marqueeBottom.setText("");
            return false;
        }

        // An on-time plan with an unsupported version hides the bar, shows a 20 s notice, and
        // retries 20 s later instead of at once.
        if (!isVersionSupported(nextMarquee)) {
            showNotice(R.string.plan_not_support, 20);
            binding.rlBottom.setVisibility(View.GONE);
            binding.marqueeBottom.setText("");
            marqueeHandler.sendEmptyMessageDelayed(MSG_WHAT_PLAY, 20000);
            return false;
        }
        showMarqueePlan(nextMarquee);
        return true;
    }

    /**
     * 播放顶部文字走动计划 <br/>
     *
     * @return true: 设定时间内，有可播放计划，且播放成功; false: 设定时间内没有可播放的计划，停止播放
     */
    private boolean playNextSecondMarquee() {
        // Same rotation as playNextMarquee, applied to the top bar and its own index.
        boolean hasSecondMarquee = false;
        if (secondMarqueePlans.size() > 0) {
            for (PlanItem checkPlan : secondMarqueePlans) {
                if (screenViewModel.isPlanOnTime(checkPlan)) {
                    if (isVersionSupported(checkPlan)) {
                        hasSecondMarquee = true;
                        break;
                    }
                }
            }
        }
        //没有时间段计划
        if (!hasSecondMarquee) {
            binding.rlTop.setVisibility(View.GONE);
            binding.marqueeTop.setText("");
            return false;
        }

        secondMarqueeIndex ++;
        secondMarqueeIndex = secondMarqueeIndex % secondMarqueePlans.size();
        PlanItem nextMarquee = secondMarqueePlans.get(secondMarqueeIndex);
        if (!screenViewModel.isPlanOnTime(nextMarquee)) {
            secondMarqueeHandler.sendEmptyMessage(MSG_WHAT_PLAY);
            binding.rlTop.setVisibility(View.GONE);
            binding.marqueeTop.setText("");
            return false;
        }

        if (!isVersionSupported(nextMarquee)) {
            showNotice(R.string.plan_not_support, 20);
            binding.rlTop.setVisibility(View.GONE);
            binding.marqueeTop.setText("");
            secondMarqueeHandler.sendEmptyMessageDelayed(MSG_WHAT_PLAY, 20000);
            return false;
        }
        showSecondMarqueePlan(nextMarquee);
        return true;
    }

    /**
     * Returns true only when a fragment is shown. Only then is the previous main record closed and
     * a new one opened. catId 3 reaches here only for text plans that applyPlanList placed in the
     * main area.
     */
    private boolean playPlan(PlanItem planItem) {
        switch (planItem.catId) {
            case 1:
                // Reference comparison: with a single image plan, playNext or the edge check hands
                // back the same object, and the running slideshow is kept instead of rebuilt.
                if (currentPlan == planItem) {
                    return false;
                }
                showImageFragment(planItem);
                break;
            case 2:
                if (isVideoPlayable(planItem)) {
                    showVideoFragment(planItem);
                } else {
                    return false;
                }
                break;
            case 3:
                showTextFragment(planItem);
                break;
            case 4:
                if (isVideoPlayable(planItem)) {
                    showFpFragment(planItem);
                } else {
                    return false;
                }
                break;
            case 5:
                showActivityFragment(planItem);
                break;
            case 6:
                showWebFragment(planItem);
                break;
            // An unknown catId shows a notice for 20 s and retries playback after 20 s. A plan not
            // shown leaves the current plan and its record as they are.
            default:
                showNotice(R.string.plan_not_support, 20);
                handler.sendEmptyMessageDelayed(MSG_WHAT_PLAY, 20000);
                return false;
        }
        // Closing the old record after the fragment switch ties its end time to the moment the new
        // plan appears.
        if (currentPlan != null) {
            planRecord.endTime = System.currentTimeMillis() / 1000;
            planRecord.createTime = planRecord.endTime;
            PlayRecordManager.addRecord(planRecord);
        }
        currentPlan = planItem;
        planRecord.startTime = System.currentTimeMillis() / 1000;
        planRecord.planId = currentPlan.id;
        planRecord.plan = Utils.obj2Json(currentPlan).toJSONString();
        return true;
    }

    /**
     * Mirrors showMarqueePlan for the top bar, its record and secondMarqueeHandler.
     */
    private void showSecondMarqueePlan(PlanItem planItem) {
        binding.rlTop.setVisibility(View.VISIBLE);

        PlanContent content = Utils.json2Object(planItem.content, PlanContent.class);
        if (content.textStyle == 1) {
            binding.rlTop.setBackgroundResource(R.color.marquee_bg_red);
        } else {
            binding.rlTop.setBackgroundResource(R.color.marquee_bg_black);
        }
        binding.marqueeTop.setRotation(0);
        binding.marqueeTop.setText(content.text);
        binding.marqueeTop.setTextStyle(content.textStyle);
        binding.marqueeTop.setHandler(secondMarqueeHandler);
        if (currentSecondMarqueePlan != null) {
            //补充结束时间
            secondMarqueeRecord.endTime = System.currentTimeMillis() / 1000;
            secondMarqueeRecord.createTime = secondMarqueeRecord.endTime;
            PlayRecordManager.addRecord(secondMarqueeRecord);
        }
        currentSecondMarqueePlan = planItem;
        //节目开始时间
        secondMarqueeRecord.startTime = System.currentTimeMillis() / 1000;
        secondMarqueeRecord.planId = currentSecondMarqueePlan.id;
        secondMarqueeRecord.plan = Utils.obj2Json(currentSecondMarqueePlan).toJSONString();
    }

    /**
     * The delay is in seconds and becomes milliseconds for the hide message. Each call queues its
     * own hide message without removing earlier ones.
     */
    private void showNotice(int resId, int delay) {
        showNoticeText(getResources().getString(resId), delay);
    }
    private void showNoticeText(String message, int delay) {
        binding.tvNotice.setVisibility(View.VISIBLE);
        binding.tvNotice.setText(message);
        handler.sendEmptyMessageDelayed(MSG_WHAT_SHOW_NOTICE, delay * 1000);
    }

    /**
     * Each show method builds a new fragment, adds or replaces it in fl_container, and records it
     * as currentFragment. commitAllowingStateLoss lets the commit run even after the activity
     * state has been saved, where commit would throw.
     */
    private void showActivityFragment(PlanItem planItem){
        prizeFragment = null;
        prizeFragment = PlanWebFragment.newInstance("activity");
        prizeFragment.setPlanItem(planItem);
        FragmentTransaction transaction;
        if (addFragmentMode) {
            transaction = getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fl_container, prizeFragment);
        } else {
            transaction = getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fl_container, prizeFragment);
        }
        transaction.commitAllowingStateLoss();
        addFragmentMode = false;
        currentFragment = prizeFragment;
    }
    private void showFpFragment(PlanItem planItem) {
        fpFragment = null;
        fpFragment = PlanVideoFragment.newInstance("fp");
        fpFragment.setPlanItem(planItem);
        FragmentTransaction transaction;
        if (addFragmentMode) {
            transaction = getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fl_container, fpFragment);
        } else {
            transaction = getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fl_container, fpFragment);
        }
        transaction.commitAllowingStateLoss();
        addFragmentMode = false;
        currentFragment = fpFragment;
    }
    /**
     * A slideshow needs the screen settings. If none are in memory or in Profile, this returns
     * without touching the container.
     */
    private void showImageFragment(PlanItem planItem) {
        if (screenDetail == null) {
            screenDetail = Profile.getScreenDetail();
            if (screenDetail == null) {
                return;
            }
        }
        imageFragment = null;
        imageFragment = SlideShowFragment.newInstance("image");
        imageFragment.setPlan(planItem);
        imageFragment.updateScreen(screenDetail.screen);
        FragmentTransaction transaction;
        if (addFragmentMode) {
            transaction = getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fl_container, imageFragment);
        } else {
            transaction = getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fl_container, imageFragment);
        }
        transaction.commitAllowingStateLoss();
        addFragmentMode = false;
        currentFragment = imageFragment;
    }
    private void showTextFragment(PlanItem planItem) {
        textFragment = null;
        textFragment = TextShowFragment.newInstance("text");
        textFragment.setPlan(planItem);
        FragmentTransaction transaction;
        if (addFragmentMode) {
            transaction = getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fl_container, textFragment);
        } else {
            transaction = getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fl_container, textFragment);
        }
        transaction.commitAllowingStateLoss();
        addFragmentMode = false;
        currentFragment = textFragment;
    }
    private void showVideoFragment(PlanItem planItem) {
        videoFragment = null;
        videoFragment = VideoPlayFragment.newInstance("video");
        videoFragment.setPlanItem(planItem);
        FragmentTransaction transaction;
        if (addFragmentMode) {
            transaction = getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fl_container, videoFragment);
        } else {
            transaction = getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fl_container, videoFragment);
        }
        transaction.commitAllowingStateLoss();
        addFragmentMode = false;
        currentFragment = videoFragment;
    }
    private void showWebFragment(PlanItem planItem) {
        webFragment = null;
        webFragment = WebPlayFragment.newInstance("web");
        webFragment.setPlanItem(planItem);
        FragmentTransaction transaction;
        if (addFragmentMode) {
            transaction = getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fl_container, webFragment);
        } else {
            transaction = getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fl_container, webFragment);
        }
        transaction.commitAllowingStateLoss();
        addFragmentMode = false;
        currentFragment = webFragment;
    }

    /**
     * Closes all three open records with the current time and nulls the current plans. The next
     * show call therefore opens a fresh record instead of writing the same one again.
     */
    private void releasePlayRecords() {
        if (currentPlan != null) {
            planRecord.endTime = System.currentTimeMillis() / 1000;
            planRecord.createTime = planRecord.endTime;
            PlayRecordManager.addRecord(planRecord);
            currentPlan = null;
        }
        if (currentMarqueePlan != null) {
            //补充结束时间
            marqueeRecord.endTime = System.currentTimeMillis() / 1000;
            marqueeRecord.createTime = marqueeRecord.endTime;
            PlayRecordManager.addRecord(marqueeRecord);
            currentMarqueePlan = null;
        }
        if (currentSecondMarqueePlan != null) {
            //补充结束时间
            secondMarqueeRecord.endTime = System.currentTimeMillis() / 1000;
            secondMarqueeRecord.createTime = secondMarqueeRecord.endTime;
            PlayRecordManager.addRecord(secondMarqueeRecord);
            currentSecondMarqueePlan = null;
        }
    }

    /**
     * 清除任务Activity, 跳转到MainActivity
     */
    private void returnToMain() {
        // Finishes this activity through ActivityStack, then starts MainActivity unless a
        // MainActivity that is not destroyed is already on top. A destroyed one on top still gets
        // a new instance.
        if (exiting || isFinishing()) {
            return;
        }
        ActivityStack.getInstance().finishActivity(this);
        Activity topActivity = ActivityStack.getInstance().getTopActivity();
        Intent intent;
        if (topActivity instanceof MainActivity) {
            if (topActivity.isDestroyed()) {
                intent = new Intent(getApplicationContext(), MainActivity.class);
            } else {
                return;
            }
        } else {
            intent = new Intent(getApplicationContext(), MainActivity.class);
        }
        startActivity(intent);
    }

    // ======= 基础业务处理

    /**
     * 返回当前时间段的节目列表 <br/>
     *
     * @return 返回当前时间段内，可以播放的节目
     */
    public List<PlanItem> getOnTimePlans() {
        // Filters the main plans by on-time and supported version, keeping their list order.
        List<PlanItem> onTimePlans = new ArrayList<>();
        for (PlanItem planItem : imagePlans) {
            if (screenViewModel.isPlanOnTime(planItem)) {
                if (isVersionSupported(planItem)) {
                    onTimePlans.add(planItem);
                }
            }
        }
        return onTimePlans;
    }

    /**
     * Versions up to 4 are playable: a plan with version 5 returns false.
     */
    public boolean isVersionSupported(PlanItem planItem) {
        // planMax : 计划最大版本支持
        int planMax = 4;
        PlanContent content = Utils.json2Object(planItem.content, PlanContent.class);
        if (content.version <= planMax) {
            return true;
        }
        return false;
    }

    /**
     * 开始下一个计划 <br/>
     */
    public boolean playNext() {
        // Leaves for MainActivity only when all three lists are empty, or when every main plan is
        // skipped and both text lists are empty. If only the main area has nothing to play, its
        // fragment is removed and the text bars keep running. Example: three plans with only the
        // third on time, index -1: plans 0 and 1 are skipped one message each, then plan 2 plays.
        LogUtils.d("play next:" + planIndex);
        if (this.imagePlans == null || this.imagePlans.size() == 0) {
            if (this.secondMarqueePlans == null || this.secondMarqueePlans.size() == 0) {
                if (this.marqueePlans == null || this.marqueePlans.size() == 0) {
                    LogUtils.e("没有播放计划");
                    currentPlan = null;
                    currentMarqueePlan = null;
                    currentSecondMarqueePlan = null;
                    returnToMain();
                    return false;
                }
            }
        }
        // skippedPlans shrinks only when a skipped plan is found on time again. If all three main
        // plans are off-time, three messages fill it and this check then holds.
        if (skippedPlans.size() == this.imagePlans.size()) {
            if (this.secondMarqueePlans == null || this.secondMarqueePlans.size() == 0) {
                if (this.marqueePlans == null || this.marqueePlans.size() == 0) {
                    LogUtils.e("当前没有合适的播放计划");
                    currentPlan = null;
                    currentMarqueePlan = null;
                    currentSecondMarqueePlan = null;
                    returnToMain();
                    return false;
                }
            }
        }

        // Reached when the text bars still have plans but the main area has none to play.
        if (this.imagePlans == null || this.imagePlans.size() == 0 || skippedPlans.size() == this.imagePlans.size()) {
            if (currentFragment != null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .remove(currentFragment)
                        .commitAllowingStateLoss();
                currentFragment = null;
            }
            return false;
        }

        planIndex += 1;
        if (this.imagePlans.size() != 0) {
            planIndex = planIndex % this.imagePlans.size();
        }
        PlanItem nextPlan = this.imagePlans.get(planIndex);
        // An off-time plan posts an immediate MSG_WHAT_PLAY instead of recursing, so the next plan
        // is tried on a later message.
        if (!screenViewModel.isPlanOnTime(nextPlan)) {
            if (!skippedPlans.contains(nextPlan)) {
                skippedPlans.add(nextPlan);
            }
            handler.sendEmptyMessage(MSG_WHAT_PLAY);
            return false;
        } else {
            if (skippedPlans.contains(nextPlan)) {
                // A skipped plan coming back on time resets ScreenViewModel.manualPlay, which back
                // presses and the stop-display push set to true.
                ScreenViewModel.manualPlay = false;
                skippedPlans.remove(nextPlan);
            }
        }

        if (binding.flContainer.getVisibility() != View.VISIBLE) {
            binding.flContainer.setVisibility(View.VISIBLE);
        }

        // An unsupported plan shows a 20 s notice and retries after 20 s; it is not added to
        // skippedPlans.
        if (!isVersionSupported(nextPlan)) {
            showNotice(R.string.plan_not_support, 20);
            handler.sendEmptyMessageDelayed(MSG_WHAT_PLAY, 20000);
            return false;
        }
        return playPlan(nextPlan);
    }

    // ======== 事件处理

    @Override
    public void onStatusChanged(int status) {
        // Every status value triggers the plan fetch and the toast; status is only passed to the
        // superclass.
        super.onStatusChanged(status);

        //网络恢复重新拉取计划
        screenViewModel.getPlanList();

        //提示网络恢复正常
        ToastUtils.showLong(R.string.we_net_reconnected);
    }

    @Override
    public void onDisplayReady() {
        super.onDisplayReady();
        // The dialog appears on each display-ready event until the user taps the ignore button.
        if (!errorIgnored) {
            AlertDialog.Builder builder = new AlertDialog.Builder(PlayActivity.this);
            builder.setMessage(R.string.we_error_msg);
            builder.setPositiveButton(R.string.we_error_ignore, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    errorIgnored = true;
                }
            });
            builder.show();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_WHAT_SHOW_NOTICE:
                binding.tvNotice.setVisibility(View.INVISIBLE);
                break;
            case MSG_WHAT_PLAY:
                playNext();
                break;
            case MSG_WHAT_PLAN_EDGE:
                //解决节目边界问题
                if (currentFragment != null) {
                    // The current fragment is notified on every edge tick, before the plan
                    // boundary checks.
                    currentFragment.onResumeComplete();
                }
                PlanItem planItem = currentPlan;
                // These direct playPlan calls leave planIndex and skippedPlans unchanged, so the
                // next rotation continues from the old index.
                if (planItem != null && screenViewModel.isPlanEndAtNow(planItem)) {
                    playNext();
                }
                for (PlanItem checkPlan : imagePlans) {
                    if (screenViewModel.isPlanOnTime(checkPlan) && isVersionSupported(checkPlan)
                            && screenViewModel.isPlanStartAtNow(checkPlan)) {
                        playPlan(checkPlan);
                        break;
                    }
                }
                // 下一整分钟再检查节目边界
                long nextMinuteDelay = (60L - Calendar.getInstance().getTimeInMillis() / 1000L % 60L) * 1000L;
                // Re-queued on every tick, whatever happened above, so the minute loop continues
                // until messages are cleared.
                handler.sendEmptyMessageDelayed(MSG_WHAT_PLAN_EDGE, nextMinuteDelay);
                break;
            case MSG_WHAT_POLL:
                //轮询播放器状态
                if (exiting) {
                    handler.removeCallbacksAndMessages(null);
                    return true;
                }
                // The detail is reloaded from Profile on each poll because the poll observer and
                // screenDetailCallback save new values there. The next delay is derived from it.
                screenDetail = Profile.getScreenDetail();
                long delay = screenViewModel.getPollDelay(screenDetail);
                handler.sendEmptyMessageDelayed(MSG_WHAT_POLL, delay);
                screenViewModel.pollCheck(screenDetail);
                break;
        }
        return false;
    }

    @Override
    protected boolean shouldTrackScreen() {
        return true;
    }

    /**
     * 处理阿里云推送 <br/>
     * 标题为push_plan对应计划更新推送<br/>
     * 标题为push_screen对应屏幕操作推送<br/>
     * 标题为activity_prize_result对应活动开奖结果推送
     * @param message 阿里云消息
     * */
    @Override
    public void handlePushMessage(CPushMessage message) {
        // push_plan with plan_update refetches the plan list. push_screen carries screen commands.
        // activity_prize_result forwards its content to the prize fragment.
        super.handlePushMessage(message);
        //接收推送来的计划列表更新
        if ("push_plan".equals(message.getTitle())) {
            if ("plan_update".equals(message.getContent())) {
                screenViewModel.getPlanList();
            }
        } else if ("push_screen".equals(message.getTitle())) {
            if ("screen_setting".equals(message.getContent())) {
                // The refreshed detail is handled by screenDetailCallback, which updates the
                // fragment on screen.
                ApiRequest.inst().getScreenDetail(Utils.obj2Json(Profile.getScreenInfo()), screenDetailCallback);
            } else if ("screen_unbind".equals(message.getContent())) {
                //接收屏幕解除绑定推送
                if (currentFragment == textFragment && textFragment != null) {
                    // Text scrolling is stopped before leaving, and only when the text fragment is
                    // the one on screen.
                    textFragment.stopScroll();
                }
                returnToMain();
            } else if ("screen_vol_plus".equals(message.getContent())
                    || "screen_vol_minus".equals(message.getContent())) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                //当前音量
                int volCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                //最大音量
                int volMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Steps by a tenth of the maximum, using integer division, and clamps the result.
                // With a maximum of 15 the step is 1, so 14 goes to 15 and 0 stays 0 when
                // lowering. With a maximum below 10 the step is 0.
                int volDiff = volMax / 10;
                int volNew;
                if ("screen_vol_plus".equals(message.getContent())) {
                    volNew = Math.min(volMax, volCurrent + volDiff);
                } else {
                    volNew = Math.max(0, volCurrent - volDiff);
                }
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volNew, AudioManager.FLAG_SHOW_UI);
            } else if ("screen_stop_display".equals(message.getContent())) {
                if (currentFragment == textFragment && textFragment != null) {
                    textFragment.stopScroll();
                }
                // manualPlay is set before leaving, and playNext clears it again when a skipped
                // plan comes back on time.
                ScreenViewModel.manualPlay = true;
                returnToMain();
            }
        } else if ("activity_prize_result".equals(message.getTitle())) {
            String content = message.getContent();
            if (content != null && content.length() > 0) {
                if (currentFragment == prizeFragment && currentFragment != null) {
                    // The content must be a decimal integer, since Integer.parseInt throws
                    // NumberFormatException otherwise. It is forwarded only when the prize
                    // fragment is on screen.
                    prizeFragment.requestPrizeResult(Integer.parseInt(content));
                }
            }
        }
    }

    @Override
    public void onResumeComplete() {
        // Clears the stored plans so the next load starts fresh. startActivity then runs whether
        // or not returnToMain started MainActivity itself.
        Profile.clearPlanInfo();
        returnToMain();
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
    }

    /// ========= AppCompatActivity 的一些特性
    @Override
    public void onBackPressed() {
        // Leaving with back marks the play as manual before returning to MainActivity.
        ScreenViewModel.manualPlay = true;
        returnToMain();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before any handler message is sent, and setAddFragmentMode after it,
        // so the first fragment is added to the empty container.
        super.onCreate(savedInstanceState);
        //全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //隐藏底部虚拟按键区域
        BarUtils.setNavigationBarStatusBarTranslucent(this);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_play);
        initViews();
        setAddFragmentMode();
    }

    @Override
    protected void onDestroy() {
        // locator exists only when location tracking is enabled, so the same check guards the
        // call.
        super.onDestroy();
        if (isAmapEnabled()) {
            locator.destroyLocation();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The count is kept across presses, and every fifth press resets it. The cache is cleared
        // only if the video fragment is on screen at that press. The key event always goes on to
        // the superclass.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_MENU) {
            //删除缓存
            keyPressCount++;
            if (keyPressCount == 5) {
                keyPressCount = 0;
                if (currentFragment == videoFragment && videoFragment != null) {
                    boolean result = videoFragment.clearCache();
                    ToastUtils.showLong(result ? R.string.delete_cache_ok : R.string.delete_cache_err);
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the main handler's messages are cleared here; the two marquee handlers keep theirs.
        // Open records are then written.
        screenViewModel.planListData.removeObserver(planObserver);
        screenViewModel.pollData.removeObserver(pollObserver);
        handler.removeCallbacksAndMessages(null);
        // start write record
        releasePlayRecords();
        if (isFinishing()) {
            // Done only when finishing: the cached play counter is reset, exiting is marked, and a
            // playing video is stopped.
            VideoCacheUtils.resetPlayNum();
            exiting = true;
            if (currentFragment == videoFragment && currentFragment != null) {
                videoFragment.stopPlayback();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //写监听
        screenViewModel.planListData.observe(this, planObserver);
        // Observers are registered on each resume and removed on each pause, so plan and poll
        // results arrive only while the activity is in the foreground.
        screenViewModel.pollData.observe(this, pollObserver);
        //重新获取计划
        screenViewModel.getPlanList();
        // The dev marker shows whenever ApiRequest reports the dev environment.
        if (ApiRequest.isDev()) {
            binding.tvDev.setVisibility(View.VISIBLE);
        } else {
            binding.tvDev.setVisibility(View.INVISIBLE);
        }
        // exiting is cleared before the poll message is sent, so the poll loop is not stopped
        // straight away.
        exiting = false;
        handler.sendEmptyMessage(MSG_WHAT_POLL);
        // 下一整分钟检查节目边界
        long nextMinuteDelay = (60L - Calendar.getInstance().getTimeInMillis() / 1000L % 60L) * 1000L;
        // applyPlanList below removes this delayed edge message and sends an immediate one in its
        // place whenever a stored list exists.
        handler.sendEmptyMessageDelayed(MSG_WHAT_PLAN_EDGE, nextMinuteDelay);
        //检查屏幕状态
        if (isScreenAvailable()) {
            binding.tvNotice.setVisibility(View.GONE);
            // Reset so that a fetched list with the same stamp is still applied, as
            // isPlanListChanged requires.
            planIndex = -1;
            if (this.planInfo != null && this.planInfo.planList != null) {
                // The stored list starts playing at once, without waiting for the fetch requested
                // above. The observer applies the fetched list later only if it counts as changed.
                applyPlanList(this.planInfo.planList);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isAmapEnabled()) {
            // Location updates stop while the activity is not visible and are released in
            // onDestroy.
            locator.stopLocation();
        }
    }

    /// =======Http请求回调函数处理
    StringCallback screenDetailCallback = new StringCallback() {
        @Override
        public void onError(Call call, Response response, Exception e, int id) {
            // A failed request keeps the current screen detail and only shows a toast.
            ToastUtils.showLong(R.string.we_server_data_error);
        }

        @Override
        public void onResponse(String response, int id) {
            //解析返回串
            Resp resp = Utils.json2Object(response, Resp.class);
            // Only code 200 with a parsed screen updates the stored detail and screen info, and
            // then the fragment on screen. Each reference check limits the update to that one
            // fragment.
            if (resp.code == ApiRequest.CODE_200) {
                String jsonData = resp.data.toJSONString();
                screenDetail = Utils.json2Object(jsonData, ScreenDetail.class);
                if (screenDetail != null && screenDetail.screen != null) {
                    Profile.saveScreenDetail(screenDetail);
                    Profile.saveScreenInfo(screenDetail.screen);
                    if (currentFragment == imageFragment && currentFragment != null) {
                        imageFragment.updateScreen(screenDetail.screen);
                    }
                    if (currentFragment == textFragment && currentFragment != null) {
                        textFragment.updateScreen(screenDetail.screen);
                    }
                    if (currentFragment == videoFragment && currentFragment != null) {
                        videoFragment.setScreenInfo(screenDetail.screen);
                    }
                    if (currentFragment == prizeFragment && currentFragment != null) {
                        prizeFragment.setScreenInfo(screenDetail.screen);
                    }
                }
            } else {
                // Any other code shows the server's message text as a toast.
                ToastUtils.showLong(resp.msg);
            }
        }
    };
}

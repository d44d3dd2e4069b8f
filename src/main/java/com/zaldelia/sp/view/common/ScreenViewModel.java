/*
 * Fetches this screen's plan list and polls the server for plan-status changes, publishing each
 * result through LiveData for observers, and checks the device clock to tell whether a plan is
 * active, starting or ending in the current minute. getPlanList posts the list into planListData.
 * pollCheck sends the device id and last update time, publishes a PollInfo into pollData, and then
 * calls PlayRecordManager.checkAndSend. getPollDelay turns the poll interval into the wait before
 * the next poll. The static manualPlay flag is shared with other screens, and both pollCheck and
 * NetErrorFragment clear it.
 */
package com.zaldelia.sp.view.common;

import android.app.Activity;
import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.zaldelia.sp.MainApplication;
import com.zaldelia.sp.R;
import com.zaldelia.sp.base.ActivityStack;
import com.zaldelia.sp.base.ScreenPowerActivity;
import com.zaldelia.sp.common.PollInfo;
import com.zaldelia.sp.common.Resp;
import com.zaldelia.sp.common.ScreenDetail;
import com.zaldelia.sp.common.ScreenInfo;
import com.zaldelia.sp.data.PlayRecordManager;
import com.zaldelia.sp.data.remote.ApiRequest;
import com.zaldelia.sp.utils.DeviceUtils;
import com.zaldelia.sp.utils.LogUtils;
import com.zaldelia.sp.utils.ToastUtils;
import com.zaldelia.sp.utils.Utils;
import com.zaldelia.sp.view.play.PlanItem;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Calendar;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class ScreenViewModel extends AndroidViewModel {
    // ========= 查询屏幕对应计划任务的状态 =====================

    public MutableLiveData<PollInfo> pollData = new MutableLiveData<>();

    /**
     * Fallback poll interval in seconds, used when the screen detail carries no poll info.
     */
    private int pollInterval = 20;

    /**
     * Static, so every instance and other classes see one value; it is cleared on a successful
     * poll whose last update time is non-zero, and when NetErrorFragment creates its view.
     */
    public static boolean manualPlay = false;

    public MutableLiveData<List<PlanItem>> planListData = new MutableLiveData<>();

    /**
     * 计划数据
     */
    class PlanListResp {
        int code;
        String msg;
        List<PlanItem> data;
    }

    public ScreenViewModel(Application app) {
        super(app);
    }

    /**
     * Sends the device's screen info as JSON. On code 200 it posts the list with postValue, which
     * may be called from any thread. On code 503 it calls onResumeComplete on the top activity
     * when that is a ScreenPowerActivity. Any other code is ignored, and a network error only
     * shows a timeout toast.
     */
    public void getPlanList() {
        ScreenInfo screenInfo = DeviceUtils.getScreenInfo(getApplication());
        ApiRequest.inst().getPlanList(Utils.obj2Json(screenInfo), new StringCallback() {

            @Override
            public void onError(Call call, Response response, Exception e, int id) {
                ToastUtils.showLong(R.string.we_timeout);
            }

            @Override
            public void onResponse(String response, int id) {
                PlanListResp resp = Utils.json2Object(response, PlanListResp.class);
                if (resp.code == ApiRequest.CODE_200) {
                    planListData.postValue(resp.data);
                }
                if(resp.code==ApiRequest.CODE_503){
                    Activity topActivity = ActivityStack.getInstance().getTopActivity();
                    if(topActivity instanceof ScreenPowerActivity){
                        ((ScreenPowerActivity)topActivity).onResumeComplete();
                    }
                }
            }
        });
    }

    /**
     * Picks the detail's poll interval when present, else 20, then raises anything under 10 to 10.
     * For example, an interval of 5 gives 10000 ms and a null detail gives 20000 ms. When push
     * init failed the interval is forced to 120 (120000 ms), and the log line shows the value from
     * before that override.
     */
    public long getPollDelay(ScreenDetail detail){
        int interval = pollInterval;
        if(detail!=null && detail.poll!=null){
            interval =  detail.poll.pollInterval;
        }
        interval = Math.max(interval,10);
        LogUtils.e("poll delay:"+interval);
        if(MainApplication.getInstance().getPushInitFailed()){
            interval = 120;
        }
        return interval*1000;
    }

    /**
     * Does nothing, not even the record send, when the detail, its poll info or its screen is
     * null.
     */
    public void pollCheck(ScreenDetail screenDetail) {

        if (screenDetail == null || screenDetail.poll == null || screenDetail.screen == null) {
            return;
        }

        JSONObject jsonReq = new JSONObject();
        jsonReq.put("device_id", screenDetail.screen.deviceId);
        jsonReq.put("last_update_time", screenDetail.poll.lastUpdateTime);

        ApiRequest.inst().pollCheck(jsonReq, new StringCallback() {

            @Override
            public void onError(Call call, Response response, Exception e, int id) {
                ToastUtils.showLong(R.string.we_timeout);
            }

            @Override
            public void onResponse(String response, int id) {
                LogUtils.e(response);
                Resp<JSON> resp = Utils.json2Object(response, Resp.class);
                if (resp.code == ApiRequest.CODE_200) {
                    if (screenDetail.poll.lastUpdateTime != 0) {
                        manualPlay = false;
                    }
                    // The fallback keeps the current flag and interval; it is used when the
                    // response data is null or its JSON text has 8 characters or fewer, so "{}"
                    // falls back.
                    PollInfo defPoll = new PollInfo();
                    defPoll.pollFlag = screenDetail.poll.pollFlag;
                    defPoll.pollInterval = screenDetail.poll.pollInterval;
                    PollInfo poll = defPoll;
                    if (resp.data != null && resp.data.toJSONString().length() > 8) {
                        poll = Utils.json2Object(resp.data.toJSONString(), PollInfo.class);
                    }
                    // setValue, unlike postValue in getPlanList, must be called on the main
                    // thread.
                    pollData.setValue(poll);
                }
            }
        });
        // Runs as soon as the poll request is queued, without waiting for its response.
        PlayRecordManager.checkAndSend();
    }

    /**
     * 任务筛选
     */
    public boolean hasValidPlan(List<PlanItem> list){
        // True when at least one plan is on time now; a null or empty list gives false. Every plan
        // is checked, so each mismatch is logged.
        if(list ==null || list.size()==0){
            return false;
        }
        int count =0;
        for(PlanItem item:list){
            if(isPlanOnTime(item)){
                count++;
            }
        }
        return count!=0;
    }

    /**
     * 当前任务正好结束
     */
    public boolean isPlanEndAtNow(PlanItem plan){
        Calendar calendar = Calendar.getInstance();
        long current = calendar.getTimeInMillis()/1000;

        // Plans with repeat "8" never count as ending at a given minute.
        if("8".equals(plan.repeat)){
            return false;
        }

        int currentWeekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Converts DAY_OF_WEEK (Sunday=1..Saturday=7 in every locale) to Monday=1..Sunday=7:
        // Sunday 1→0→7, Monday 2→1.
        boolean beginningOfWeek = true;
        if(beginningOfWeek){
            currentWeekDay--;
            if(currentWeekDay==0){
                currentWeekDay=7;
            }
        }

        // Matching uses contains on the repeat string, so a repeat of "135" matches Monday,
        // Wednesday and Friday. Repeat "0" matches any weekday.
        String currentWeekDayStr = ""+currentWeekDay;
        if(plan.repeat!=null && (plan.repeat.contains(currentWeekDayStr) || "0".equals(plan.repeat))){
            Calendar dayEnd = Calendar.getInstance();
            // Only the local hour and minute of endTime are used, and its date is ignored. For
            // example, an end of 18:30 gives 1110, which matches for the whole minute from 18:30
            // to 18:31.
            dayEnd.setTimeInMillis(plan.endTime*1000L);
            int todayPlanEnd = (dayEnd.get(Calendar.HOUR_OF_DAY))*60 + dayEnd.get(Calendar.MINUTE);
            int currentMins = calendar.get(Calendar.HOUR_OF_DAY)*60 + calendar.get(Calendar.MINUTE);

            if(currentMins==todayPlanEnd){
                return true;
            }
        }
        LogUtils.d("计划不符合："+Utils.obj2Json(plan).toJSONString());

        return false;
    }

    /**
     * 当前任务正好开始
     */
    public boolean isPlanStartAtNow(PlanItem plan){
        Calendar calendar = Calendar.getInstance();
        long current = calendar.getTimeInMillis()/1000;

        // Same day and repeat rules as isPlanEndAtNow, but it compares the start minute instead of
        // the end minute.
        if("8".equals(plan.repeat)){
            return false;
        }

        int currentWeekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        boolean beginningOfWeek = true;
        if(beginningOfWeek){
            currentWeekDay--;
            if(currentWeekDay==0){
                currentWeekDay=7;
            }
        }

        String currentWeekDayStr = ""+currentWeekDay;
        if(plan.repeat!=null && (plan.repeat.contains(currentWeekDayStr) || "0".equals(plan.repeat))){
            Calendar dayStart = Calendar.getInstance();
            dayStart.setTimeInMillis(plan.startTime*1000L);
            int todayPlanStart = (dayStart.get(Calendar.HOUR_OF_DAY))*60 + dayStart.get(Calendar.MINUTE);

            Calendar dayEnd = Calendar.getInstance();
            dayEnd.setTimeInMillis(plan.endTime*1000L);
            int todayPlanEnd = (dayEnd.get(Calendar.HOUR_OF_DAY))*60 + dayEnd.get(Calendar.MINUTE);

            int currentMins = calendar.get(Calendar.HOUR_OF_DAY)*60 + calendar.get(Calendar.MINUTE);

            if(currentMins==todayPlanStart){
                return true;
            }
        }
        LogUtils.d("计划不符合："+Utils.obj2Json(plan).toJSONString());

        return false;
    }

    /**
     * 当前时间在任务时间内
     */
    public boolean isPlanOnTime(PlanItem plan){
        Calendar calendar = Calendar.getInstance();
        long current = calendar.getTimeInMillis()/1000;

        // Repeat "8" counts as on time at every moment.
        if("8".equals(plan.repeat)){
            return true;
        }
        else {

            if("0".equals(plan.repeat)){
                // Repeat "0" compares full epoch seconds, so the date matters here, and both ends
                // are inclusive.
                if(plan.startTime<=current && current<=plan.endTime){
                    return true;
                }
            }
            else{
                int currentWeekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                boolean beginningOfWeek = true;
                if(beginningOfWeek){
                    currentWeekDay--;
                    if(currentWeekDay==0){
                        currentWeekDay=7;
                    }
                }

                String currentWeekDayStr = ""+currentWeekDay;
                if(plan.repeat!=null && plan.repeat.contains(currentWeekDayStr)){
                    Calendar dayStart = Calendar.getInstance();
                    dayStart.setTimeInMillis(plan.startTime*1000L);
                    int todayPlanStart = (dayStart.get(Calendar.HOUR_OF_DAY))*60 + dayStart.get(Calendar.MINUTE);

                    Calendar dayEnd = Calendar.getInstance();
                    dayEnd.setTimeInMillis(plan.endTime*1000L);
                    int todayPlanEnd = (dayEnd.get(Calendar.HOUR_OF_DAY))*60 + dayEnd.get(Calendar.MINUTE);

                    int currentMins = calendar.get(Calendar.HOUR_OF_DAY)*60 + calendar.get(Calendar.MINUTE);

                    // The window is start inclusive and end exclusive. For example, start 09:00
                    // (540) and end 17:00 (1020) give false at 17:00, since 1020 is not less than
                    // 1020. A start later than the end never satisfies this test.
                    if(todayPlanStart<=currentMins && currentMins<todayPlanEnd){
                        return true;
                    }
                    else if(todayPlanStart<=currentMins && (dayEnd.get(Calendar.HOUR_OF_DAY)==23 &&dayEnd.get(Calendar.MINUTE)==59)
                            && (calendar.get(Calendar.HOUR_OF_DAY)==23 && calendar.get(Calendar.MINUTE)==59)
                    ){
                        return true;
                    }
                }
            }
        }
        // Reached on every false result, so each non-matching plan is logged.
        LogUtils.d("计划不符合："+Utils.obj2Json(plan).toJSONString());

        return false;
    }
}

/*
 * Shows the bound screen's details and its play plan, and starts playback automatically after a
 * short countdown. When the view is created, the fragment loads the cached screen detail and
 * screen info from Profile and asks the server for fresh screen detail. It observes plan and poll
 * LiveData on the activity-scoped ScreenViewModel and persists what arrives back into Profile. The
 * view then switches between an idle view with an animated step icon and a plan view with up to
 * four thumbnails. A WeakHandler drives two repeating 3-second loops, and a CountDownTimer
 * launches PlayActivity unless the static manual-play flag is set.
 */
package com.zaldelia.sp.view.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.zaldelia.sp.MainApplication;
import com.zaldelia.sp.R;
import com.zaldelia.sp.base.BaseFragment;
import com.zaldelia.sp.binding.AbstractPlanDetailBinding;
import com.zaldelia.sp.common.PollInfo;
import com.zaldelia.sp.common.Resp;
import com.zaldelia.sp.common.ScreenDetail;
import com.zaldelia.sp.common.ScreenInfo;
import com.zaldelia.sp.common.TicketInfo;
import com.zaldelia.sp.common.WeakHandler;
import com.zaldelia.sp.data.Profile;
import com.zaldelia.sp.data.remote.ApiRequest;
import com.zaldelia.sp.utils.LogUtils;
import com.zaldelia.sp.utils.ToastUtils;
import com.zaldelia.sp.utils.Utils;
import com.zaldelia.sp.view.common.GlideRoundTransform;
import com.zaldelia.sp.view.common.ResThumbView;
import com.zaldelia.sp.view.common.ScreenViewModel;
import com.zaldelia.sp.view.play.PlanContent;
import com.zaldelia.sp.view.play.PlanInfo;
import com.zaldelia.sp.view.play.PlanItem;
import com.zaldelia.sp.view.play.PlayActivity;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.danikula.videocache.HttpProxyCacheServer;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The fragment acts as the WeakHandler's callback. What 10001 cycles the idle step icon, and what
 * 10002 rechecks the cached plan until a valid one appears.
 */
public class ScreenInfoFragment extends BaseFragment implements Handler.Callback {

    private AbstractPlanDetailBinding binding;
    private CountDownTimer countDownTimer;
    /**
     * Length of the auto-start countdown in milliseconds; ticks come every 1000 ms.
     */
    private int countdownMillis = 6000;
    private List<PlanItem> planItems = new ArrayList<>();
    private WeakHandler handler;
    private ScreenViewModel viewModel;

    private boolean loading = false;
    private MainActivity.RefreshListener clickListener;
    private HttpProxyCacheServer proxyServer;
    /**
     * Frames for the idle animation; iconIdx is the next frame to show and wraps modulo this
     * length.
     */
    private int[] stepIcons = new int[]{R.drawable.ic_publish_step1, R.drawable.ic_publish_step2};
    private int iconIdx = 0;

    private ScreenDetail screenDetail;
    private ScreenInfo screenInfo;
    /**
     * Merges a poll result into the cached screen detail and persists it. It does nothing until a
     * detail with a poll section has been loaded.
     */
    private Observer<PollInfo> pollObserver = pollInfo -> {
        if(screenDetail == null || screenDetail.poll == null){
            return;
        }
        // A poll flag of 1 means the plan changed on the server, so the plan list is fetched
        // again, which later reaches planObserver.
        if(pollInfo.pollFlag == 1){
            //轮询标记为1时，重新获取播放计划
            viewModel.getPlanList();
        }
        // oldPoll is the same object as screenDetail.poll, so these writes and the interval write
        // below all land in the detail that is saved.
        PollInfo oldPoll = screenDetail.poll;
        oldPoll.pollFlag = pollInfo.pollFlag;
        oldPoll.lastUpdateTime = System.currentTimeMillis()/1000;

        screenDetail.poll.pollInterval = pollInfo.pollInterval;
        Profile.saveScreenDetail(screenDetail);
    };


    /**
     * Handles each new plan list: it persists the list, decides between the plan view and the idle
     * view, and starts or schedules the matching follow-up.
     */
    private Observer<List<PlanItem>> planObserver = list -> {
        if (list == null || list.size() == 0) {
            showIdleView();
            setTitle(R.string.info_title_no_plan_f);
            //没有播放计划，立即清理Poll时间戳
            screenDetail = Profile.getScreenDetail();
            if(screenDetail != null){
                screenDetail.poll.lastUpdateTime = 0;
                Profile.saveScreenDetail(screenDetail);
            }
            Profile.clearPlanInfo();
        }else {
            planItems.clear();
            planItems.addAll(list);

            // The plan is cached with a timestamp in seconds so that onResume and the 10002
            // recheck can read it without a network call.
            PlanInfo planInfo = new PlanInfo();
            planInfo.planList = planItems;
            planInfo.updateTime = System.currentTimeMillis()/1000;
            Profile.savePlanInfo(planInfo);

            boolean hasPlan = viewModel.hasValidPlan(planItems);
            LogUtils.i("更新播放计划-Observer");
            if (hasPlan) {
                setTitle(R.string.info_title_has_plan_f);
                binding.btnStart.setVisibility(View.VISIBLE);

                hasValidPlan = true;
                // A valid plan ends any pending recheck loop before the countdown starts.
                handler.removeMessages(10002);
                showPlanView();
                startCountdown();
            } else {
                hasValidPlan = false;
                showIdleView();
                setTitle(R.string.info_title_no_valid_plan_f);
                if(planItems.size() > 0){
                    // Items exist but none is valid yet, so the cached plan is checked again in 3
                    // seconds through handleMessage.
                    handler.sendEmptyMessageDelayed(10002, 3000);
                }
            }
        }
    };

    /**
     * The loading view appears only if hideLoading has not run within 800 ms, so fast responses
     * never flash it.
     */
    private void showLoadingDelayed() {
        loading = true;
        handler.postDelayed(() -> {
            if (loading) {
                binding.loadingView.setVisibility(View.VISIBLE);
            }
        }, 800);
    }

    private void showIdleView() {
        binding.ivPublishStep.setVisibility(View.VISIBLE);
        binding.idleTitle.setVisibility(View.VISIBLE);
        binding.idleDesc.setVisibility(View.VISIBLE);
        binding.planContainer.setVisibility(View.INVISIBLE);
        binding.tvResNum.setVisibility(View.INVISIBLE);
        binding.btnStart.setVisibility(View.INVISIBLE);

        // Removing before sending keeps only one 10001 chain alive; otherwise each call to the
        // idle view would add another loop that switches icons every 3 seconds.
        handler.removeMessages(10001);
        handler.sendEmptyMessage(10001);
    }

    /**
     * Result of the most recent validity check. The 10002 handler uses it to spot the change from
     * no valid plan to a valid one.
     */
    private boolean hasValidPlan = false;
    private void showPlanView() {
        // Stops the idle icon loop that showIdleView started.
        handler.removeMessages(10001);
        binding.ivPublishStep.setVisibility(View.INVISIBLE);
        binding.idleTitle.setVisibility(View.INVISIBLE);
        binding.idleDesc.setVisibility(View.INVISIBLE);
        binding.planContainer.setVisibility(View.VISIBLE);
        binding.tvResNum.setVisibility(View.VISIBLE);
        binding.btnStart.setVisibility(View.VISIBLE);
        // Gives focus to the start button so it is the first control to receive key input.
        binding.btnStart.requestFocus();

        RequestOptions requestOptions = new RequestOptions()
                .transform(new CenterCrop(), new GlideRoundTransform(4));

        // Without a context, getResources below would fail, so the thumbnails and count are left
        // as they are.
        if(getContext() == null){
            return;
        }
        //计算可播放的资源个数
        List<PlanContent> resList = new ArrayList<>();
        for (PlanItem item : planItems) {
            // Items that are not on time are skipped, so they count neither toward the thumbnails
            // nor toward the resource total.
            if(!viewModel.isPlanOnTime(item)){
                continue;
            }
            PlanContent content = Utils.json2Object(item.content, PlanContent.class);
            content.catId = item.catId;
            switch (item.catId) {
                case 1:         //处理图片信息，需要多次增加条目
                    // Image content holds several URLs joined by a literal "|||"; for example
                    // "a|||b" yields two entries, "a/thumb16_9_w320" and "b/thumb16_9_w320". Each
                    // entry is parsed again from the JSON so that it has its own resUrl.
                    String[] imgs = content.resUrl.split("\\|\\|\\|");
                    for(String img:imgs){
                        PlanContent imgContent = Utils.json2Object(item.content, PlanContent.class);
                        imgContent.resUrl = img + "/thumb16_9_w320";
                        imgContent.catId = item.catId;
                        resList.add(imgContent);
                    }
                    break;
                case 2:         //视频
                    // A thumbnail URL longer than 10 characters gets the thumbnail suffix.
                    // Otherwise the video URL is routed through the caching proxy and used as the
                    // thumbnail source. A video with neither is left out.
                    if(content.thumbImg != null && content.thumbImg.length() > 10){
                        content.thumbImg += "/thumb16_9_w320";
                        resList.add(content);
                    }else if(content.resUrl != null && content.resUrl.length() > 0){
                        String proxyUrl = proxyServer.getProxyUrl(content.resUrl);
                        content.thumbImg = proxyUrl;
                        resList.add(content);
                    }
                    break;
                case 3:         //文字信息
                    String txt = content.text;
                    // Text longer than four characters is cut for the tile, for example "Welcome"
                    // becomes "Welc..".
                    if(txt.length() > 4){
                        txt = txt.substring(0, 4) + "..";
                        content.text = txt;
                    }
                    resList.add(content);
                    break;
                case 4:         //代发布
                    // Same thumbnail-or-proxy choice as for video, applied to the fp fields.
                    // fpImageUrl gets the suffix in both branches.
                    if(content.fpVideoThumbImg != null && content.fpVideoThumbImg.length() > 10){
                        content.fpVideoThumbImg += "/thumb16_9_w320";
                        content.fpImageUrl += "/thumb16_9_w320";
                        resList.add(content);
                    }else if(content.fpVideoUrl != null && content.fpVideoUrl.length() > 0){
                        String proxyUrl = proxyServer.getProxyUrl(content.fpVideoUrl);
                        content.fpVideoThumbImg = proxyUrl;
                        content.fpImageUrl += "/thumb16_9_w320";
                        resList.add(content);
                    }
                    break;
                case 5:         //extend的缩略图
                    if(content.thumbImg != null && content.thumbImg.length() > 10){
                        content.thumbImg += "/thumb16_9_w320";
                    }
                    resList.add(content);
                    break;
                case 6:         //extend音频
                    resList.add(content);
                    break;
                // Any other category is not shown and not counted.
                default:
                    break;
                }
        }
        // After the loop, idx equals resList.size(). Only the first four entries fill tiles, but
        // the count shown below can be larger.
        int idx = 0;
        for(PlanContent content:resList){
            idx++;
            if(idx == 1){
                binding.thumb1.setResItem(content);
            }
            if(idx == 2){
                binding.thumb2.setResItem(content);
            }
            if(idx == 3){
                binding.thumb3.setResItem(content);
            }
            if(idx == 4){
                binding.thumb4.setResItem(content);
            }
        }
        resetThumbs(idx);

        String resTips = String.format(getResources().getString(R.string.info_plan_res_num_f), idx);
        binding.tvResNum.setText(resTips);
    }

    /**
     * Clears the tiles from the last one down to position idx. For example, idx 2 resets thumb4
     * and thumb3, and idx 4 or more resets none.
     */
    private void resetThumbs(int idx){
        ResThumbView[] thumbViewArray = {binding.thumb1, binding.thumb2, binding.thumb3, binding.thumb4};
        for(int i=thumbViewArray.length-1;i>=idx;i--){
            thumbViewArray[i].resetView();
        }
    }

    /**
     * Cancels any running countdown first so that it cannot fire a second launch. PlayActivity is
     * started only while the fragment is attached to an activity.
     */
    private void startPlayback() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        binding.btnStart.setText(R.string.info_start_btn);
        Activity activity = getActivity();
        if(activity != null){
            startActivity(new Intent(activity.getApplicationContext(), PlayActivity.class));
        }
    }

    private void startCountdown() {
        // In manual-play mode the button only shows its plain label and playback waits for a
        // press.
        if(ScreenViewModel.manualPlay){
            binding.btnStart.setText(R.string.info_start_btn);
            return;
        }
        if (countDownTimer != null) {
            //如果已经开始计时了，就直接返回，不要重新开始
            return;
        }
        // onTick shows the whole seconds left, for example 4500 ms left shows 4. onFinish clears
        // the field before launching, so a later call can create a new timer.
        countDownTimer = new CountDownTimer(countdownMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // getResources needs an attached fragment, and a tick can arrive after detachment.
                if(!isAdded()){return;}
                String countdownFormat = getResources().getString(R.string.info_start_btn_f);
                String fmtStr = String.format(countdownFormat, millisUntilFinished / 1000);
                binding.btnStart.setText(fmtStr);
            }

            @Override
            public void onFinish() {
                countDownTimer = null;
                binding.btnStart.setText(R.string.info_start_btn);
                startPlayback();
            }
        }.start();
    }

    private void hideLoading() {
        loading = false;
        binding.loadingView.setVisibility(View.INVISIBLE);
    }

    public static ScreenInfoFragment newInstance(MainActivity.RefreshListener listener) {
        ScreenInfoFragment fragment = new ScreenInfoFragment();
        fragment.clickListener = listener;
        return fragment;
    }

    /**
     * Must run before loadData and the observers, because the handler, the cached detail and info,
     * and the viewModel are all used from there on.
     */
    private void initViews() {
        handler = new WeakHandler(this);
        screenDetail = Profile.getScreenDetail();
        screenInfo = Profile.getScreenInfo();
        viewModel = ViewModelProviders.of(requireActivity()).get(ScreenViewModel.class);

        // The binding follows the activity's lifecycle, not the fragment's view lifecycle.
        binding.setLifecycleOwner(requireActivity());
        binding.btnStart.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onRefresh();
            }
        });
    }

    private void loadData() {
        // Replaces the click handler set in initViews, so from here on the start button launches
        // playback.
        binding.btnStart.setOnClickListener(v->{
            startPlayback();
        });
        setTitle(R.string.info_title_read_plan_f);
        showLoadingDelayed();
        // The cached screen info is sent as JSON, and the result arrives in screenDetailCallback.
        ApiRequest.inst().getScreenDetail(Utils.obj2Json(screenInfo), screenDetailCallback);
    }

    /**
     * Formats a title resource with the screen name shown in green. Without a screen name the
     * current title is kept.
     */
    private void setTitle(int resId){
        if(!isAdded()){return;}
        if(screenInfo == null || screenInfo.screenName == null){
            return;
        }
        String title = getResources().getString(resId);
        // The %s placeholder is wrapped in a font tag before formatting, so only the inserted name
        // is coloured when Html.fromHtml renders it.
        title = title.replace("%s", "<font color=\"#07C160\"> %s </font>");
        String content = String.format(title, screenInfo.screenName);
        binding.tvTitle.setText(Html.fromHtml(content));
    }

    StringCallback screenDetailCallback = new StringCallback() {
        @Override
        public void onResponse(String response, int id) {
            // Both callbacks end with refreshScreenInfo, which reads from Profile. After an error,
            // the last saved detail is still shown.
            hideLoading();
            Resp resp = (Resp) Utils.json2Object(response, Resp.class);
            if (resp.code == ApiRequest.CODE_200) {
                screenDetail = (ScreenDetail) Utils.json2Object(resp.data.toJSONString(), ScreenDetail.class);
                if (screenDetail != null && screenDetail.poll != null) {
                    Profile.saveScreenDetail(screenDetail);

                    // The poll timestamp is zeroed before pollCheck is handed the detail.
                    screenDetail.poll.lastUpdateTime = 0;
                    viewModel.pollCheck(screenDetail);
                }
            } else {
                ToastUtils.showLong(resp.msg);
            }
            refreshScreenInfo();
        }

        @Override
        public void onError(Call call, Response response, Exception e, int id) {
            hideLoading();
            ToastUtils.showLong(R.string.we_server_data_error);
            refreshScreenInfo();
        }
    };

    public void cancelCountdown(){
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        binding.btnStart.setText(R.string.info_start_btn);
    }

    /**
     * Fills the admin phone, device id, shop name and expiry tip from the detail stored in
     * Profile. If nothing is stored, it returns and the views stay as they are.
     */
    public void refreshScreenInfo() {
        screenDetail = Profile.getScreenDetail();
        if (screenDetail == null) {
            return;
        }

        //刷新管理人的手机号
        if (screenDetail.admin != null && screenDetail.admin.phoneNumber.length() > 0) {
            // The phone number is shown masked through Utils.maskPhoneNumber.
            binding.tvAdminPhone.setText(Utils.maskPhoneNumber(screenDetail.admin.phoneNumber));
        } else {
            binding.tvAdminPhone.setText("未知（请关注上屏助手公众号）");
        }
        //显示屏幕设备ID
        if (screenDetail.screen != null) {
            binding.tvDeviceId.setText(screenDetail.screen.deviceId);
        } else {
            binding.tvDeviceId.setText("暂无");
        }
        //显示屏幕所在门店名称
        if (screenDetail.shop != null) {
            binding.tvShopName.setText(screenDetail.shop.shopName);

            //显示过期时间倒计时
            long nowTimestamp = (System.currentTimeMillis()) / 1000;
            // The remaining days are found by integer division, which truncates toward zero. For
            // example, 2.5 days left gives 2, and 12 hours past expiry gives 0. The value only
            // turns negative once a full day has passed since expiry.
            long timeDiff = (screenDetail.screen.expireTime - nowTimestamp) / 24 / 3600;
            if (timeDiff < 0) {
                //过期或者到期了
            } else if (timeDiff < 30) {
                String fmtStr = getResources().getString(R.string.info_screen_expire_tip_f1);
                if (timeDiff <= 3) {
                    fmtStr = getResources().getString(R.string.info_screen_expire_tip_f2);
                }
                // The day count is wrapped in a green font tag the same way setTitle colours the
                // screen name.
                fmtStr = fmtStr.replace("%d", "<font color=\"#07C160\"> %d </font>");
                String fmtTxt = String.format(fmtStr, timeDiff);
                binding.tvExpireTip.setText(Html.fromHtml(fmtTxt));
            } else {
                binding.tvExpireTip.setText("");
            }
            // A negative day count overrides the tip with the expired message.
            if (timeDiff < 0) {
                binding.tvExpireTip.setText(R.string.info_screen_expired);
            }
        } else {
            binding.tvShopName.setText("未添加到任何门店");
        }
    }



    @Override
    protected boolean shouldTrackScreen() {
        return true;
    }

    public void onTicketUpdated(TicketInfo ticketInfo) {

    }

    @Override
    public boolean handleMessage(Message msg) {
        // 10001 and any 10002 case that still has no valid plan fall through to the resend at the
        // bottom, so they repeat every 3 seconds. Unknown codes return early and are not
        // rescheduled.
        switch (msg.what){
            case 10001:
                // With two frames, iconIdx goes 0, 1, 0, so the icons alternate step1, step2,
                // step1.
                binding.ivPublishStep.setImageResource(stepIcons[iconIdx]);
                iconIdx++;
                iconIdx = iconIdx % stepIcons.length;
                break;
            case 10002: {
                PlanInfo planInfo = Profile.getPlanInfo();
                if(planInfo == null || planInfo.planList == null || planInfo.planList.size() == 0){
                    hasValidPlan = false;
                }else{
                    boolean hasPlan = viewModel.hasValidPlan(planInfo.planList);
                    if (hasPlan) {
                        //如果之前没有排期，现在有了，就关闭手动播放模式
                        if(!hasValidPlan){
                            ScreenViewModel.manualPlay = false;
                        }
                        hasValidPlan = true;
                        setTitle(R.string.info_title_has_plan_f);
                        binding.btnStart.setVisibility(View.VISIBLE);
                        showPlanView();
                        startCountdown();
                        // Returning here skips the resend at the bottom, which ends the recheck
                        // loop once a valid plan is found.
                        return false;
                    }else {
                        hasValidPlan = false;
                        showIdleView();
                        setTitle(R.string.info_title_no_valid_plan_f);
                    }
                }
                // Drops any other pending 10002 before the single resend below, so only one
                // recheck is ever queued.
                handler.removeMessages(10002);
                break;
            }default:
                return false;
        }

        handler.sendEmptyMessageDelayed(msg.what, 3000);
        return false;
    }

    public void onPageChanged(int pagePosition) {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Views, the proxy server and the handler have to exist before initViews and loadData use
        // them, which is why they are set up in this order.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_screen_info, container, false);
        proxyServer = MainApplication.getProxyCacheServer();

        initViews();
        loadData();
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        //清除所有消息
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The timer is cancelled without resetting the button label. Clearing the field lets
        // startCountdown build a new timer on resume.
        if(countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Observers are tied to this fragment's lifecycle (they go when it is removed) and are
        // registered again on every resume.
        viewModel.planListData.observe(this, planObserver);
        viewModel.pollData.observe(this, pollObserver);
        // Requests a fresh plan list, which is delivered to planObserver.
        viewModel.getPlanList();

        if(screenDetail != null && screenDetail.poll != null){
            // The cached poll timestamp is zeroed on every resume. In manual mode the screen
            // detail is also requested again.
            screenDetail.poll.lastUpdateTime = 0;

            if(ScreenViewModel.manualPlay){
                setTitle(R.string.info_title_plan_content_f);
                showLoadingDelayed();
                ApiRequest.inst().getScreenDetail(Utils.obj2Json(screenInfo), screenDetailCallback);
            }
        }
        String startTxt = binding.btnStart.getText().toString();
        // Restarts the countdown when the button label contains "S"; onPause cancels the timer but
        // leaves that label in place.
        if(startTxt.contains("S")){
            startCountdown();
        }

        // The cached plan restores the plan or idle view at once, before the fresh list from
        // getPlanList arrives.
        PlanInfo planInfo = Profile.getPlanInfo();
        if(planInfo == null || planInfo.planList == null){
            return;
        }
        planItems.clear();
        planItems.addAll(planInfo.planList);
        boolean hasPlan = viewModel.hasValidPlan(planItems);
        if (hasPlan) {
            hasValidPlan = true;
            showPlanView();
        } else {
            hasValidPlan = false;
            showIdleView();
        }
    }

    public void onKeyEvent(int keyCode, KeyEvent event) {

    }

    public void onRefresh() {

    }
}

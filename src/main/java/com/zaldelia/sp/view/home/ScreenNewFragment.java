/*
 * Shows a QR code built from the ticket's url and polls the server for this screen's state every 5
 * s. Once a user and a shop are both attached, it waits 3 s and calls the main activity's refresh
 * listener. All timing runs through one WeakHandler on messages 10001 to 10005: a 400 ms dots
 * animation, the 5 s state poll, a 3-minute expiry that masks the code and shows a refresh button,
 * and a 3 s loop between two step pictures. screenState (0 none, 1 scanned, 2 bound) is shared by
 * the state reply, the dots loop and the expiry. Pressing refresh fetches a new ticket, then
 * restarts the poll and the expiry.
 */
package com.zaldelia.sp.view.home;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;

import com.zaldelia.sp.R;
import com.zaldelia.sp.base.BaseFragment;
import com.zaldelia.sp.common.Resp;
import com.zaldelia.sp.common.ScreenDetail;
import com.zaldelia.sp.common.ScreenInfo;
import com.zaldelia.sp.common.TicketInfo;
import com.zaldelia.sp.common.WeakHandler;
import com.zaldelia.sp.data.Profile;
import com.zaldelia.sp.data.remote.ApiRequest;
import com.zaldelia.sp.databinding.FragmentScreenNewBinding;
import com.zaldelia.sp.utils.ConvertUtils;
import com.zaldelia.sp.utils.QRCodeUtil;
import com.zaldelia.sp.utils.SpanUtils;
import com.zaldelia.sp.utils.ToastUtils;
import com.zaldelia.sp.utils.Utils;
import com.alibaba.fastjson.JSONObject;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 新版添加售货机
 */
public class ScreenNewFragment extends BaseFragment implements Handler.Callback {


    private FragmentScreenNewBinding binding;
    /**
     * Loaded from Profile when the view is made, then replaced and saved back by each successful
     * state reply; its screenName fills the title and it is sent as JSON when a new code is
     * requested.
     */
    private ScreenInfo screenInfo;
    /**
     * Holds the url drawn as the QR code; set from outside through setTicketInfo, or by a
     * successful refresh reply. While it is null, onResume draws nothing.
     */
    private TicketInfo ticketInfo;
    /**
     * Created in initData, so every message and delayed post below needs onCreateView to have run
     * first; removing all callbacks on it stops every loop at once.
     */
    private WeakHandler handler;
    /**
     * Set only through newInstance; with the plain constructor it stays null, and reaching state 2
     * then just ends polling without moving on.
     */
    private MainActivity.RefreshListener mainCallback;

    /**
     * 0 没有扫码
     * 1 扫码，没有绑定（后台查不到-》绑定oa后台推送）
     * 2 绑定                                   （后台查得到-》不用再请求了）
     */
    private int screenState = 0;
    /**
     * Message codes handled in handleMessage; each names one repeating or one-shot timer on the
     * shared handler.
     */
    private final int MSG_UPDATE_STRING = 10001;
    private final int MSG_GET_SCREEN_STATE = 10002;
    private final int MSG_NEXT_STEP = 10003;
    private final int MSG_TIMEOUT = 10004;

    private final int MSG_ADD_SCREEN_STEP = 10005;
    /**
     * 3000 ms is both the period of the step-picture loop and the wait between reaching state 2
     * and calling the refresh listener.
     */
    private final int ADD_SCREEN_INTERVAL = 3000;

    //显示loading
    private boolean showLoading = false;
    //二维码超时时间
    private int timeout = 1000 * 60 * 3;

    /**
     * addScreenStep indexes this array and wraps with modulo, so another picture can be added here
     * with no other change.
     */
    private int[] ADD_SCREEN_STEP_RES = new int[]{R.drawable.ic_add_screen_step1, R.drawable.ic_add_screen_step2};

    private int addScreenStep = 0;

    /**
     * The platform rebuilds fragments through this no-argument constructor, and such a rebuilt
     * fragment has no mainCallback.
     */
    public ScreenNewFragment() {

    }

    public static ScreenNewFragment newInstance(MainActivity.RefreshListener mainCallback) {
        ScreenNewFragment screenNewFragment = new ScreenNewFragment();
        screenNewFragment.mainCallback = mainCallback;
        return screenNewFragment;
    }

    public void setTicketInfo(TicketInfo ticketInfo) {
        this.ticketInfo = ticketInfo;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater,
                R.layout.fragment_screen_new, container, false);

        // Must run before initView, because it creates the handler that initView's timers and
        // getScreenState's loading post use.
        initData();

        initView();

        return binding.getRoot();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the current ticket's code on each resume; the step message is removed before it
        // is sent again, so returning never runs two picture loops at once.
        showOaQrCode();
        handler.removeMessages(MSG_ADD_SCREEN_STEP);
        handler.sendEmptyMessage(MSG_ADD_SCREEN_STEP);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * A view made again (back from the back stack) starts its own loops in initView, so the old
     * view's are removed here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initData() {
        handler = new WeakHandler(this);

        screenInfo = Profile.getScreenInfo();
    }

    private void initView() {
        if (screenInfo != null) {
            String titleHtml = SpanUtils.spanStrGreen(screenInfo.screenName, R.string.new_screen_title_f, getContext());
            binding.tvTitle.setText(Html.fromHtml(titleHtml));
        }
        binding.btnRefresh.setOnClickListener((v) -> {
            refreshQrCode();
        });

        //获取售货机状态
        getScreenState();

        updateDotsStr();
        // The 3-minute expiry (1000 * 60 * 3 = 180000 ms) is counted from when the view is made,
        // not from when onResume draws the code.
        handler.sendEmptyMessageDelayed(MSG_TIMEOUT, timeout);
    }

    /**
     * 显示OA二维码
     */
    private void showOaQrCode() {
        if (ticketInfo != null) {
            // 135 dp on each side, turned into pixels for the bitmap. Drawing a code hides the
            // refresh button and the mask, undoing what qrCodeTimeout shows.
            Bitmap qrCodeBitmap = QRCodeUtil.createQRCodeBitmap(ticketInfo.url, ConvertUtils.dp2px(135), ConvertUtils.dp2px(135));
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), qrCodeBitmap);
            binding.ivOaQrCode.setImageDrawable(bitmapDrawable);
            binding.tvUseWxScan.setVisibility(View.VISIBLE);
            binding.btnRefresh.setVisibility(View.INVISIBLE);
            binding.tvMaskQrCode.setVisibility(View.INVISIBLE);
        }
    }

    private void refreshQrCode() {
        // The current screenInfo is sent as JSON; getQrCodeCb handles the reply.
        ApiRequest.inst().getOAQrCode(Utils.obj2Json(screenInfo), getQrCodeCb);
    }


    private void qrCodeTimeout() {
        // Back to 0 with any waiting poll removed, so polling stays stopped until a refresh
        // succeeds; the dots keep going, since that loop ends only at state 2.
        screenState = 0;
        handler.removeMessages(MSG_GET_SCREEN_STATE);
        binding.tvHasScan.setVisibility(View.INVISIBLE);
        binding.btnRefresh.setVisibility(View.VISIBLE);
        binding.tvMaskQrCode.setVisibility(View.VISIBLE);
        binding.tvUseWxScan.setVisibility(View.VISIBLE);
    }


    private void updateDotsStr() {
        // Cycles the text ".", "..", "...", then "." again every 400 ms; only a tick that sees
        // state 2 ends the loop and hides the dots.
        if (screenState != 2) {
            if (binding.tvDots.getText().toString().length() == 3) {
                binding.tvDots.setText(".");
            } else {
                binding.tvDots.append(".");
            }
            handler.sendEmptyMessageDelayed(MSG_UPDATE_STRING, 400);
        } else {
            binding.tvDots.setVisibility(View.GONE);
        }
    }

    public void getScreenState() {
        JSONObject params = new JSONObject();
        // The bar appears only if no reply has come within 800 ms, so quick replies never flash
        // it.
        showLoading();
        ApiRequest.inst().getScreenState(params, new StringCallback() {
            @Override
            public void onError(Call call, Response response, Exception e, int i) {
                hideLoading();

                // On network error, retry after 5 s until the screen is bound, while the view is
                // there.
                if (screenState != 2 && getView() != null) {
                    handler.sendEmptyMessageDelayed(MSG_GET_SCREEN_STATE, 5000);
                }
            }

            @Override
            public void onResponse(String response, int i) {
                hideLoading();
                // A reply that comes after the view is gone starts nothing.
                if (getView() == null) {
                    return;
                }

                Resp resp = Utils.json2Object(response, Resp.class);
                if (resp.code == ApiRequest.CODE_200) {
                    screenInfo = Utils.json2Object(resp.data.toJSONString(),
                            ScreenInfo.class);
                    Profile.saveScreenInfo(screenInfo);
                    // scanTime is in seconds. Example: a user id with a scan 300 s ago gives state
                    // 1; a scan 900 s or more ago, or at or after the current second, gives 0.
                    long curTimeStamp = System.currentTimeMillis() / 1000;
                    long tempStamp = curTimeStamp - screenInfo.scanTime;
                    int tempScreenState = 0;
                    if (screenInfo.userId > 0 && (tempStamp < 15 * 60) && tempStamp > 0) {
                        tempScreenState = 1;
                    }
                    // A user together with a shop gives 2 whatever the scan time, overriding the
                    // check above.
                    if (screenInfo.userId > 0 && screenInfo.shopId > 0) {
                        tempScreenState = 2;
                    }
                    // Views change only when the new state differs from the last one, so repeated
                    // polls in the same state redraw nothing.
                    if (tempScreenState == 1 && screenState != tempScreenState) {
                        binding.tvHasScan.setVisibility(View.VISIBLE);
                        binding.tvUseWxScan.setVisibility(View.INVISIBLE);
                    }
                    if (tempScreenState == 2 && screenState != tempScreenState) {
                        String titleHtml = SpanUtils.spanStrGreen(screenInfo.screenName, R.string.new_screen_title_f2, getContext());
                        binding.tvTitle.setText(Html.fromHtml(titleHtml));
                    }
                    screenState = tempScreenState;

                } else {
                    ToastUtils.showLong(resp.msg);
                }

                // Also reached on a non-200 reply, so an error code keeps polling every 5 s just
                // as states 0 and 1 do.
                if (screenState != 2) {
                    handler.sendEmptyMessageDelayed(MSG_GET_SCREEN_STATE, 5000);
                } else {
                    //进入下一个界面
                    handler.sendEmptyMessageDelayed(MSG_NEXT_STEP, ADD_SCREEN_INTERVAL);
                }
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_UPDATE_STRING:
                updateDotsStr();
                break;
            case MSG_GET_SCREEN_STATE:
                //拉取oa状态
                ScreenDetail screenDetail = Profile.getScreenDetail();
                // A tick calls the server only when the stored ScreenDetail has pollFlag 1;
                // otherwise the poll loop ends here, because only getScreenState schedules the
                // next tick.
                if (screenDetail != null && screenDetail.poll != null && screenDetail.poll.pollFlag == 1) {
                    getScreenState();
                }
                break;
            case MSG_NEXT_STEP:
                if (mainCallback != null) {
                    mainCallback.onRefresh();
                }
                break;
            case MSG_TIMEOUT:
                qrCodeTimeout();
                break;
            case MSG_ADD_SCREEN_STEP:
                binding.ivAddScreenStep.setImageResource(ADD_SCREEN_STEP_RES[addScreenStep]);
                // Pre-increment then modulo: with two pictures the index runs 0, 1, 0, 1, one step
                // every 3 s.
                addScreenStep = (++addScreenStep) % ADD_SCREEN_STEP_RES.length;
                handler.sendEmptyMessageDelayed(MSG_ADD_SCREEN_STEP, ADD_SCREEN_INTERVAL);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    protected boolean shouldTrackScreen() {
        return true;
    }

    @Override
    public void onStatusChanged(int networkType) {

    }

    @Override
    public void onDisplayReady() {

    }


    /**
     * hideLoading cancels a pending show by clearing this flag, because the delayed post checks it
     * when it runs 800 ms later instead of being removed.
     */
    private void showLoading() {
        showLoading = true;
        handler.postDelayed(() -> {
            if (showLoading) {
                binding.pbLoading.setVisibility(View.VISIBLE);
            }
        }, 800);
    }


    private void hideLoading() {
        showLoading = false;
        binding.pbLoading.setVisibility(View.INVISIBLE);
    }

    /**
     * Reply to refreshQrCode. On code 200 it draws the new ticket and swaps any pending poll and
     * expiry for a fresh state request. On an error it only hides the bar.
     */
    private StringCallback getQrCodeCb = new StringCallback() {
        @Override
        public void onError(Call call, Response response, Exception e, int i) {
            hideLoading();
        }

        @Override
        public void onResponse(String response, int i) {
            hideLoading();
            if (getView() == null) {
                return;
            }

            Resp resp = Utils.json2Object(response, Resp.class);
            if (resp.code == ApiRequest.CODE_200) {
                ticketInfo = Utils.json2Object(resp.data.toJSONString(),
                        TicketInfo.class);
                showOaQrCode();

                // An earlier code's poll or expiry still pending goes first.
                handler.removeMessages(MSG_GET_SCREEN_STATE);
                handler.removeMessages(MSG_TIMEOUT);
                //获取售货机状态
                getScreenState();
                // A new 3-minute expiry counted from this code.
                handler.sendEmptyMessageDelayed(MSG_TIMEOUT, timeout);
            } else {
                ToastUtils.showLong(resp.msg);
            }
        }
    };
}

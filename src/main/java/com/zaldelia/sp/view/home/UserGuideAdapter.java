/*
 * Backs a three-page guide: page 0 is a plain layout, page 1 fills three steps with text from
 * string resources, and page 2 repeats the add-screen flow. That flow shows the ticket's QR code,
 * polls the screen state every 5 s, and calls the main refresh listener 3 s after a user and a
 * shop are bound. Each position's view type comes from GUIDE_STEPS, so position and type match one
 * to one. Page 2's loops run on its holder's own WeakHandler; onBindViewHolder starts them through
 * onShow and onViewDetachedFromWindow stops them through onDetach. The adapter's screenInfo and
 * ticketInfo are read and replaced by page 2's replies.
 */
package com.zaldelia.sp.view.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.zaldelia.sp.R;
import com.zaldelia.sp.common.Resp;
import com.zaldelia.sp.common.ScreenDetail;
import com.zaldelia.sp.common.ScreenInfo;
import com.zaldelia.sp.common.TicketInfo;
import com.zaldelia.sp.common.WeakHandler;
import com.zaldelia.sp.data.Profile;
import com.zaldelia.sp.data.remote.ApiRequest;
import com.zaldelia.sp.databinding.ViewUserGuideOneBinding;
import com.zaldelia.sp.databinding.ViewUserGuideTwoBinding;
import com.zaldelia.sp.databinding.ViewUserGuideZeroBinding;
import com.zaldelia.sp.utils.ConvertUtils;
import com.zaldelia.sp.utils.QRCodeUtil;
import com.zaldelia.sp.utils.SpanUtils;
import com.zaldelia.sp.utils.ToastUtils;
import com.zaldelia.sp.utils.Utils;
import com.alibaba.fastjson.JSONObject;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

public class UserGuideAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Called from page 2 once the screen is bound; when it is null, reaching the bound state only
     * ends polling.
     */
    private MainActivity.RefreshListener mainCallback;
    public static final int GUIDE_STEP_0 = 0;
    public static final int GUIDE_STEP_1 = 1;
    public static final int GUIDE_STEP_2 = 2;
    /**
     * Position i gets view type GUIDE_STEPS[i], and the length is the page count, so a new page
     * needs an entry here plus a case in onCreateViewHolder and in onBindViewHolder.
     */
    private int[] GUIDE_STEPS = new int[]{GUIDE_STEP_0, GUIDE_STEP_1, GUIDE_STEP_2};
    private Context context;
    /**
     * Read from Profile at construction and replaced by each successful state reply on page 2; it
     * supplies the title name and is the body of the code request.
     */
    private ScreenInfo screenInfo;
    /**
     * The url encoded in the QR code; it starts as the constructor's argument and is replaced when
     * a refresh succeeds.
     */
    private TicketInfo ticketInfo;

    public UserGuideAdapter(Context context, MainActivity.RefreshListener mainCallback, TicketInfo ticketInfo) {
        this.context = context;
        this.mainCallback = mainCallback;
        this.ticketInfo = ticketInfo;

        screenInfo = Profile.getScreenInfo();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than 0 to 2 falls back to the page-2 layout.
        switch (viewType) {
            case GUIDE_STEP_0:
                ViewUserGuideZeroBinding zeroBinding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.view_user_guide_zero,
                        parent, false);
                return new UserGuideZeroViewHolder(zeroBinding);
            case GUIDE_STEP_1:
                ViewUserGuideOneBinding oneBinding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.view_user_guide_one,
                        parent, false);
                return new UserGuideOneViewHolder(oneBinding);
            case GUIDE_STEP_2:
                ViewUserGuideTwoBinding twoBinding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.view_user_guide_two,
                        parent, false);
                return new UserGuideTwoViewHolder(twoBinding);
            default:
                ViewUserGuideTwoBinding defaultTwoBinding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.view_user_guide_two,
                        parent, false);
                return new UserGuideTwoViewHolder(defaultTwoBinding);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding goes by position and relies on position equalling view type, so reordering
        // GUIDE_STEPS would make these casts throw. Position 0 gets no data.
        if (position == 1) {
            UserGuideOneViewHolder oneViewHolder = (UserGuideOneViewHolder) holder;

            // Each string is parsed as HTML by Html.fromHtml before it is shown.
            String text = context.getString(R.string.guide2_01_content);
            oneViewHolder.binding.tvStep1.setText(Html.fromHtml(text));

            text = context.getString(R.string.guide2_02_content);
            oneViewHolder.binding.tvStep2.setText(Html.fromHtml(text));

            text = context.getString(R.string.guide2_03_content);
            oneViewHolder.binding.tvStep3.setText(Html.fromHtml(text));
        } else if (position == 2) {
            UserGuideTwoViewHolder twoViewHolder = (UserGuideTwoViewHolder) holder;

            // Every bind restarts page 2 on its handler, so the dots, poll, expiry and picture
            // loops begin again from the start.
            twoViewHolder.onShow();
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    /**
     * Page two leaving the screen stops its loops; they start again when it is shown.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof UserGuideTwoViewHolder) {
            ((UserGuideTwoViewHolder) holder).onDetach();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only positions 0 to 2 occur, since getItemCount returns the array length.
        return GUIDE_STEPS[position];
    }

    @Override
    public int getItemCount() {
        return GUIDE_STEPS.length;
    }

    class UserGuideZeroViewHolder extends RecyclerView.ViewHolder {

        ViewUserGuideZeroBinding binding;

        UserGuideZeroViewHolder(ViewDataBinding binding) {
            super(binding.getRoot());
            // The cast matches the binding type chosen for this holder in onCreateViewHolder.
            this.binding = (ViewUserGuideZeroBinding) binding;
        }
    }

    class UserGuideOneViewHolder extends RecyclerView.ViewHolder {

        ViewUserGuideOneBinding binding;

        UserGuideOneViewHolder(ViewDataBinding binding) {
            super(binding.getRoot());

            this.binding = (ViewUserGuideOneBinding) binding;
        }


    }


    /**
     * Holds page 2's state and timers. screenState (0 none, 1 scanned, 2 bound) is read by the
     * dots loop and the state reply, and it is reset by the expiry. All of this runs through the
     * holder's own handler, so each holder's loops can be stopped together.
     */
    class UserGuideTwoViewHolder extends RecyclerView.ViewHolder implements Handler.Callback {

        ViewUserGuideTwoBinding binding;

        /**
         * 0 没有扫码
         * 1 扫码，没有绑定（后台查不到-》绑定oa后台推送）
         * 2 绑定                                   （后台查得到-》不用再请求了）
         */
        int screenState = 0;
        final int MSG_UPDATE_STRING = 10001;
        final int MSG_GET_SCREEN_STATE = 10002;
        final int MSG_NEXT_STEP = 10003;
        final int MSG_TIMEOUT = 10004;

        final int MSG_ADD_SCREEN_STEP = 10005;
        final int ADD_SCREEN_INTERVAL = 3000;

        /**
         * One per holder, made in the constructor; because loops are posted here, clearing it in
         * onShow or onDetach affects this page only.
         */
        WeakHandler handler;
        //显示loading
        boolean showLoading = false;
        //二维码超时时间
        int timeout = 1000 * 60 * 3;
        /**
         * Indexed by addScreenStep and wrapped with modulo in handleMessage.
         */
        int[] ADD_SCREEN_STEP_RES = new int[]{R.drawable.ic_add_screen_step1, R.drawable.ic_add_screen_step2};

        int addScreenStep = 0;


        /**
         * Sets the title and the refresh click once per holder; no loop starts here, only in
         * onShow.
         */
        UserGuideTwoViewHolder(ViewDataBinding binding) {
            super(binding.getRoot());
            this.binding = (ViewUserGuideTwoBinding) binding;

            handler = new WeakHandler(this);

            if (screenInfo != null) {
                String titleHtml = SpanUtils.spanStrGreen(screenInfo.screenName, R.string.new_screen_title_f, context);
                this.binding.tvTitle.setText(Html.fromHtml(titleHtml));
            }
            this.binding.btnRefresh.setOnClickListener((v) -> {
                refreshQrCode();
            });
        }

        private void refreshQrCode() {
            // Sends the adapter's current screenInfo as JSON; getQrCodeCb handles the reply.
            ApiRequest.inst().getOAQrCode(Utils.obj2Json(screenInfo), getQrCodeCb);
        }

        public void onShow() {

            // Clearing first means a holder bound again never runs two copies of the dots, poll,
            // expiry or picture loop.
            handler.removeCallbacksAndMessages(null);

            // Draws the code only when a ticket is present; otherwise the layout's own image
            // stays.
            showOaQrCode();

            //获取售货机状态
            getScreenState();

            updateDotsStr();
            // Expiry of 180000 ms, counted from each onShow, so a rebind starts a fresh 3-minute
            // window.
            handler.sendEmptyMessageDelayed(MSG_TIMEOUT, timeout);

            // Starts the picture loop at once; it then re-sends itself every 3 s.
            handler.sendEmptyMessage(MSG_ADD_SCREEN_STEP);
        }

        public void onDetach() {
            // Stops every pending timer of this page, including the loading post.
            handler.removeCallbacksAndMessages(null);
        }

        public void getScreenState() {
            JSONObject params = new JSONObject();
            // The bar shows only if the reply takes more than 800 ms.
            showLoading();
            ApiRequest.inst().getScreenState(params, new StringCallback() {
                @Override
                public void onError(Call call, Response response, Exception e, int i) {
                    hideLoading();

                    // A network error retries after 5 s unless the screen is already bound.
                    if (screenState != 2) {
                        handler.sendEmptyMessageDelayed(MSG_GET_SCREEN_STATE, 5000);
                    }
                }

                @Override
                public void onResponse(String response, int i) {
                    hideLoading();

                    Resp resp = Utils.json2Object(response, Resp.class);
                    if (resp.code == ApiRequest.CODE_200) {
                        // Written to the adapter field, so later code requests and titles use the
                        // server's latest data.
                        screenInfo = Utils.json2Object(resp.data.toJSONString(),
                                ScreenInfo.class);
                        Profile.saveScreenInfo(screenInfo);
                        long curTimeStamp = System.currentTimeMillis() / 1000;
                        // Seconds since the scan. Example: with a user id, 600 s gives state 1,
                        // while 900 s or more, or 0 or less, gives 0.
                        long tempStamp = curTimeStamp - screenInfo.scanTime;
                        int tempScreenState = 0;
                        if (screenInfo.userId > 0 && (tempStamp < 15 * 60) && tempStamp > 0) {
                            tempScreenState = 1;
                        }
                        // A user with a shop means bound, whatever the scan time.
                        if (screenInfo.userId > 0 && screenInfo.shopId > 0) {
                            tempScreenState = 2;
                        }
                        // Views change only when the state differs from the previous reply's.
                        if (tempScreenState == 1 && screenState != tempScreenState) {
                            binding.tvHasScan.setVisibility(View.VISIBLE);
                            binding.tvUseWxScan.setVisibility(View.INVISIBLE);
                        }
                        if (tempScreenState == 2 && screenState != tempScreenState) {
                            String titleHtml = SpanUtils.spanStrGreen(screenInfo.screenName, R.string.new_screen_title_f2, context);
                            binding.tvTitle.setText(Html.fromHtml(titleHtml));
                        }
                        screenState = tempScreenState;

                    } else {
                        ToastUtils.showLong(resp.msg);
                    }

                    // A non-200 reply also lands here and keeps the 5 s poll going unless state 2
                    // was reached earlier.
                    if (screenState != 2) {
                        handler.sendEmptyMessageDelayed(MSG_GET_SCREEN_STATE, 5000);
                    } else {
                        //进入下一个界面
                        handler.sendEmptyMessageDelayed(MSG_NEXT_STEP, ADD_SCREEN_INTERVAL);
                    }
                }
            });
        }

        private void qrCodeTimeout() {
            // Back to 0 with any waiting poll dropped; polling resumes only after a refresh
            // succeeds, and the dots loop continues because it ends only at state 2.
            screenState = 0;
            handler.removeMessages(MSG_GET_SCREEN_STATE);
            binding.tvHasScan.setVisibility(View.INVISIBLE);
            binding.btnRefresh.setVisibility(View.VISIBLE);
            binding.tvMaskQrCode.setVisibility(View.VISIBLE);
            binding.tvUseWxScan.setVisibility(View.VISIBLE);
        }


        private void updateDotsStr() {
            if (screenState != 2) {
                // Dots run ".", "..", "...", then "." again, one step every 400 ms, until a tick
                // sees state 2 and hides them.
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

        /**
         * 显示OA二维码
         */
        public void showOaQrCode() {
            if (ticketInfo != null) {
                // 135 dp square, turned into pixels; a drawn code hides the refresh button and
                // mask that qrCodeTimeout showed.
                Bitmap qrCodeBitmap = QRCodeUtil.createQRCodeBitmap(ticketInfo.url, ConvertUtils.dp2px(135), ConvertUtils.dp2px(135));
                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), qrCodeBitmap);
                binding.ivOaQrCode.setImageDrawable(bitmapDrawable);
                binding.tvUseWxScan.setVisibility(View.VISIBLE);
                binding.btnRefresh.setVisibility(View.INVISIBLE);
                binding.tvMaskQrCode.setVisibility(View.INVISIBLE);
            }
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
                    if (screenDetail != null && screenDetail.poll != null && screenDetail.poll.pollFlag == 1) {
                        getScreenState();
                    }
                    break;
                case MSG_NEXT_STEP:
                    // Fires once, 3 s after state 2 is reached.
                    if (mainCallback != null) {
                        mainCallback.onRefresh();
                    }
                    break;
                case MSG_TIMEOUT:
                    qrCodeTimeout();
                    break;
                case MSG_ADD_SCREEN_STEP:
                    binding.ivAddScreenStep.setImageResource(ADD_SCREEN_STEP_RES[addScreenStep]);
                    // Pre-increment then modulo: the index goes 0, 1, 0, 1 across the two
                    // pictures.
                    addScreenStep = (++addScreenStep) % ADD_SCREEN_STEP_RES.length;
                    handler.sendEmptyMessageDelayed(MSG_ADD_SCREEN_STEP, ADD_SCREEN_INTERVAL);
                    break;
                default:
                    break;
            }
            return false;
        }

        private void showLoading() {
            showLoading = true;
            // hideLoading clears the flag so this delayed post does nothing when it finally runs.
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
         * Reply to refreshQrCode. On code 200 it stores and draws the new ticket, then swaps any
         * pending poll and expiry for a fresh state request. On an error it only hides the bar.
         */
        private StringCallback getQrCodeCb = new StringCallback() {
            @Override
            public void onError(Call call, Response response, Exception e, int i) {
                hideLoading();
            }

            @Override
            public void onResponse(String response, int i) {
                hideLoading();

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
                    // A new 3-minute expiry, counted from this code.
                    handler.sendEmptyMessageDelayed(MSG_TIMEOUT, timeout);
                } else {
                    ToastUtils.showLong(resp.msg);
                }
            }
        };
    }

}

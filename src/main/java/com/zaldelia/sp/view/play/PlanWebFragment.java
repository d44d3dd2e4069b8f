/*
 * Shows one plan's shop page in a bridged WebView, with optional looping background music, for a
 * PlayActivity host. On every resume, applyPlanContent parses the plan, starts the music through
 * the application's proxy cache and configures the WebView. The WebView then loads shopPage with a
 * URL-encoded JSON config of environment, plan, template and screen. Each finished page load
 * records lastPlayTime and schedules onResumeComplete 30 seconds later, which switches to the next
 * plan unless this plan is the only one scheduled. onPause drops pending callbacks and releases
 * the music player; onStop stops loading, clears the WebView's history and cache and pauses its
 * timers.
 */
package com.zaldelia.sp.view.play;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;

import com.zaldelia.sp.MainApplication;
import com.zaldelia.sp.R;
import com.zaldelia.sp.base.BaseFragment;
import com.zaldelia.sp.binding.AbstractWebLoadingBinding;
import com.zaldelia.sp.common.Resp;
import com.zaldelia.sp.common.ScreenInfo;
import com.zaldelia.sp.common.WeakHandler;
import com.zaldelia.sp.data.Profile;
import com.zaldelia.sp.data.remote.ApiRequest;
import com.zaldelia.sp.utils.ToastUtils;
import com.zaldelia.sp.utils.Utils;
import com.alibaba.fastjson.JSONObject;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import wendu.dsbridge.DWebView;
import wendu.dsbridge.OnReturnValue;

public class PlanWebFragment extends BaseFragment {
    private static final String ARG = "arg";

    private AbstractWebLoadingBinding binding;
    private WebSettings webSettings;
    private PlanItem planItem;
    private PlanContent planContent;
    /**
     * Created on demand by playBgMusic, then released and set to null in onPause, so each resume
     * gets a fresh player.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Last screen info seen; setScreenInfo compares its rotation to decide whether to reload the
     * page.
     */
    private ScreenInfo screenInfo;
    /**
     * When the last page finished loading; onResumeComplete advances only once 30 seconds have
     * passed since then.
     */
    private long lastPlayTime;
    /**
     * Created in onCreateView; it carries the progress-bar timeout and the delayed switch check.
     */
    private WeakHandler handler;

    private void initMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        // The music repeats for as long as the page is shown.
        mediaPlayer.setLooping(true);
    }

    /**
     * Runs on every resume, so the content is parsed again and the music and page both restart.
     */
    private void applyPlanContent() {
        if (planItem != null) {
            planContent = Utils.json2Object(planItem.content, PlanContent.class);

            //播放背景音乐
            if (planContent.bgMusicUrl != null && planContent.bgMusicUrl.length() > 0) {
                // The remote music URL is swapped for the proxy cache server's URL, so playback
                // reads through that cache.
                playBgMusic(MainApplication.getProxyCacheServer().getProxyUrl(planContent.bgMusicUrl));
            }
        }

        setupWebView();
    }

    private void loadShopPage() {
        // Reads the screen info afresh rather than using the screenInfo field; when there is none,
        // rotation and screen_id are left out of the config.
        ScreenInfo currentInfo = Profile.getScreenInfo();
        JSONObject config = new JSONObject();
        config.put("env", ApiRequest.getEnv());
        config.put("plan_id", planItem.id);
        config.put("template_id", planContent.tid);
        if (currentInfo != null) {
            config.put("rotation", currentInfo.rotation);
            config.put("screen_id", currentInfo.id);
        }
        // The JSON is URL-encoded into a single _sp_config parameter appended after '?'; for
        // example, {"plan_id":7 becomes %7B%22plan_id%22%3A7.
        binding.webView.loadUrl(planContent.shopPage + "?_sp_config=" + Uri.encode(config.toJSONString()));
    }

    public PlanWebFragment() {
        // Required empty public constructor
    }

    public static PlanWebFragment newInstance(String pageName) {
        PlanWebFragment fragment = new PlanWebFragment();
        Bundle args = new Bundle();
        args.putString(ARG, pageName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A new player starts idle, but a reused one must be reset before setDataSource is accepted
     * again. Preparation is asynchronous and the listener starts playback when ready. An
     * IOException is only printed, leaving the page without music.
     */
    private void playBgMusic(String musicUri) {
        try {
            if (mediaPlayer == null) {
                initMediaPlayer();
            } else {
                mediaPlayer.reset();
            }
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
            mediaPlayer.setDataSource(musicUri);
            mediaPlayer.prepareAsync();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void setupWebView() {
        binding.webView.setBackgroundColor(Color.TRANSPARENT);
        // Clears both the background color and its drawable's alpha, so the WebView itself paints
        // nothing behind the page.
        binding.webView.getBackground().setAlpha(0);

        // 允许调试WebView内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            DWebView.setWebContentsDebuggingEnabled(true);
        }

        // 获取WebSettings对象
        webSettings = binding.webView.getSettings();
        // 设置是否启用javascript
        webSettings.setJavaScriptEnabled(true);
        // 支持viewport
        webSettings.setUseWideViewPort(true);
        // 设置使用页面适配缩放方式
        webSettings.setLoadWithOverviewMode(true);
        // 设置UserAgent
        String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0.4664.93 Safari/537.36 Edg/96.0.1054.53";
        // Pages are served as they would be to this desktop browser.
        webSettings.setUserAgentString(userAgent);

        // 设置是否支持缩放
        webSettings.setSupportZoom(true);
        // 设置内置的缩放控件，如果为false，则该WebView不可缩放
        webSettings.setBuiltInZoomControls(true);
        // 设置是否显示内置的缩放控件
        webSettings.setDisplayZoomControls(false);

        // 设置使用缓存的模式(默认为LOAD_DEFAULT模式),此处不启用缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // WebView禁用文件访问
        webSettings.setAllowFileAccess(false);

        // 禁止JS自动打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);

        // 设置WebView是否自动加载图片
        webSettings.setLoadsImagesAutomatically(true);

        // 监听Page生命周期
        binding.webView.setWebViewClient(new PlanWebViewClient());

        // Loading starts only after the client is set, so onPageStarted and onPageFinished see the
        // first load.
        loadShopPage();
    }

    public void onPageIndexChanged(int index) {

    }

    public void onPageHidden() {

    }

    @Override
    public void onResumeComplete() {
        // Reached from the host and from the 30-second check posted by onPageFinished.
        if (getActivity() instanceof PlayActivity) {
            List<PlanItem> currentPlans = ((PlayActivity) getActivity()).getOnTimePlans();
            // get(0) is reached only when size is 1; an empty list leaves loopOne false.
            loopOne = (currentPlans.size() == 1 && currentPlans.get(0).id == this.planItem.id);
            // Example: if a page finished 31 s ago and two plans are scheduled, the fragment
            // switches. If this is the only plan, nothing happens until the next page load posts
            // another check.
            if (!loopOne && (System.currentTimeMillis() - lastPlayTime >= 30 * 1000)) {
                playNext();
            }
        }
    }


    @Override
    protected boolean shouldTrackScreen() {
        return true;
    }

    /**
     * Blocks the caller for 200 ms, then asks PlayActivity to switch; with any other host it does
     * nothing.
     */
    public void playNext() {
        FragmentActivity activity = getActivity();
        if (activity instanceof PlayActivity) {
            SystemClock.sleep(200);
            ((PlayActivity) activity).playNext();
        }
    }

    public void setPlanItem(PlanItem planItem) {
        this.planItem = planItem;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    @NonNull
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_activity, container, false);
        // Must exist before the first page load, since PlanWebViewClient posts to it.
        handler = new WeakHandler();
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        pausePlayback();
        // Drops the pending switch check; onResume loads the page again, which schedules a new one.
        handler.removeCallbacksAndMessages(null);
        // The music is stopped and released rather than paused; the next onResume creates a new
        // player through playBgMusic.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.screenInfo = Profile.getScreenInfo();
        applyPlanContent();
        // Undoes the pauseTimers call made in onStop.
        binding.webView.resumeTimers();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears history and cache on every stop, so the next resume loads the page from the
        // network again.
        binding.webView.stopLoading();
        //清理缓存
        binding.webView.clearHistory();
        binding.webView.clearCache(true);

        binding.webView.pauseTimers();
    }

    public void pausePlayback() {
    }

    /**
     * The page reloads when rotation changes, or when no screen was stored at resume.
     */
    public void setScreenInfo(ScreenInfo si) {
        ScreenInfo old = this.screenInfo;
        this.screenInfo = si;
        if (old == null || si.rotation != old.rotation) {
            loadShopPage();
        }
    }

    /**
     * Fetches the prize result by id. On CODE_200 it wraps the result as {type: accept_prize,
     * data: <PrizeResult JSON>} and sends it to the page's showPrizeResult handler; errors and
     * other codes are ignored.
     */
    public void requestPrizeResult(int id) {
        JSONObject params = new JSONObject();
        params.put("id", id);
        ApiRequest.inst().getPrizeResultById(params, new StringCallback() {
            @Override
            public void onError(Call call, Response response, Exception e, int i) {

            }

            @Override
            public void onResponse(String jsonStr, int i) {
                // Resp is parsed without a type argument, so data arrives as a JSONObject and is
                // passed through a string again to build PrizeResult.
                Resp<JSONObject> resp = Utils.json2Object(jsonStr, Resp.class);
                if (resp.code == ApiRequest.CODE_200) {
                    PrizeResult prizeResult = Utils.json2Object(resp.data.toJSONString(), PrizeResult.class);
                    JSONObject resultData = new JSONObject();
                    resultData.put("type", "accept_prize");
                    // data holds the result as a JSON string, so the page receives JSON nested
                    // inside a string field.
                    resultData.put("data", Utils.obj2Json(prizeResult));
                    binding.webView.callHandler("showPrizeResult", new Object[]{resultData.toJSONString()}, new OnReturnValue<Void>() {
                        @Override
                        public void onValue(Void retValue) {
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows load errors as a toast, keeps navigation inside this WebView, and drives the progress
     * bar and the delayed switch check.
     */
    class PlanWebViewClient extends WebViewClient {
        public PlanWebViewClient() {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            ToastUtils.showLong("加载出错");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String scheme = Uri.parse(url).getScheme();
            // file: URLs are consumed without loading; every other URL is loaded in this same
            // WebView.
            if (scheme != null && scheme.equalsIgnoreCase("file")) {
                return true;
            }
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            binding.progressBar.setVisibility(View.VISIBLE);
            // Hides the bar after 5 seconds even if the page never finishes.
            handler.postDelayed(() -> {
                binding.progressBar.setVisibility(View.INVISIBLE);
            }, 5000);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            binding.progressBar.setVisibility(View.INVISIBLE);
            // Each finished load restarts the 30-second window, so a reload or redirect pushes the
            // switch back.
            lastPlayTime = System.currentTimeMillis();
            // Posted once per finished load; onPause removes any that are still pending.
            handler.postDelayed(() -> {
                PlanWebFragment.this.onResumeComplete();
            }, 30 * 1000);
        }
    }
}

/*
 * Shows a plan item's web page with optional looping background music and hands control back to
 * PlayActivity after the page has been shown for 30 s. onResume parses the plan content, starts
 * the music through the proxy cache URL, configures the WebView and loads resUrl. PageClient's
 * onPageFinished records lastPageTime and posts onResumeComplete 30 s later, which calls playNext
 * unless this is the only on-time plan. onPause drops pending posts and releases the music player;
 * onStop stops loading, clears history and cache and pauses WebView timers, which onResume
 * resumes.
 */
package com.zaldelia.sp.view.play;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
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
import com.zaldelia.sp.binding.WebViewBinding;
import com.zaldelia.sp.common.WeakHandler;
import com.zaldelia.sp.data.Profile;
import com.zaldelia.sp.utils.ToastUtils;
import com.zaldelia.sp.utils.Utils;

import java.io.IOException;
import java.util.List;

public class WebPlayFragment extends BaseFragment {

    private WebViewBinding binding;
    private WeakHandler handler;
    private MediaPlayer bgMusicPlayer;
    private PlanItem planItem;
    private PlanContent planContent;
    /**
     * Wall-clock ms of the last finished page load, tested against the 30 s threshold.
     */
    private long lastPageTime;
    private WebSettings webSettings;


    /**
     * Creates a player only when none exists; looping is set on every call.
     */
    private void initMusicPlayer() {
        if (bgMusicPlayer == null) {
            bgMusicPlayer = new MediaPlayer();
        }
        bgMusicPlayer.setLooping(true);
    }

    /**
     * Content is parsed again on every resume; music starts only for a non-empty bgMusicUrl,
     * played through the proxy cache server's URL.
     */
    private void loadContentAndMusic() {
        if (planItem != null) {
            planContent = Utils.json2Object(planItem.content, PlanContent.class);
            if (planContent.bgMusicUrl != null && planContent.bgMusicUrl.length() > 0)
                playBgMusic(MainApplication.getProxyCacheServer().getProxyUrl(planContent.bgMusicUrl));
        }
        configureWebView();
    }

    private void loadPage() {
        binding.webview.loadUrl(planContent.resUrl);
    }

    public static WebPlayFragment newInstance(String pageName) {
        Bundle args = new Bundle();
        args.putString("arg", pageName);
        WebPlayFragment fragment = new WebPlayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A player left from an earlier call is reset before taking a new source; playback starts in
     * onPrepared once async preparation is done. An IOException from setDataSource is printed and
     * no music plays.
     */
    private void playBgMusic(String url) {
        try {
            if (bgMusicPlayer == null) {
                initMusicPlayer();
            } else {
                bgMusicPlayer.reset();
            }

            bgMusicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            bgMusicPlayer.setDataSource(url);
            bgMusicPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void configureWebView() {
        // Transparent background and fill, so what lies behind the WebView shows until the page
        // paints.
        binding.webview.setBackgroundColor(0x00000000); // 设置背景色
        binding.webview.getBackground().setAlpha(0); // 设置填充透明度 范围：0-255

        webSettings = binding.webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);//关键点
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小

        // A fixed desktop browser user agent is sent with every page request.
        String ua = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/96.0.4664.93 Safari/537.36 Edg/96.0.1054.53";
        webSettings.setUserAgentString(ua);

        webSettings.setSupportZoom(true); // 支持缩放，默认为true。是下面那个的前提。

        webSettings.setBuiltInZoomControls(true); // 设置内置的缩放控件。若为false，则该WebView不可缩放
        webSettings.setDisplayZoomControls(false); // 隐藏原生的缩放控件

        // Pages are always fetched from the network, never from the WebView cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 关闭webview中缓存
        webSettings.setAllowFileAccess(true); // 设置可以访问文件
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false); // 禁止js自动打开新窗口
        webSettings.setLoadsImagesAutomatically(true); //支持自动加载图片
        // PageClient drives the 30 s switch timer and the loading indicator and keeps all
        // navigation inside this WebView.
        binding.webview.setWebViewClient(new PageClient());

        loadPage();
    }

    public void onPlayProgress(int pos) {
    }

    public void onPlayPrepared() {
    }

    /**
     * Reached from the post made 30 s after each page finish. The test uses the latest
     * lastPageTime, so a page that finishes again defers the switch: finish at t and again at t+20
     * s, the post at t+30 s sees 10 s and does nothing, and the one at t+50 s moves on.
     */
    @Override
    public void onResumeComplete() {
        if(getActivity() instanceof PlayActivity){
            List<PlanItem> planItems = ((PlayActivity) getActivity()).getOnTimePlans();
            loopOne = planItems.size() == 1 && planItems.get(0).id == this.planItem.id;
            if(loopOne){
                return ;
            }
            long nowTime = System.currentTimeMillis();
            if(nowTime - lastPageTime >= 30 * 1000  ){
                //播放完毕
                playNext();
            }
        }
    }

    @Override
    protected boolean shouldTrackScreen() {
        return true;
    }


    public void playNext() {
        FragmentActivity activity = getActivity();
        if (activity instanceof PlayActivity) {
            // Blocks the calling thread for 200 ms before the activity switches items.
            SystemClock.sleep(200);
            ((PlayActivity) activity).playNext();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_web, container, false);
        // Created with the view, so onPause and PageClient depend on onCreateView having run.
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
        releaseResources();
        // Drops the pending switch check; onResume loads the page again, which schedules a new one.
        handler.removeCallbacksAndMessages(null);
        if (bgMusicPlayer != null) {
            bgMusicPlayer.stop();
            bgMusicPlayer.release();
            bgMusicPlayer = null;
        }
    }

    public void releaseResources() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The returned screen info is not kept here.
        Profile.getScreenInfo();
        loadContentAndMusic();
        binding.webview.resumeTimers();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any load in progress and empties history and cache; the paused JavaScript timers
        // are resumed in onResume.
        binding.webview.stopLoading();
        binding.webview.clearHistory();
        binding.webview.clearCache(true);
        binding.webview.pauseTimers();
    }

    public void setPlanItem(final PlanItem planItem) {
        this.planItem = planItem;
    }


    class PageClient extends WebViewClient {
        public PageClient() {
            super();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            binding.pbLoading.setVisibility(View.INVISIBLE);
            lastPageTime = System.currentTimeMillis();
            handler.postDelayed(() -> {
                onResumeComplete();
            }, 30 * 1000);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            binding.pbLoading.setVisibility(View.VISIBLE);
            handler.postDelayed(() -> {
                binding.pbLoading.setVisibility(View.INVISIBLE);
            }, 5 * 1000);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            ToastUtils.showLong("加载出错");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

    }
}

/*
 * Shows a network-error screen with a retry button and HTML-formatted tip text. Retrying by a
 * click or by DPAD_CENTER calls the RefreshListener that was handed to newInstance. Creating the
 * view also clears ScreenViewModel.manualPlay.
 */
package com.zaldelia.sp.view.home;

import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import com.zaldelia.sp.R;
import com.zaldelia.sp.base.BaseFragment;
import com.zaldelia.sp.binding.AbstractNetErrorBinding;
import com.zaldelia.sp.common.WeakHandler;
import com.zaldelia.sp.view.common.ScreenViewModel;

public class NetErrorFragment extends BaseFragment {

    private AbstractNetErrorBinding binding;

    /**
     * Kept only in this field, not in the arguments bundle, so each use is null-checked for an
     * instance not built by newInstance.
     */
    private MainActivity.RefreshListener listener;

    public static NetErrorFragment newInstance(MainActivity.RefreshListener listener) {
        NetErrorFragment fragment = new NetErrorFragment();
        fragment.listener = listener;
        return fragment;
    }


    @Override
    protected boolean shouldTrackScreen() {
        return true;
    }

    private void initHandler(){
        WeakHandler handler = new WeakHandler();
    }

    private  void initViews(){
        binding.retryButton.setOnClickListener(v->{
            if(listener!=null){
                listener.onRefresh();
            }
        });
        String info = getResources().getString(R.string.scan_wx_tips3);
        // The tip string resource holds HTML markup, which Html.fromHtml renders as styled text.
        binding.tipText.setText(Html.fromHtml(info));
    }

    /**
     * Only DPAD_CENTER triggers a retry; other keys and the event itself are ignored.
     */
    public void onKey(int keyCode, KeyEvent event){
        if(keyCode==KeyEvent.KEYCODE_DPAD_CENTER ){
            if(listener!=null){
                listener.onRefresh();
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Must come before initViews, which reads retryButton and tipText from the binding.
        binding = DataBindingUtil.inflate(inflater,R.layout.fragment_net_error,container,false);

        initHandler();
        initViews();

        // Runs on every view creation, so showing this screen always clears the shared manual-play
        // flag.
        ScreenViewModel.manualPlay = false;
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Relies on onCreateView having set the binding.
        binding.loadingView.hide();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void reset() {

    }

    public void onCountChanged(int count) {

    }
}

/*
 * Shows the device-binding screen. It draws a QR code for the ticket URL and shows the stored
 * device id and check code, each rendered bold and green. Its footer opens a privacy page in
 * WebActivity when AppFlags.enabled is set and is hidden otherwise. The ticket is read only inside
 * onCreateView, so setTicket must be called before the view is created for the QR code to appear.
 * newInstance ignores its listener argument.
 */
package com.zaldelia.sp.view.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import com.zaldelia.sp.AppFlags;
import com.zaldelia.sp.R;
import com.zaldelia.sp.base.BaseFragment;
import com.zaldelia.sp.binding.AbstractQrCodeBinding;
import com.zaldelia.sp.common.ScreenInfo;
import com.zaldelia.sp.common.TicketInfo;
import com.zaldelia.sp.data.Profile;
import com.zaldelia.sp.utils.ConvertUtils;
import com.zaldelia.sp.utils.QRCodeUtil;
import com.zaldelia.sp.view.startup.WebActivity;

public class ScreenBindFragment extends BaseFragment {


    private AbstractQrCodeBinding binding;

    /**
     * When null at view creation, no QR image is drawn.
     */
    private TicketInfo ticket;

    public static ScreenBindFragment newInstance(MainActivity.RefreshListener listener) {
        return new ScreenBindFragment();
    }


    @Override
    protected boolean shouldTrackScreen() {
        return true;
    }

    private void initData() {

    }

    private void initViews() {

        Context context = getContext();
        if(ticket!=null && context!=null){
            // A non-null tag on the image skips QR generation. The bitmap is a 135dp square
            // converted to pixels.
            if (binding.qrImage.getTag()==null) {
                Bitmap bm = QRCodeUtil.createQRCodeBitmap(ticket.url, ConvertUtils.dp2px(135), ConvertUtils.dp2px(135));
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(),bm);
                binding.qrImage.setImageDrawable(drawable);
            }
        }

        // Device id and check code are shown only when Profile has stored screen info.
        ScreenInfo screenInfo = Profile.getScreenInfo();
        if(screenInfo!=null){
            // Every %s in the format string becomes %s wrapped in bold green font markup before
            // String.format fills it. For example, "ID: %s" becomes "ID: <font
            // color=...><b>ABC</b></font>", and Html.fromHtml then renders the styling.
            String formatDeviceId = String.format(getResources().getString(R.string.scan_screen_device_id_f).replace("%s","<font color=\"#07C160\"><b>%s</b></font>"),screenInfo.deviceId);
            binding.subtitleText.setText(Html.fromHtml(formatDeviceId));

            String formatCheckCode = String.format(getResources().getString(R.string.scan_screen_check_code_f).replace("%s","<font color=\"#07C160\"><b>%s</b></font>"),screenInfo.checkCode);
            binding.titleText.setText(Html.fromHtml(formatCheckCode));
        }

        // The footer click passes the page address to WebActivity in the "url" extra.
        if(AppFlags.enabled){
            binding.footerText.setOnClickListener(v->{
                Intent intent = new Intent(getContext(), WebActivity.class);
                intent.putExtra("url","https://www.app.example/privacy.html");
                startActivity(intent);
            });
        }
        else {
            binding.footerText.setVisibility(View.GONE);
        }

    }


    public void setTicket(TicketInfo ticket) {
        this.ticket = ticket;
    }

    /**
     * Key presses are ignored on this screen.
     */
    public void onKey(int keyCode, KeyEvent event){

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater,R.layout.fragment_screen_bind,container,false);
        // initData does nothing, so only initViews fills the view, from the ticket set earlier and
        // from Profile.
        initData();
        initViews();
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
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

/*
 * Shows the expired-screen notice: the expiry date, title, shop name, device id and masked admin
 * phone, all taken from a ScreenDetail. A detail passed to setScreenDetail before the view is
 * created is used as is; otherwise onCreateView loads the stored one from Profile before filling
 * the views. newInstance ignores its listener argument.
 */
package com.zaldelia.sp.view.home;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import com.zaldelia.sp.R;
import com.zaldelia.sp.base.BaseFragment;
import com.zaldelia.sp.binding.AbstractShopInfoBinding;
import com.zaldelia.sp.common.ScreenDetail;
import com.zaldelia.sp.data.Profile;
import com.zaldelia.sp.utils.Utils;

import java.util.Date;

public class ScreenExpireFragment extends BaseFragment {


    private AbstractShopInfoBinding binding;

    public static ScreenExpireFragment newInstance(MainActivity.RefreshListener listener) {
        return new ScreenExpireFragment();
    }


    private ScreenDetail screenDetail;

    /**
     * Loads from Profile only when no detail was set, so a detail from setScreenDetail takes
     * precedence.
     */
    private void loadScreenDetail(){
        if(screenDetail==null){
            screenDetail = Profile.getScreenDetail();
        }
    }

    private void initViews() {
        if(screenDetail!=null){
            // Date, title, shop name and device id are filled only when shop is present. This
            // block also reads screen, so screen must be non-null whenever shop is.
            if(screenDetail.shop!=null){
                // expireTime is in seconds; multiplying by 1000L gives milliseconds as a long,
                // which keeps the product from overflowing int.
                Date date = new Date(screenDetail.screen.expireTime*1000L);
                // The pattern has no zero padding, so month 3, day 5 is written as 3月5日 after the
                // year.
                String str = Utils.formatDateStr(date,"yyyy年M月d日");
                String tips3 = String.format(getResources().getString(R.string.screen_expire_date),str);
                binding.expireText.setText(tips3);

                binding.titleText.setText(Html.fromHtml(getResources().getString(R.string.screen_expire_title)));

                binding.shopNameText.setText(screenDetail.shop.shopName);
                binding.deviceIdText.setText(screenDetail.screen.deviceId);
            }

            // The phone is filled independently of shop and shown through Utils.maskPhoneNumber.
            if(screenDetail.admin!=null){
                binding.phoneText.setText(Utils.maskPhoneNumber(screenDetail.admin.phoneNumber));
            }
        }

    }

    public void setScreenDetail(ScreenDetail screenDetail) {
        this.screenDetail = screenDetail;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater,R.layout.fragment_screen_expire,container,false);
        // Must run before initViews, which reads screenDetail and writes into the binding inflated
        // just above.
        loadScreenDetail();
        initViews();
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
    public void onResume() {
        super.onResume();
    }

    public void reset() {

    }

    public void onCountChanged(int count) {

    }

    @Override
    protected boolean shouldTrackScreen() {
        return true;
    }
}

package com.zaldelia.sp.view.startup;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import com.zaldelia.sp.R;
import com.zaldelia.sp.base.ScreenPowerActivity;

/**
 * Blank screen shown while the display is switched off. As a ScreenPowerActivity it stays on the
 * activity stack and keeps receiving pushes, so power-on brings MainActivity back.
 */
public class StandbyActivity extends ScreenPowerActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DataBindingUtil.setContentView(this, R.layout.activity_standby);
    }
}

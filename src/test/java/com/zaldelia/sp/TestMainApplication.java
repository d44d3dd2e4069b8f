package com.zaldelia.sp;

import com.zaldelia.sp.utils.SharePref;

/**
 * Robolectric runs this in place of MainApplication (its "Test" + name rule): the stored consent
 * flag is set as on a device whose user agreed, then the app starts as usual.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        SharePref.put(this, "hasAgreed", true);
        super.onCreate();
    }
}

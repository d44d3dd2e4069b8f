/*
 * Opens the standby activity and the web activity under Robolectric and checks that each content
 * view came from data binding. The web activity is started with a "url" extra, and the test checks
 * that its WebView loaded exactly that address.
 */
package com.zaldelia.sp.view.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.databinding.DataBindingUtil;
import androidx.test.platform.app.InstrumentationRegistry;

import com.zaldelia.sp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The screen-off page and the privacy page open with their bound layouts; the privacy page loads
 * the URL it is started with.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupScreensTest {
    /**
     * The first child of android.R.id.content is the view the activity set as its content.
     * getBinding returns non-null only for a view that data binding inflated, so an activity that
     * used a plain setContentView fails here.
     */
    private static void assertBound(Activity activity) {
        assertNotNull(DataBindingUtil.getBinding(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)));
    }

    @Test
    public void standbyAndWebPagesOpenWithTheirLayouts() {
        String url = "https://www.app.example/privacy.html";
        // Both activities are built and their views read inside one block on the main thread,
        // where activity setup and view access happen.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            assertBound(Robolectric.buildActivity(StandbyActivity.class).setup().get());
            Activity web = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", url)).setup().get();
            assertBound(web);
            // The WebView's shadow records the last URL passed to loadUrl, so this shows the extra
            // reached the WebView unchanged.
            assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        });
    }
}

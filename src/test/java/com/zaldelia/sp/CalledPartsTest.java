/*
 * Runs under Robolectric with a bare Application, so the app's own Application class is never
 * created. Each part is checked through its public calls: permission answers before and after a
 * grant, the pager's visibility hints across a page change, date conversion both ways, singleton
 * identity, and fixed and derived signing results.
 */
package com.zaldelia.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.sdk.android.tbrest.a.a;
import com.efs.sdk.base.core.config.ConfigManager;
import com.zaldelia.sp.db.converter.DateConverter;
import com.zaldelia.sp.utils.PermissionCheck;
import com.zaldelia.sp.view.home.ViewPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Date;

/**
 * Parts no entry point calls, called or hosted as a host would: the permission check, the pager
 * adapter, the date converter, the config manager and the tbrest signer. A plain Application
 * hosts them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CalledPartsTest {
    @Test
    public void permissionCheckTellsDeclaredAndGranted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PermissionCheck check = new PermissionCheck(app);
        assertTrue(check.checkDefaultPermission());
        assertTrue(check.checkNetPermission());
        assertTrue(check.checkLocationPermission());
        // The same check object answers true after the grant through the shadow application. This
        // shows it reads the permission state on every call instead of caching it.
        assertFalse(check.checkReadPhone());
        shadowOf(app).grantPermissions(PermissionCheck.READ_PHONE);
        assertTrue(check.checkReadPhone());
    }

    @Test
    public void viewPagerShowsTheGivenFragments() {
        Fragment first = new Fragment();
        Fragment second = new Fragment();
        // A one-element array lets the main-thread lambda hand the pager back, because locals
        // captured by a lambda must be effectively final.
        ViewPager[] pager = new ViewPager[1];
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            pager[0] = new ViewPager(host);
            // The fragment adapter needs the pager to have a view id to add its fragments. With no
            // id it throws.
            pager[0].setId(View.generateViewId());
            host.setContentView(pager[0]);
            pager[0].setAdapter(new ViewPagerAdapter(host.getSupportFragmentManager(), Arrays.asList(first, second)));
        });
        // Idling the main looper runs the queued layout and fragment transactions before the hints
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Both pages are added (the pager keeps its neighbour); the one shown is marked visible.
        assertTrue(first.isAdded() && second.isAdded());
        assertTrue(first.getUserVisibleHint());
        assertFalse(second.getUserVisibleHint());
        // smoothScroll false switches page at once, so a single idle is enough to settle both
        // hints.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> pager[0].setCurrentItem(1, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.getUserVisibleHint());
        assertFalse(first.getUserVisibleHint());
    }

    @Test
    public void converterConfigAndSigning() {
        // The conversion keeps the millisecond value exactly in each direction, and null maps to
        // null.
        assertEquals(1234L, DateConverter.toDate(1234L).getTime());
        assertEquals(Long.valueOf(5678L), DateConverter.toTimestamp(new Date(5678L)));
        assertNull(DateConverter.toDate(null));
        assertNull(DateConverter.toTimestamp(null));

        ConfigManager config = ConfigManager.SingletonHolder.getInstance();
        assertSame(config, ConfigManager.SingletonHolder.getInstance());
        // The store must already be set up on the instance that getInstance returns.
        assertNotNull(config.store);

        // HMAC-SHA1 by the secret (RFC 2202, test case 2), in lowercase hex.
        String content = "what do ya want for nothing?";
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", new a("app", "Jefe", true).b(content));
        // Without the secret flag the RC4-derived key signs, whatever the secret.
        String derived = new a("app", "Jefe", false).b(content);
        // The result without the secret flag is expected to be 40 lowercase hex digits and to
        // differ from the secret-keyed value. It is also expected to be the same for two different
        // secrets.
        assertTrue(derived.matches("[0-9a-f]{40}"));
        assertNotEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", derived);
        assertEquals(derived, new a("app", "other", false).b(content));
        // Null inputs are expected to give null, not an exception.
        assertNull(new a(null, "Jefe", true).b(content));
        assertNull(new a("app", "Jefe", true).b(null));
    }
}

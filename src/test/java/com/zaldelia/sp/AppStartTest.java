package com.zaldelia.sp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.zaldelia.sp.view.home.MainActivity;
import com.zaldelia.sp.view.home.NetErrorFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The app starts as Android starts it: MainApplication, then the launcher MainActivity, which
 * checks the screen with the API server and shows its first screen. No server answers here, so
 * that is the network-error screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherShowsFirstScreen() throws InterruptedException {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Past the first minute after boot, a failed check shows the network-error screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        MainActivity[] started = new MainActivity[1];
        InstrumentationRegistry.getInstrumentation().runOnMainSync(
                () -> started[0] = Robolectric.buildActivity(MainActivity.class).setup().get());
        Fragment shown = null;
        for (int i = 0; i < 100 && shown == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            shown = started[0].getSupportFragmentManager().findFragmentById(R.id.fl_container);
        }
        assertTrue(shown instanceof NetErrorFragment);
    }
}

/*
 * The first test raises a real uncaught exception on a worker thread and then checks its effects:
 * stored screen info cleared, a file in the files directory deleted, both activities finishing,
 * the stack empty, the process killed and exit status 0. The second test checks the stack's
 * ordering through activities that join it just by being created.
 */
package com.zaldelia.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Process;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zaldelia.sp.base.ActivityStack;
import com.zaldelia.sp.common.ScreenInfo;
import com.zaldelia.sp.data.Profile;
import com.zaldelia.sp.view.startup.StandbyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.security.Permission;

/**
 * Crash handling as MainApplication installs it, and the activity stack it closes.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    /**
     * Builds n StandbyActivity instances through setup on the main thread. Being screen-power
     * activities, they join ActivityStack in creation order, so the last one built is on top.
     */
    private static Activity[] open(int n) {
        Activity[] a = new Activity[n];
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            for (int i = 0; i < n; i++) {
                a[i] = Robolectric.buildActivity(StandbyActivity.class).setup().get();
            }
        });
        return a;
    }

    /**
     * An uncaught exception on another thread wipes the app data and closes every activity, then
     * ends the process (ActivityStack kills it; the exit is stopped here so the test goes on).
     */
    @Test
    public void crashWipesDataClosesAllAndEndsTheProcess() throws Exception {
        ScreenInfo screen = new ScreenInfo();
        screen.deviceId = "dev-crash";
        Profile.saveScreenInfo(screen);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "kept");
        assertTrue(file.createNewFile());
        Activity[] open = open(2);
        int[] exit = {-1};
        // The replacement SecurityManager allows every permission check, so nothing else fails. It
        // turns System.exit into a recorded SecurityException, which keeps the JVM and the test
        // running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Throwing on a separate thread leaves the exception uncaught by the test, so the
            // installed default handler runs. join waits until that handler has finished.
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("crash");
            });
            crashing.start();
            crashing.join();
        } finally {
            // The security manager is removed in finally, even if join is interrupted, so later
            // code can exit normally.
            System.setSecurityManager(null);
        }
        assertNull(Profile.getScreenInfo());
        assertFalse(file.exists());
        assertTrue(open[0].isFinishing() && open[1].isFinishing());
        assertNull(ActivityStack.getInstance().getTopActivity());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Status 0 shows the handler still calls exit with 0 after killing the process.
        assertEquals(0, exit[0]);
    }

    /** The top is the one pushed last, a re-pushed one moves up, and a finished one leaves. */
    @Test
    public void stackKeepsOrderAndFinishRemoves() {
        Activity[] a = open(2);
        ActivityStack stack = ActivityStack.getInstance();
        assertSame(a[1], stack.getTopActivity());
        stack.pushActivity(a[0]);
        assertSame(a[0], stack.getTopActivity());
        // finishActivity runs on the main thread, where activity lifecycle calls belong.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> stack.finishActivity(a[0]));
        assertTrue(a[0].isFinishing());
        assertSame(a[1], stack.getTopActivity());
    }
}

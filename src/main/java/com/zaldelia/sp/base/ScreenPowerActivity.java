/*
 * Base activity that switches the device between content playback and standby, either on a daily
 * schedule or on a push message. The first instance to resume starts one static Timer that ticks
 * every checkWindowSeconds. Each tick posts to a main-looper Handler whose callback parses the
 * start and end times from Profile.getScreenInfo. Near a boundary minute, the callback delays
 * launchScreenActivity to land on that minute. launchScreenActivity starts MainActivity or
 * StandbyActivity and broadcasts an HDMI switch to the launcher. Each instance also holds a push
 * receiver from onResume to onPause and sits in ActivityStack while alive.
 */
package com.zaldelia.sp.base;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.zaldelia.sp.MainApplication;
import com.zaldelia.sp.R;
import com.zaldelia.sp.common.ScreenInfo;
import com.zaldelia.sp.data.Profile;
import com.zaldelia.sp.lifecycle.AppLifecycleHelper;
import com.zaldelia.sp.lifecycle.ScreenStateListener;
import com.zaldelia.sp.utils.ToastUtils;
import com.zaldelia.sp.utils.Utils;
import com.zaldelia.sp.view.common.PushMessageReceiver;
import com.zaldelia.sp.view.common.ScreenViewModel;
import com.zaldelia.sp.view.home.MainActivity;
import com.zaldelia.sp.view.startup.StandbyActivity;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public abstract class ScreenPowerActivity extends AppCompatActivity implements ScreenStateListener {
    private static TimerTask timerTask;
    /**
     * Shared by all instances. It is scheduled only once, because startTimer schedules it in the
     * same step that sets timerHandler.
     */
    private static Timer timer = new Timer();
    /**
     * Serves both as the timer period and as the lead window before a boundary minute. With a 20 s
     * period, a tick normally lands inside the last 20 s of each minute.
     */
    private static int checkWindowSeconds = 20;
    /**
     * Rebuilt from JSON on every tick. Its hour and minute fields are filled by parsing after
     * deserialization.
     */
    private static TimerConfig timerConfig;
    private static Handler timerHandler;
    /**
     * Runs on the main thread for each tick. It turns the current time, start and end into minutes
     * since midnight. A time without a colon or with non-numeric parts makes Integer.parseInt
     * throw out of this callback.
     */
    private static Handler.Callback timerCallback = msg -> {
        ScreenInfo screenInfo = Profile.getScreenInfo();
        if (screenInfo != null) {
            if (screenInfo.timer != null && screenInfo.timer.length() > 0) {
                timerConfig = Utils.json2Object(screenInfo.timer, TimerConfig.class);
                // Times are split on the colon, so "8:05" gives hour 8 and minute 5.
                timerConfig.startHour = Integer.parseInt(timerConfig.startTime.split(":")[0]);
                timerConfig.startMinute = Integer.parseInt(timerConfig.startTime.split(":")[1]);
                timerConfig.endHour = Integer.parseInt(timerConfig.endTime.split(":")[0]);
                timerConfig.endMinute = Integer.parseInt(timerConfig.endTime.split(":")[1]);
                Calendar calendar = Calendar.getInstance();
                int minNum = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
                int startMinNum = timerConfig.startHour * 60 + timerConfig.startMinute;
                int endMinNum = timerConfig.endHour * 60 + timerConfig.endMinute;
                // sec is the seconds into the current minute. secMin is the seconds left to the
                // next minute, from 1 to 60, so a tick at :00 gives 60 and falls outside the
                // window.
                long sec = System.currentTimeMillis() / 1000 % 60;
                long secMin = 60 - sec;
                Log.e("timerMsgHandler", String.format("sec=%d, minNum=%d, startMinNum=%d, endMinNum=%d", sec, minNum, startMinNum, endMinNum));
                // Matches only in the last checkWindowSeconds of the minute before the target,
                // then delays onto the target minute. Example: start 08:30, now 08:29:45 gives 509
                // == 510 - 1 and 15 <= 20, so the switch runs 15 s later. For 00:00 the minute
                // before is 23:59 (1439).
                if (minNum == (startMinNum + 1439) % 1440 && secMin <= checkWindowSeconds) {
                    timerHandler.postDelayed(() -> launchScreenActivity(true), secMin * 1000);
                } else if (minNum == (endMinNum + 1439) % 1440 && secMin <= checkWindowSeconds) {
                    timerHandler.postDelayed(() -> launchScreenActivity(false), secMin * 1000);
                    // The shutdown toast appears at once, while the switch to standby waits the
                    // remaining secMin seconds.
                    ToastUtils.showLong(R.string.shutdown_msg);
                }
            }

        }
        // Returning true marks the message as handled, so the Handler's own handleMessage is not
        // called.
        return true;
    };
    private PushMessageReceiver pushReceiver;
    /**
     * Set to false in onResume and to true in onStop; callers read it through isStopped.
     */
    private boolean stopped = false;

    /**
     * Shared by the schedule path and the push path. Switching on clears
     * ScreenViewModel.manualPlay before starting MainActivity; switching off starts
     * StandbyActivity. NEW_TASK is required because the start goes through the application, not an
     * activity.
     */
    private static void launchScreenActivity(boolean isOn) {
        Intent intent;
        if (isOn) {
            ScreenViewModel.manualPlay = false;
            intent = new Intent(MainApplication.getInstance().getApplicationContext(), MainActivity.class);
        } else {
            intent = new Intent(MainApplication.getInstance().getApplicationContext(), StandbyActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainApplication.getInstance().startActivity(intent);
        sendHdmiSwitchBroadcast(isOn);
    }

    /**
     * Addressed explicitly to the launcher package and sent with a permission that receivers must
     * hold. The open extra carries the on/off state.
     */
    private static void sendHdmiSwitchBroadcast(boolean isOn) {
        Intent intent = new Intent();
        intent.setAction("com.zaldelia.launcher.action.START_SERVICE");
        intent.setPackage("com.zaldelia.launcher");
        intent.putExtra("action", "switch_hdmi");
        intent.putExtra("open", isOn);
        MainApplication.getInstance().sendBroadcast(intent, "com.zaldelia.permission.LAUNCHER_ACTION");
    }

    @Override
    public void onStatusChanged(int event) {

    }

    /**
     * The default true strips the saved fragment state in both onCreate and onSaveInstanceState.
     * Fragments are then created anew instead of being restored.
     */
    protected boolean shouldDropFragmentState() {
        return true;
    }

    public void onResumeComplete() {
    }

    @Override
    public void onDisplayReady() {
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Defaults to false. Subclasses that return true are registered with AppLifecycleHelper
     * between onResume and onPause.
     */
    protected boolean shouldTrackScreen() {
        return false;
    }

    /**
     * Acts only on the title push_screen with content screen_power_on or screen_power_off. Any
     * other title or content is ignored.
     */
    public void handlePushMessage(CPushMessage cPushMessage) {
        if ("push_screen".equals(cPushMessage.getTitle())) {
            boolean isOn;
            if ("screen_power_on".equals(cPushMessage.getContent())) {
                isOn = true;
            } else if ("screen_power_off".equals(cPushMessage.getContent())) {
                isOn = false;
            } else {
                return;
            }
            launchScreenActivity(isOn);
        }
    }

    /**
     * Called from onResume. Each call creates a new receiver and overwrites the field, so each
     * call must be paired with unregisterPushReceiver in onPause.
     */
    public void registerPushReceiver() {
        pushReceiver = new PushMessageReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.alibaba.sdk.android.push.RECEIVE");
        intentFilter.addAction("com.alibaba.push2.action.NOTIFICATION_REMOVED");
        intentFilter.addAction("com.alibaba.push2.action.NOTIFICATION_OPENED");
        this.registerReceiver(pushReceiver, intentFilter);
        Log.i(this.getClass().getSimpleName(), "registerPushReceiver");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The fragment state is dropped before super.onCreate, because that is the call that would
        // restore it.
        if (savedInstanceState != null && shouldDropFragmentState()) {
            savedInstanceState.remove("android:support:fragments");
        }

        // Every instance joins ActivityStack on creation, which finishAllActivities depends on,
        // and leaves it in onDestroy.
        ActivityStack.getInstance().pushActivity(this);
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().popActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (shouldTrackScreen()) {
            AppLifecycleHelper.unregister(this);
        }
        unregisterPushReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shouldTrackScreen()) {
            AppLifecycleHelper.register(this);
        }
        registerPushReceiver();
        stopped = false;
        // Only the first resume across all instances starts the timer. Later calls find
        // timerHandler already set and do nothing.
        startTimer();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null && shouldDropFragmentState()) {
            outState.remove("android:support:fragments");
        }

    }

    private void startTimer() {
        if (timerHandler == null) {
            timerHandler = new Handler(getMainLooper(), timerCallback);
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    timerHandler.sendEmptyMessage(1);
                }
            };
            // The first delay is the current second times 1000. At 12:00:37, for example, the
            // first tick comes 37 s later at 12:01:14, then at 12:01:34, 12:01:54 and so on.
            long sec = System.currentTimeMillis() / 1000;
            timer.schedule(timerTask, (sec % 60) * 1000, checkWindowSeconds * 1000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    /**
     * The field is set to null after unregistering, so a repeated call does nothing.
     */
    public void unregisterPushReceiver() {
        if (pushReceiver != null) {
            this.unregisterReceiver(pushReceiver);
            pushReceiver = null;
            Log.i(this.getClass().getSimpleName(), "unregisterPushReceiver");
        }
    }

    /**
     * Target type for Utils.json2Object. startTime and endTime come from the JSON; the four int
     * fields are computed afterwards in the timer callback.
     */
    class TimerConfig {
        public String startTime;
        public String endTime;
        public int startHour;
        public int startMinute;
        public int endHour;
        public int endMinute;
    }
}

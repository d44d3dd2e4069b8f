package com.zaldelia.sp.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldelia.sp.MainApplication;
import com.zaldelia.sp.common.PollInfo;
import com.zaldelia.sp.common.ScreenDetail;
import com.zaldelia.sp.utils.Utils;
import com.zaldelia.sp.view.play.PlanItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Locale;

/**
 * The rules the home screen rests on: the poll delay, which plans are on time (repeat "8" always,
 * "0" by full timestamps, else the weekday digits Monday=1..Sunday=7 and the time of day), the
 * start and end minutes, and the masked admin phone number.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {
    private final ScreenViewModel model = new ScreenViewModel(RuntimeEnvironment.getApplication());
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void pollDelayHasFloorAndPushFailureOverride() throws Exception {
        assertEquals(20000, model.getPollDelay(null));
        ScreenDetail detail = new ScreenDetail();
        detail.poll = new PollInfo();
        detail.poll.pollInterval = 5;
        assertEquals(10000, model.getPollDelay(detail));
        detail.poll.pollInterval = 30;
        assertEquals(30000, model.getPollDelay(detail));
        java.lang.reflect.Field failed = MainApplication.class.getDeclaredField("pushInitFailed");
        failed.setAccessible(true);
        failed.set(MainApplication.getInstance(), true);
        assertEquals(120000, model.getPollDelay(detail));
        failed.set(MainApplication.getInstance(), false);
    }

    @Test
    public void planOnTimeByRepeat() throws InterruptedException {
        long now = awayFromMinuteEdge();
        assertTrue(model.isPlanOnTime(plan("8", 0, 0)));
        assertTrue(model.isPlanOnTime(plan("0", now - 60, now + 60)));
        assertFalse(model.isPlanOnTime(plan("0", now + 60, now + 120)));
        long dayStart = Utils.getTodayStartSec();
        assertTrue(model.isPlanOnTime(plan(today(), dayStart, dayStart + 86340)));
        assertFalse(model.isPlanOnTime(plan(otherDays(), dayStart, dayStart + 86340)));
        // The weekday digits do not depend on the locale's first day of the week.
        Locale.setDefault(Locale.GERMANY);
        assertTrue(model.isPlanOnTime(plan(today(), dayStart, dayStart + 86340)));
        assertTrue(model.isPlanStartAtNow(plan(today(), now, now + 3600)));
    }

    @Test
    public void planStartAndEndOnlyInTheirMinute() throws InterruptedException {
        long now = awayFromMinuteEdge();
        assertFalse(model.isPlanStartAtNow(plan("8", now, now)));
        assertFalse(model.isPlanEndAtNow(plan("8", now, now)));
        // Repeat "0" matches the minute of the day, whatever the date.
        assertTrue(model.isPlanStartAtNow(plan("0", now - 86400, now + 3600)));
        assertTrue(model.isPlanEndAtNow(plan("0", now - 3600, now - 86400)));
        assertTrue(model.isPlanEndAtNow(plan(today(), now - 3600, now)));
        assertFalse(model.isPlanEndAtNow(plan(today(), now - 3600, now + 120)));
        assertFalse(model.isPlanStartAtNow(plan(otherDays(), now, now + 3600)));
    }

    @Test
    public void phoneNumberMasked() {
        assertEquals("133****7879", Utils.maskPhoneNumber("13312347879"));
        assertEquals("", Utils.maskPhoneNumber("1331234"));
    }

    private static PlanItem plan(String repeat, long start, long end) {
        PlanItem item = new PlanItem();
        item.repeat = repeat;
        item.startTime = start;
        item.endTime = end;
        return item;
    }

    /** Today as a repeat digit, Monday=1..Sunday=7. */
    private static String today() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        return String.valueOf(day == Calendar.SUNDAY ? 7 : day - 1);
    }

    private static String otherDays() {
        return "1234567".replace(today(), "");
    }

    /** Now in epoch seconds, not within the last seconds of a minute (the rules compare minutes). */
    private static long awayFromMinuteEdge() throws InterruptedException {
        while (System.currentTimeMillis() / 1000 % 60 > 55) {
            Thread.sleep(200);
        }
        return System.currentTimeMillis() / 1000;
    }
}

package com.zaldelia.sp.view.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSONObject;
import com.zaldelia.sp.R;
import com.zaldelia.sp.common.Resp;
import com.zaldelia.sp.common.ScreenDetail;
import com.zaldelia.sp.common.TicketInfo;
import com.zaldelia.sp.data.Profile;
import com.zaldelia.sp.data.remote.ApiRequest;
import com.zaldelia.sp.utils.DeviceUtils;
import com.zaldelia.sp.utils.Utils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.Response;
import stub.ApiServer;

/**
 * The newer add-screen pages, which no route shows, hosted in a plain activity after the host has
 * done what MainActivity does first (checked the screen with the API server and fetched a bind
 * ticket). The shop owner binds the screen with the admin controls.
 */
@RunWith(RobolectricTestRunner.class)
public class AddScreenPagesTest {
    @Test
    public void screenNewShowsCodeTimesOutRefreshesAndBinds() throws Exception {
        TicketInfo ticket = registerScreen();
        AtomicInteger nextSteps = new AtomicInteger();
        ScreenNewFragment page = ScreenNewFragment.newInstance(nextSteps::incrementAndGet);
        page.setTicketInfo(ticket);
        View view = host(page);
        String name = Profile.getScreenInfo().screenName;
        assertEquals("正在添加屏幕：" + name, text(view, R.id.tv_title));
        Drawable code = ((ImageView) view.findViewById(R.id.iv_oa_qr_code)).getDrawable();
        assertNotNull(code);
        assertEquals(View.VISIBLE, view.findViewById(R.id.tv_use_wx_scan).getVisibility());
        assertEquals(R.drawable.ic_add_screen_step1, step(view));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(R.drawable.ic_add_screen_step2, step(view));

        // Three minutes on, the code has expired: masked, with a refresh button that fetches a new one.
        pass(Duration.ofMinutes(3));
        assertEquals(View.VISIBLE, view.findViewById(R.id.tv_mask_qr_code).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.btn_refresh).getVisibility());
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> view.findViewById(R.id.btn_refresh).performClick());
        until(() -> view.findViewById(R.id.btn_refresh).getVisibility() == View.INVISIBLE);
        assertNotSame(code, ((ImageView) view.findViewById(R.id.iv_oa_qr_code)).getDrawable());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.tv_mask_qr_code).getVisibility());

        // Polling sees the bind (state 2): the title tells it, the dots go, then the next step.
        assertEquals(0, nextSteps.get());
        scan(ticket);
        until(() -> view.findViewById(R.id.tv_dots).getVisibility() == View.GONE);
        assertEquals("屏幕 " + name + " 添加成功", text(view, R.id.tv_title));
        until(() -> nextSteps.get() == 1);
    }

    @Test
    public void userGuideKeysMovePagesAndTheCodePageBinds() throws Exception {
        TicketInfo ticket = registerScreen();
        AtomicInteger nextSteps = new AtomicInteger();
        UserGuideFragment guide = UserGuideFragment.newInstance(nextSteps::incrementAndGet);
        guide.setTicketInfo(ticket);
        RecyclerView pages = host(guide).findViewById(R.id.rv_guide_list);
        assertEquals(3, pages.getAdapter().getItemCount());
        for (int page = 1; page <= 2; page++) {
            key(guide, KeyEvent.KEYCODE_DPAD_DOWN);
            int expected = page;
            until(() -> ((LinearLayoutManager) pages.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == expected
                    && pages.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
        }
        View codePage = pages.getLayoutManager().findViewByPosition(2);
        assertNotNull(((ImageView) codePage.findViewById(R.id.iv_oa_qr_code)).getDrawable());
        assertEquals(View.VISIBLE, codePage.findViewById(R.id.tv_use_wx_scan).getVisibility());
        String name = Profile.getScreenInfo().screenName;
        assertEquals("正在添加屏幕：" + name, text(codePage, R.id.tv_title));
        assertEquals(0, nextSteps.get());

        // Up leaves the code page, whose loops stop; down shows it again and they go on.
        key(guide, KeyEvent.KEYCODE_DPAD_UP);
        until(() -> ((LinearLayoutManager) pages.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 1
                && pages.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
        int step = step(codePage);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(step, step(codePage));
        key(guide, KeyEvent.KEYCODE_DPAD_DOWN);
        until(() -> ((LinearLayoutManager) pages.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 2
                && pages.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);

        scan(ticket);
        until(() -> nextSteps.get() == 1);
        assertEquals("屏幕 " + name + " 添加成功", text(codePage, R.id.tv_title));
    }

    @Test
    public void screenNewBackFromTheBackStackRunsOneSetOfLoops() throws Exception {
        ScreenNewFragment page = ScreenNewFragment.newInstance(() -> { });
        page.setTicketInfo(registerScreen());
        host(page);
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            page.getParentFragmentManager().beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
            page.getParentFragmentManager().executePendingTransactions();
        });
        pass(Duration.ofSeconds(6));
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> page.getParentFragmentManager().popBackStackImmediate());
        View view = page.requireView();
        for (int i = 0; i < 3; i++) {
            int dots = text(view, R.id.tv_dots).length();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            assertEquals(dots % 3 + 1, text(view, R.id.tv_dots).length());
        }
    }

    private static void key(UserGuideFragment guide, int code) {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> guide.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
    }

    /**
     * As MainActivity: CheckScreen (the server registers the screen) and the stored screen, then a
     * bind ticket. The stored poll result asks for fresh data (pollFlag 1), so the pages keep polling.
     */
    private static TicketInfo registerScreen() throws Exception {
        ApiServer.start();
        Resp<?> checked = Utils.json2Object(call(ApiRequest.inst()::checkScreen,
                Utils.obj2Json(DeviceUtils.getScreenInfo(RuntimeEnvironment.getApplication()))), Resp.class);
        ScreenDetail detail = Utils.json2Object(checked.data.toJSONString(), ScreenDetail.class);
        detail.poll.pollFlag = 1;
        Profile.saveScreenInfo(detail.screen);
        Profile.saveScreenDetail(detail);
        Resp<?> ticket = Utils.json2Object(call(ApiRequest.inst()::getOAQrCode, Utils.obj2Json(detail.screen)), Resp.class);
        return Utils.json2Object(ticket.data.toJSONString(), TicketInfo.class);
    }

    private static String call(BiConsumer<JSONObject, StringCallback> request, JSONObject body) throws InterruptedException {
        String[] reply = new String[1];
        StringCallback callback = new StringCallback() {
            @Override
            public void onError(Call call, Response response, Exception e, int id) {
                reply[0] = "{\"code\":0,\"msg\":\"" + e + "\"}";
            }

            @Override
            public void onResponse(String response, int id) {
                reply[0] = response;
            }
        };
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> request.accept(body, callback));
        until(() -> reply[0] != null);
        return reply[0];
    }

    private static View host(Fragment page) {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> Robolectric.buildActivity(AppCompatActivity.class)
                .setup().get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow());
        return page.requireView();
    }

    /** The owner scans the code and binds the screen to a new shop (admin controls). */
    private static void scan(TicketInfo ticket) throws Exception {
        String id = ticket.url.substring(ticket.url.indexOf("ticket=") + "ticket=".length());
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + ApiServer.IP + ":" + ApiServer.ADMIN_PORT
                + "/admin/scan?ticket=" + id).openConnection();
        connection.setRequestMethod("POST");
        try (InputStream in = connection.getInputStream()) {
            new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Lets real and device time pass (replies arrive in real time, polls every 5 s) until the condition holds. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Lets device time pass a second at a time, each poll's reply landing within the second that
     * sent it, as on a device (polls are 5 s apart, a reply comes in well under a second). In one
     * jump a reply would still be on its way at the code's expiry and poll on beside the new code.
     */
    private static void pass(Duration time) throws InterruptedException {
        Dispatcher calls = OkHttpUtils.getInstance().getOkHttpClient().dispatcher();
        for (long second = 0; second < time.getSeconds(); second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (int i = 0; i < 100 && calls.runningCallsCount() > 0; i++) {
                Thread.sleep(100);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int step(View root) {
        return shadowOf(((ImageView) root.findViewById(R.id.iv_add_screen_step)).getDrawable()).getCreatedFromResId();
    }
}

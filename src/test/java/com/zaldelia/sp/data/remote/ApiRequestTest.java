/*
 * Feeds one reply body straight into ApiRequest.MyCallback's onResponse, with no network involved,
 * and records which method of the wrapped StringCallback the reply reaches.
 */
package com.zaldelia.sp.data.remote;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.zhy.http.okhttp.callback.StringCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * A request's reply as the HTTP layer hands it on: one that does not decrypt reaches the caller as
 * an error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiRequestTest {
    @Test
    public void replyThatDoesNotDecryptIsAnError() {
        // One entry is added per call on the wrapped callback, so a one-element list shows that
        // exactly one of its methods ran.
        List<String> got = new ArrayList<>();
        new ApiRequest.MyCallback(new StringCallback() {
            @Override
            public void onError(Call call, Response response, Exception e, int id) {
                got.add("error");
            }

            @Override
            public void onResponse(String response, int id) {
                got.add(response);
            }
        }, "https://api.signage.example/app/v1/screen/CheckScreen").onResponse("<html>Busy</html>", 0);
        // "[error]" means onError ran once and onResponse never did.
        assertEquals("[error]", got.toString());
    }
}

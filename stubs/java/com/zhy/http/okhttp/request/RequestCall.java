/* Stand-in for the unserved okhttputils library: one built request, run asynchronously on okhttp3. */
package com.zhy.http.okhttp.request;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Enqueues the POST on the shared client. A 2xx reply hands its body text to onResponse; a
 * transport failure or any other status goes to onError. Both run on the main thread.
 */
public class RequestCall {
    private final int id = 0;
    private final Request request;

    public RequestCall(String url, String content, MediaType mediaType) {
        RequestBody body = RequestBody.create(mediaType, content == null ? "" : content);
        request = new Request.Builder().url(url).post(body).build();
    }

    public void execute(final StringCallback callback) {
        final OkHttpUtils utils = OkHttpUtils.getInstance();
        utils.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                utils.runOnMain(() -> callback.onError(call, null, e, id));
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                try {
                    if (!response.isSuccessful()) {
                        final IOException e = new IOException("HTTP status " + response.code());
                        utils.runOnMain(() -> callback.onError(call, response, e, id));
                        return;
                    }
                    final String text = response.body() == null ? "" : response.body().string();
                    utils.runOnMain(() -> callback.onResponse(text, id));
                } catch (final IOException e) {
                    utils.runOnMain(() -> callback.onError(call, response, e, id));
                } finally {
                    response.close();
                }
            }
        });
    }
}

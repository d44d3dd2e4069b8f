/* Stand-in for the unserved okhttputils library: the callback that receives a request's body as text. */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Receives the outcome of one request on the main thread: the body text of a 2xx reply, or the
 * failure (transport error, or a non-2xx reply, given with its response).
 */
public abstract class StringCallback {

    public abstract void onError(Call call, Response response, Exception e, int id);

    public abstract void onResponse(String response, int id);
}

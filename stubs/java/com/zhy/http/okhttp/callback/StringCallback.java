// Stand-in for the unavailable okhttputils library (com.zhy.http.okhttp): a request's result as text.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

/**
 * A request's result as text, on the main thread: upload progress, then the response body, or the
 * error (a failed or cancelled call, or a response that is not 2xx).
 */
public abstract class StringCallback {

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(String response, int id);

    /**
     * Progress of the request body from 0 to 1, and its length.
     */
    public void inProgress(float progress, long total, int id) {
    }
}

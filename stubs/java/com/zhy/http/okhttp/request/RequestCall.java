// Stand-in for the unavailable okhttputils library (com.zhy.http.okhttp): runs a built request.
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * A built request, run in the background; the callback hears of it on the main thread.
 */
public class RequestCall {
    private final OkHttpClient client;
    private final Request.Builder request;
    private final RequestBody body;
    private final Handler main = new Handler(Looper.getMainLooper());

    public RequestCall(OkHttpClient client, Request.Builder request, RequestBody body) {
        this.client = client;
        this.request = request;
        this.body = body;
    }

    public void execute(final StringCallback callback) {
        // Always 0 in this stub; okhttputils passes the id set on the request builder.
        final int id = 0;
        RequestBody counting = new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final long total = contentLength();
                BufferedSink counted = Okio.buffer(new ForwardingSink(sink) {
                    private long written;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        written += byteCount;
                        final float progress = total > 0 ? written * 1f / total : 1f;
                        main.post(() -> callback.inProgress(progress, total, id));
                    }
                });
                body.writeTo(counted);
                counted.flush();
            }
        };
        // Unlike okhttputils, no onBefore or onAfter callbacks run around the call.
        client.newCall(request.post(counting).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> callback.onError(call, e, id));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    String text = response.body().string();
                    main.post(() -> callback.onResponse(text, id));
                } catch (IOException e) {
                    main.post(() -> callback.onError(call, e, id));
                } finally {
                    response.close();
                }
            }
        });
    }
}

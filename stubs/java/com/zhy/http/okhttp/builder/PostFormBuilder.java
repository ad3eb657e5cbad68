// Stand-in for the unavailable okhttputils library (com.zhy.http.okhttp): builds a multipart form post.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Builds a multipart/form-data POST: the fields in order, then the files.
 */
public class PostFormBuilder {
    private final OkHttpClient client;
    private final List<String[]> params = new ArrayList<>();
    private final List<Object[]> files = new ArrayList<>();
    private String url;
    private Object tag;

    public PostFormBuilder(OkHttpClient client) {
        this.client = client;
    }

    public PostFormBuilder url(String url) {
        this.url = url;
        return this;
    }

    public PostFormBuilder addParams(String key, String value) {
        params.add(new String[]{key, value});
        return this;
    }

    public PostFormBuilder addFile(String name, String fileName, File file) {
        files.add(new Object[]{name, fileName, file});
        return this;
    }

    public PostFormBuilder tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public RequestCall build() {
        // Always multipart here, even with no files; okhttputils then sends a URL-encoded form.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (String[] p : params) {
            body.addFormDataPart(p[0], p[1]);
        }
        for (Object[] f : files) {
            // Files here are always application/octet-stream; okhttputils guesses the type from
            // the file name.
            body.addFormDataPart((String) f[0], (String) f[1],
                    RequestBody.create(MediaType.parse("application/octet-stream"), (File) f[2]));
        }
        return new RequestCall(client, new Request.Builder().url(url).tag(tag), body.build());
    }
}

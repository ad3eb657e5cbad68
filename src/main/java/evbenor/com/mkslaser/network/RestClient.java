package evbenor.com.mkslaser.network;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import evbenor.com.mkslaser.Utils.PrefUtil;

/**
 * HTTP requests to the maker's server (device check, firmware download). The server's base URL is
 * the setting "restBaseUrl"; callbacks arrive on the thread that made the response handler.
 */
public class RestClient {

    /** The PrefUtil key holding the base URL, e.g. "http://localhost:8081". */
    public static final String BASE_URL_KEY = "restBaseUrl";
    public static final String DEFAULT_BASE_URL = "http://localhost";

    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void get(Context context, String relativeUrl, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(context, getAbsoluteUrl(relativeUrl), params, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        String base = PrefUtil.getInstance().get(BASE_URL_KEY, DEFAULT_BASE_URL);
        if (base.endsWith("/") && relativeUrl.startsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + relativeUrl;
    }
}

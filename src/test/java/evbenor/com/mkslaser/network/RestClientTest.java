package evbenor.com.mkslaser.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import cz.msebera.android.httpclient.Header;
import engraver.EngraverStandIn;
import evbenor.com.mkslaser.AppContext;
import evbenor.com.mkslaser.Utils.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class RestClientTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void downloadsFromBaseUrlSetting() throws Exception {
        File firmware = new File(tmp.getRoot(), "upload/firmware/evbenor/BT986_Update.dfu");
        firmware.getParentFile().mkdirs();
        byte[] image = {1, 2, 3, 4, 5};
        Files.write(firmware.toPath(), image);
        final byte[][] body = new byte[1][];
        try (EngraverStandIn engraver = new EngraverStandIn(0, 0, tmp.getRoot())) {
            PrefUtil.getInstance().put(RestClient.BASE_URL_KEY, "http://localhost:" + engraver.httpPort());
            RestClient.get(AppContext.getInstance(), "/upload/firmware/evbenor/BT986_Update.dfu", new RequestParams(),
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            assertSame(Looper.getMainLooper(), Looper.myLooper());
                            body[0] = responseBody;
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            body[0] = new byte[0];
                        }
                    });
            long end = System.currentTimeMillis() + 5000;
            while (body[0] == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
        assertTrue("no answer", body[0] != null);
        assertArrayEquals(image, body[0]);
    }
}

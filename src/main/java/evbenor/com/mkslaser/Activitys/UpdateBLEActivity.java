/*
 * Downloads a firmware file from the server and sends it over Bluetooth SPP as an OTA update to
 * the device last connected through the shared Bluetooth service. onCreate builds the download
 * path from the "filename" extra and picks the target device. The update button asks for
 * confirmation. Confirming runs downloadFirmware, whose success handler passes the bytes to
 * connectBle, which installs OTA callbacks and starts the transfer. One lazily created progress
 * dialog tracks both the download and the transfer. The disconnect callback then turns that dialog
 * into a finish or error message, depending on uploadFinish.
 */
package evbenor.com.mkslaser.Activitys;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.feasycom.common.bean.ConnectType;
import com.feasycom.common.bean.FscDevice;
import com.feasycom.spp.controler.FscSppCentralApi;
import com.feasycom.spp.controler.FscSppCentralApiImp;
import com.feasycom.spp.controler.FscSppCentralCallbacksImp;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Service.BluetoothFeasyService;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.network.RestClient;
import evbenor.com.mkslaser.views.NormalDialog;
import evbenor.com.mkslaser.views.ProgressDialog;

public class UpdateBLEActivity extends BaseActivity implements View.OnClickListener {
    private View re_back_btn;
    private NormalDialog normalDialog;
    private ProgressDialog progressDialog;
    private TextView bleNameTextView;
    private FscDevice fscDevice;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Server path prefix; the file name from the intent is appended to it.
     */
    private final String firmwarePathBase = "/upload/firmware/evbenor/";
    private String firmwarePath;
    private View ble_update_btn;
    private static final String TAG = "UpdateBLEActivity";
    /**
     * Set when the OTA callback reports 100 percent; the disconnect handler reads it to choose
     * between the success and error titles.
     */
    private boolean uploadFinish = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updateble);

        Intent intent = getIntent();
        String filename = intent.getStringExtra("filename");

        if (!filename.isEmpty()){
            // For example, a filename extra of "fw.bin" gives "/upload/firmware/evbenor/fw.bin".
            firmwarePath = firmwarePathBase + filename;
        }else{
            Toast.makeText(UpdateBLEActivity.this, R.string.optError, Toast.LENGTH_SHORT).show();
            finish();
        }

        BluetoothFeasyService bf = BluetoothFeasyService.getInstance();
        // The update targets whichever device the shared service connected last; if there is none,
        // the screen closes.
        fscDevice = bf.lastConnectDevice;

        if (fscDevice == null){
            Toast.makeText(UpdateBLEActivity.this, R.string.optError, Toast.LENGTH_SHORT).show();
            finish();
            // Returning here keeps initWidget from reading the name of a null device.
            return;
        }
        initWidget();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Once an update was started, the shared API holds this screen's OTA callbacks; they are
        // replaced so that it no longer calls into the closed screen.
        if (progressDialog != null) {
            sFscSppCentralApi.setCallbacks(new FscSppCentralCallbacksImp());
        }
    }

    private void initWidget(){
        re_back_btn = findViewById(R.id.re_back_btn);
        re_back_btn.setOnClickListener(this);

        bleNameTextView = findViewById(R.id.ble_name);
        bleNameTextView.setText(fscDevice.getName());

        ble_update_btn = findViewById(R.id.ble_update);
        ble_update_btn.setOnClickListener(this);

    }

    /**
     * Shared API instance. connectBle replaces its callbacks for each transfer, and onDestroy
     * swaps them out again.
     */
    FscSppCentralApi sFscSppCentralApi = FscSppCentralApiImp.getInstance();

    private void connectBle(byte[] binData){
        if (fscDevice == null) return;

        // Reset before each transfer so that a completed earlier run cannot make a failed later
        // one report success.
        uploadFinish = false;
        sFscSppCentralApi.setCallbacks(new FscSppCentralCallbacksImp() {

            @Override
            public void otaProgressUpdate(String address, float percent, int sentBytes) {
                super.otaProgressUpdate(address, percent, sentBytes);
                Log.d(TAG, "otaProgressUpdate s="+address+",v="+percent+",i="+sentBytes);
                // The percent is truncated for the bar; for example, 99.7 shows as 99.
                showProgressDialog((int)percent);
                // Only a report of exactly 100 marks the upload as finished.
                if (percent == 100.0f){
                    uploadFinish = true;
                }

            }

            @Override
            public void sppPeripheralConnected(BluetoothDevice device, ConnectType ct) {
                super.sppPeripheralConnected(device, ct);
                Log.d(TAG, "sppPeripheralConnected");
            }

            @Override
            public void sppPeripheralDisconnected(String address) {
                super.sppPeripheralDisconnected(address);
                Log.d(TAG, "sppPeripheralDisconnected");
                // progressDialog is non-null here because downloadFirmware creates it before the
                // request starts. A disconnect ends the session either way. The dialog is shown
                // again if the user dismissed it, its title reflects uploadFinish, and only the
                // confirm button is left to close it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!progressDialog.isShowing()){
                            progressDialog.show();
                        }
                        if (uploadFinish){
                            progressDialog.setTitle(getResources().getString(R.string.upload_firmware_finish));
                        }else{
                            progressDialog.setTitle(getResources().getString(R.string.uploadError));
                        }
                        progressDialog.setCancelBtnVisible(View.GONE);
                        progressDialog.setOtherBtnVisible(View.VISIBLE);
                    }
                });
            }
        });
        // Starts the connection and the transfer of the downloaded bytes to the device address.
        // Progress and the end of the session arrive through the callbacks above.
        sFscSppCentralApi.connectToOTAWithFactory(fscDevice.getAddress(), binData, true);
    }
    @Override
    public void onClick(View v) {
        Log.e( "onclick----------", "------" + v.getId() );
        switch (v.getId()){
            case R.id.ble_update:
                preDownloadFirmware();
                break;
            case R.id.re_back_btn:
                finish();
                break;
        }
    }

    public void preDownloadFirmware(){
        // Confirmation dialog sized to 90% of the screen width and 40% of its height; a 1080x1920
        // display gives 972x768.
        normalDialog =  ToolUtil.openDialog(this);
        normalDialog.setTitle(getResources().getString(R.string.confirm_update));
        normalDialog.setCancelText(getResources().getString(R.string.cancel));
        normalDialog.setOtherText(getResources().getString(R.string.confirm));
        Point outSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(outSize);
        int width = (int)(outSize.x * 0.9f);
        int height = (int)(outSize.y * 0.4f);
        normalDialog.setSize(width, height);
        normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
            @Override
            public void Cancel() {
                normalDialog.dismiss();
            }

            @Override
            public void Other() {
                normalDialog.dismiss();
                // The download begins only after the user confirms.
                downloadFirmware();
            }
        });
        normalDialog.show();
    }
    private void downloadFirmware(){
        // Network availability is checked before any dialog is created, so an offline tap only
        // shows a toast.
        if (!ToolUtil.isNetworkAvailable(this)){
            Toast.makeText(this, R.string.net_connected_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        // Creating and showing the dialog at 0 before the request means every later progress
        // callback finds an existing dialog.
        showProgressDialog(0);
        RequestParams p = new RequestParams();
        String path = (firmwarePath);

        Log.d(TAG, "downloadFirmware: "+path);

        RestClient.get(this, path, p, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The whole response body is treated as the firmware image. The progress dialog
                // stays open and moves on to track OTA progress.
                connectBle(responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.i("onFailure--result", "onFailure");
                // On a download failure the dialog is closed and no Bluetooth connection is
                // attempted.
                closeProgressDialog();
                Toast.makeText(UpdateBLEActivity.this, R.string.net_connected_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                // Fraction of bytes received; for example, 512 of 2048 gives 0.25, shown as 25. A
                // totalSize of 0 shows 0 rather than dividing by zero.
                float per = totalSize == 0? 0 : (bytesWritten * 1.0f / totalSize);
                showProgressDialog((int)(per*100));
            }
        });
    }

    /**
     * Builds the dialog once and reuses it. Whenever the dialog is not visible, it is shown again
     * with the downloading title, a visible bar and both buttons hidden; then the bar is set to
     * the given percent. Exceptions are printed and swallowed, so a failure here does not
     * propagate into the network or OTA callbacks.
     */
    private void showProgressDialog(int per){
        Log.i("---", "showProgressDialog: ");
        try {
            if (progressDialog == null){
                progressDialog =  ToolUtil.openProgressDialog(this);
                progressDialog.setCancelText(getResources().getString(R.string.cancel));
                progressDialog.setOtherText(getResources().getString(R.string.confirm));
                Point outSize = new Point();
                getWindowManager().getDefaultDisplay().getSize(outSize);
                int width = (int)(outSize.x * 0.9f);
                int height = (int)(outSize.y * 0.4f);
                progressDialog.setSize(width, height);
                progressDialog.setTwoClickListener(new ProgressDialog.TwoClickListener() {
                    @Override
                    public void Cancel() {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void Other() {
                        progressDialog.dismiss();
                    }
                });
            }

            // This branch also runs after the user dismisses the dialog, so a later progress
            // report reopens it with the downloading title even during the OTA phase.
            if (!progressDialog.isShowing()){
                progressDialog.show();
                progressDialog.setTitle(getResources().getString(R.string.downloading));
                progressDialog.setProgressBarVisible(View.VISIBLE);
                progressDialog.setCancelBtnVisible(View.GONE);
                progressDialog.setOtherBtnVisible(View.GONE);
            }
            progressDialog.setProgressBar(per);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Only hides the dialog; the instance is kept, so showProgressDialog reuses it and onDestroy
     * still sees it as non-null.
     */
    private void closeProgressDialog(){
        Log.i("---", "closeProgressDialog: ");
        if (progressDialog != null){
            if (progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }

    }
}

/*
 * Lets the user pick a Wi-Fi or Bluetooth link to the device, then connects and disconnects it.
 * The static Constants.CONNECT_MODE selects the transport: 0 is Wi-Fi through NettyClient on port
 * 8080, 1 is BluetoothService fed by an EasyBLE scan, and 2 is BluetoothFeasyService fed by a
 * Feasycom SPP scan. The Bluetooth value comes from the "BLEMode" preference. Scan results go into
 * two capped lists with unique addresses, shown in one ListView whose adapter and click listener
 * follow the mode. Messages on the static mMainHandler, which is passed to each client's
 * getInstance, switch the layouts between connected and disconnected states.
 */
package evbenor.com.mkslaser.Activitys;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cn.wandersnail.ble.Device;
import cn.wandersnail.ble.EasyBLE;
import cn.wandersnail.ble.callback.ScanListener;
import cn.wandersnail.commons.util.ToastUtils;

import com.feasycom.common.bean.FscDevice;
import com.feasycom.spp.controler.FscSppCentralApi;
import com.feasycom.spp.controler.FscSppCentralApiImp;
import com.feasycom.spp.controler.FscSppCentralCallbacksImp;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import evbenor.com.mkslaser.AppContext;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.Models.FileInfo;
import evbenor.com.mkslaser.Models.PrinterFiles;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Service.BluetoothFeasyService;
import evbenor.com.mkslaser.Service.BluetoothService;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.network.RestClient;
import evbenor.com.mkslaser.views.NormalDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class NewConnectActivity extends BaseActivity implements OnRecyclerViewOnClickListener , View.OnClickListener {
    private View re_back_btn;
    private ListView newDevicesListView;

    private static final String TAG = "NewConnectActivity";

    /**
     * Advertised name that gets priority in the EasyBLE list (sorted to the front by RSSI) and in
     * the SPP list (pushed to the front).
     */
    private static final String DEVICE_NAME = "MKS_BLE";
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Static so the one handler created in onCreate can be passed to the BluetoothService,
     * BluetoothFeasyService and NettyClient singletons; each getInstance call in this class passes
     * it.
     */
    public static Handler mMainHandler;

    private NormalDialog normalDialog;


    private View connect_btn;
    private EditText connect_ip_text;
    private View disconnect_btn;

    private Button ble_mode_btn;
    private Button wifi_mode_btn;
    private LinearLayout ble_mode_layout;
    private LinearLayout wifi_mode_layout;
    private LinearLayout wifi_mode_layout_connect;
    private Button ble_disconnect_btn;
    private Button ble_search_btn;
    private Button ble_connect_btn;


    /**
     * Backing list for deviceAdapter in mode 1; click positions index straight into it, so it must
     * only change together with notifyDataSetChanged.
     */
    LinkedList<Device> deviceList;
    private DeviceAdapter deviceAdapter;
    /**
     * Backing list for deviceSPPAdapter in mode 2, indexed by click position in the same way.
     */
    LinkedList<FscDevice> sppDeviceList;
    private DeviceSPPAdapter deviceSPPAdapter;
    /**
     * Last RSSI seen per address for EasyBLE devices; addBaodanerToList reads it to order
     * DEVICE_NAME entries, so an address must be stored here before its device enters deviceList.
     */
    Map<String, Integer> devRssiValues;
    /**
     * Feasycom SPP singleton used for mode-2 scanning; scan callbacks are set on it just before
     * each scan starts.
     */
    FscSppCentralApi sFscSppCentralApi = FscSppCentralApiImp.getInstance();
    /**
     * Picture shown while no scan is running; hidden when a scan starts and shown again on a mode
     * switch.
     */
    private View connect_pic;





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_new);

        // Created before initPopulateList and initUI because initUI passes it to each client. what
        // 6 shows the connected layout, 0 and 7 show the disconnected layout, and 20 is only
        // logged. Constants.IS_WIFI, not CONNECT_MODE, picks the Wi-Fi or Bluetooth layout.
        mMainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 6:
                        if (Constants.IS_WIFI == true) {
                            dealConnect();
                        } else {
                            bleDealConnect();
                        }
                        Toast.makeText(NewConnectActivity.this,R.string.connectSuccess , Toast.LENGTH_SHORT).show();
                        break;
                    case 20:
                        Log.d(TAG, "handleMessage: 20");
                        break;
                    case 0:
                        if (Constants.IS_WIFI == true) {
                            dealDisConnect();
                        } else {
                            bleDealDisConnect();
                        }
                        Toast.makeText(NewConnectActivity.this,R.string.connectFail , Toast.LENGTH_SHORT).show();
                        break;
                    case 7:
                        if (Constants.IS_WIFI == true) {
                            dealDisConnect();
                        } else {
                            bleDealDisConnect();
                        }
                        Toast.makeText(NewConnectActivity.this, R.string.disconnect, Toast.LENGTH_SHORT).show();
                        break;
                }

            }
        };
        // Builds the lists, adapters and newDevicesListView first, because initUI's
        // bleDealConnect/bleDealDisConnect call setVisibility on newDevicesListView.
        initPopulateList();
        initUI();

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // If there is no adapter the activity finishes before the scan listener is added. initUI
        // has already run by then.
        if( bluetoothAdapter ==null ){
            //若為空,表示裝置不支援BLUETOOTH
            Toast.makeText(this, "no_support_BLE", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        //初始化
        EasyBLE.getInstance().addScanListener(scanListener);
    }

    /**
     * 检测设备UUID是否存在
     * @param uuid
     */
    private void checkUUID(String uuid) {
        // Asks the server whether a controller UUID is registered. The request goes out only when
        // a network is available. An answer with "success" false disconnects the active Bluetooth
        // service for the current mode and shows the unknown-device dialog. Parse errors and HTTP
        // failures are only logged.
        Log.d(TAG, "checkUUID: uuid"+uuid);
        if (!ToolUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.net_connected_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams();
        params.add("mcuUUID", uuid);


        // GET to /home/production/exist with mcuUUID as the only parameter; the response body is
        // expected to be a JSON object with a boolean "success".
        RestClient.get(this, "/home/production/exist", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                Log.i("onSuccess--result", response);
                try {
                    JSONObject mResult = new JSONObject(response);
                    boolean success = mResult.getBoolean("success");
                    // 设备不存在时断开连接并显示对话框
                    if (success == false) {

                        // 断开连接
                        if(Constants.CONNECT_MODE == 2){
                            BluetoothFeasyService.getInstance().disConnect();
                        }else if(Constants.CONNECT_MODE == 1){
                            BluetoothService.getInstance(mMainHandler).disConnect();
                        }
                        // 显示对话框
                        showDialog();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.i("onFailure--result", "onFailure");
            }
        });
    }

    /**
     * 显示未知设备的对话框
     */
    private void showDialog(){
        // The dialog is sized from the screen: 90% of the width and 40% of the height. For a 1080
        // x 2340 screen that gives (int)(1080*0.9)=972 by (int)(2340*0.4)=936 pixels.
        normalDialog = ToolUtil.openDialog(this);
        normalDialog.setTitle("未知设备，请联系厂家！");
        normalDialog.setCancelText(getResources().getString(R.string.cancel));
        normalDialog.setOtherText(getResources().getString(R.string.confirm));
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        int width = (int) (point.x * 0.9f); // 对话框宽度（像素）
        int height = (int) (point.y * 0.4f); // 对话框高度（像素）
        normalDialog.setSize(width, height);
        // Both buttons only dismiss the dialog; neither reconnects.
        normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
            @Override
            public void Cancel() {
                normalDialog.dismiss();
            }

            @Override
            public void Other() {
                normalDialog.dismiss();
            }
        });

        normalDialog.show();
    }

    /**
     * Points the shared ListView at the adapter and click listener for the current mode. In mode 0
     * the previous adapter is left in place.
     */
    private void populateList() {
        Log.d(TAG, "populateList" );
        if (Constants.CONNECT_MODE == 1) {
            newDevicesListView.setAdapter(deviceAdapter);
            newDevicesListView.setOnItemClickListener(mDeviceClickListener);
        } else if(Constants.CONNECT_MODE == 2){
            newDevicesListView.setAdapter(deviceSPPAdapter);
            newDevicesListView.setOnItemClickListener(mDeviceSPPClickListener);
        }
    }


    /**
     * Passed to stopLeScan in both click listeners; its runnable does no work.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int i, byte[] bytes) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    };

    /**
     * Handles taps on EasyBLE results. An entry with neither name nor address is treated as a
     * request to turn Bluetooth on: if the adapter is off and BLUETOOTH_CONNECT is granted, it
     * enables Bluetooth and finishes. Otherwise it returns quietly.
     */
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            final Device device = deviceList.get(position);
            if (device.getName() == null && device.getAddress() == null) {
                if (bluetoothAdapter.isEnabled() == false ){
                    // Bluetooth ist noch nicht aktiviert
                    // Anfordern, dass das Bluetooth aktiviert wird
                    int permissionCheck = ActivityCompat.checkSelfPermission(NewConnectActivity.this, Manifest.permission.BLUETOOTH_CONNECT);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    bluetoothAdapter.enable();
                    finish();
                }
            } else {
                // A network is required before connecting, even over Bluetooth.
                if (!ToolUtil.isNetworkAvailable(NewConnectActivity.this)) {
                    Toast.makeText(NewConnectActivity.this, R.string.net_connected_not_available, Toast.LENGTH_SHORT).show();
                    return;
                }
                bluetoothAdapter.stopLeScan(mLeScanCallback);
                // IS_WIFI must be false before the connect result arrives, because the handler
                // uses it to choose the Bluetooth layouts.
                Constants.IS_WIFI = false;
                // Reconnect counter starts at 0 for a user-started connection; the disconnect
                // buttons set it to -1 before disconnecting.
                BluetoothService.getInstance(mMainHandler).setReConnectCounts(0);
                BluetoothService.getInstance(mMainHandler).connect(deviceList.get(position));
            }
        }
    };

    /**
     * Same flow as mDeviceClickListener, for SPP results and BluetoothFeasyService.
     */
    private AdapterView.OnItemClickListener mDeviceSPPClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            final FscDevice device = sppDeviceList.get(position);
            if (device.getName() == null && device.getAddress() == null) {
                if (bluetoothAdapter.isEnabled() == false ){
                    // Bluetooth ist noch nicht aktiviert
                    // Anfordern, dass das Bluetooth aktiviert wird
                    int permissionCheck = ActivityCompat.checkSelfPermission(NewConnectActivity.this, Manifest.permission.BLUETOOTH_CONNECT);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    bluetoothAdapter.enable();
                    finish();
                }
            } else {
                if (!ToolUtil.isNetworkAvailable(NewConnectActivity.this)) {
                    Toast.makeText(NewConnectActivity.this, R.string.net_connected_not_available, Toast.LENGTH_SHORT).show();
                    return;
                }
                bluetoothAdapter.stopLeScan(mLeScanCallback);
                Constants.IS_WIFI = false;
                // The service is started before its singleton is used; the mode-2 disconnect
                // button stops it again.
                startService(new Intent(NewConnectActivity.this, BluetoothFeasyService.class));
                BluetoothFeasyService.getInstance(mMainHandler).setReConnectCounts(0);
                BluetoothFeasyService.getInstance(mMainHandler).connect(sppDeviceList.get(position));
            }
        }
    };


    /**
     * Creates fresh lists, the RSSI map and both adapters, then binds the ListView by
     * CONNECT_MODE. Each adapter keeps a reference to the list made here, so list and adapter are
     * always replaced together.
     */
    private void initPopulateList() {
        deviceList = new LinkedList<>();
        sppDeviceList = new LinkedList<>();
        devRssiValues = new HashMap<>();
        newDevicesListView = (ListView) findViewById(R.id.new_devices);
        deviceAdapter = new DeviceAdapter(this, deviceList);
        deviceSPPAdapter = new DeviceSPPAdapter(this, sppDeviceList);
        if (Constants.CONNECT_MODE == 1) {
            newDevicesListView.setAdapter(deviceAdapter);
            newDevicesListView.setOnItemClickListener(mDeviceClickListener);
        } else if(Constants.CONNECT_MODE == 2){
            newDevicesListView.setAdapter(deviceSPPAdapter);
            newDevicesListView.setOnItemClickListener(mDeviceSPPClickListener);
        }
    }

    /**
     * Receives EasyBLE scan events for mode 1. Start and stop only refresh the options menu.
     */
    private final ScanListener scanListener = new ScanListener() {
        @Override
        public void onScanStart() {
            invalidateOptionsMenu();
        }

        @Override
        public void onScanStop() {
            invalidateOptionsMenu();
        }

        @Override
        public void onScanResult(final Device device, boolean isConnectedBySys) {
            // Results are moved to the UI thread because addDevice changes deviceList and notifies
            // its adapter.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addDevice(device, device.getRssi());
                }
            });

        }

        @Override
        public void onScanError(int errorCode, String errorMsg) {
            // Codes 0, 3 and 4 show a message and also call the matching permission request from
            // the base class; 1, 2 and 5 only show a message; any other code is ignored.
            switch (errorCode) {
                case 0:
                    ToastUtils.showShort(getResources().getString(R.string.ScanError1));
                    requestLocalPermiss();
                    break;
                case 1:
                    ToastUtils.showShort(getResources().getString(R.string.ScanError2));
                    break;
                case 2:
                    ToastUtils.showShort(getResources().getString(R.string.ScanError6));
                    break;
                case 3:
                    ToastUtils.showShort(getResources().getString(R.string.ScanError3));
                    requestBleScanPermiss();
                    break;
                case 4:
                    ToastUtils.showShort(getResources().getString(R.string.ScanError4));
                    requestBleConnectPermiss();
                    break;
                case 5:
                    ToastUtils.showShort(getResources().getString(R.string.ScanError5));
                    break;
            }
        }
    };

    /**
     * Adds an EasyBLE result at most once per address. The shown name falls back to the address,
     * and an empty result is dropped. DEVICE_NAME devices are inserted by RSSI and then the list
     * is trimmed to 50 from the tail. Other devices are appended only while fewer than 50 are
     * listed. Example: with 50 entries, a new DEVICE_NAME device makes 51 and the last entry is
     * dropped; any other device is ignored and its RSSI is not stored.
     */
    private void addDevice(Device device, int rssi) {
        for (Device listDev : deviceList) {
            if (listDev.getAddress().equals(device.getAddress())) {
                return;
            }
        }

        String newDeviceName = device.getAddress();
        if (device.getName() != null) {
            newDeviceName = device.getName();
        }
        if (newDeviceName.equals("")) {
            return;
        }
        //检测是否是我们的设备
        if (newDeviceName.equals(DEVICE_NAME)) {
            // Stored before the insert so later DEVICE_NAME arrivals can compare against this
            // device; addBaodanerToList only reads the RSSI of devices already listed.
            devRssiValues.put(device.getAddress(), rssi);
            addBaodanerToList(device, rssi);
            if (deviceList.size() > 50) {
                deviceList.pollLast();
            }
        } else {
            //只加限制个数之内的
            if (deviceList.size() < 50) {
                devRssiValues.put(device.getAddress(), rssi);
                deviceList.add(device);
            }
        }

        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Addresses are unique here too. Devices with a null or empty name are never listed. DEVICE_NAME
     * devices go to the front and the tail is trimmed to 50; other devices stop being added at 50.
     */
    private void addSPPDevice(FscDevice device, int rssi) {
        for (FscDevice listDev : sppDeviceList) {
            if (listDev.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        // A device with a null name is never listed and the adapter is not notified.
        String newDeviceAdress = device.getAddress();
        if (device.getName() != null) {
            String newDeviceName = device.getName();
            if (newDeviceName.equals("")) {
                return;
            }
            Log.i("BluetoothListActivity", "newDeviceName = " + device.toString());
            // Pushed to the front without RSSI ordering, so the most recently found DEVICE_NAME
            // device is listed first.
            if (newDeviceName.equals(DEVICE_NAME)) {
                sppDeviceList.addFirst(device);
                if (sppDeviceList.size() > 50) {
                    sppDeviceList.pollLast();
                }
            } else {
                //只加限制个数之内的
                if (sppDeviceList.size() < 50) {
                    sppDeviceList.add(device);
                }
            }

            deviceSPPAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps DEVICE_NAME devices as a block at the front, in descending RSSI. Walking the list,
     * each DEVICE_NAME entry advances insertPos. The new device goes before the first one with a
     * lower stored RSSI, otherwise right after the block. Example: [-40, -60, other] with new -50
     * becomes [-40, -50, -60, other]; new -70 goes to index 2, before "other". Equal RSSI goes
     * after the existing entry because the test is strict.
     */
    private void addBaodanerToList(Device newDevice, int rssi) {
        int insertPos = 0;
        for (int i = 0; i < deviceList.size(); i++) {
            String currentName = deviceList.get(i).getName();
            if (currentName != null) {
                if (currentName.equals(DEVICE_NAME)) {
                    //向后移一个
                    insertPos++;
                    // Unboxes the stored RSSI; addDevice records an entry for every device before
                    // adding it, so listed devices have one.
                    if (rssi > devRssiValues.get(deviceList.get(i).getAddress())) {
                        deviceList.add(i, newDevice);
                        return;
                    }
                }
            }
        }
        deviceList.add(insertPos, newDevice);
    }

    /**
     * Wi-Fi disconnected layout: the IP field is editable and the connect button is visible.
     */
    public void dealDisConnect() {
        wifi_mode_layout.setVisibility(View.VISIBLE);
        wifi_mode_layout_connect.setVisibility(View.GONE);
        ble_mode_layout.setVisibility(View.GONE);
        connect_btn.setVisibility(View.VISIBLE);
        connect_ip_text.setEnabled(true);
    }

    public void dealConnect() {
        wifi_mode_layout.setVisibility(View.GONE);
        wifi_mode_layout_connect.setVisibility(View.VISIBLE);
        ble_mode_layout.setVisibility(View.GONE);
        connect_btn.setVisibility(View.GONE);
        connect_ip_text.setEnabled(false);
        connect_ip_text.setText(PrefUtil.getInstance().get("ipAddress", "192.168.100.1"));
    }

    /**
     * Bluetooth disconnected layout: the search button is offered and the device list stays hidden
     * until a search starts.
     */
    public void bleDealDisConnect() {
        wifi_mode_layout.setVisibility(View.GONE);
        wifi_mode_layout_connect.setVisibility(View.GONE);
        ble_mode_layout.setVisibility(View.VISIBLE);
        ble_disconnect_btn.setVisibility(View.GONE);
        ble_search_btn.setVisibility(View.VISIBLE);
        newDevicesListView.setVisibility(View.GONE);
    }

    /**
     * Bluetooth connected layout: the disconnect button replaces search and the device list is
     * hidden.
     */
    public void bleDealConnect() {
        wifi_mode_layout.setVisibility(View.GONE);
        wifi_mode_layout_connect.setVisibility(View.GONE);
        ble_mode_layout.setVisibility(View.VISIBLE);
        ble_disconnect_btn.setVisibility(View.VISIBLE);
        ble_search_btn.setVisibility(View.GONE);
        newDevicesListView.setVisibility(View.GONE);
    }

    /**
     * Saves the address, then runs the connect on the executor from AppContext.getPrintTask(), not
     * on the caller's thread. The reconnect counter is reset to 0 and the port is always 8080.
     */
    public void toConnect(final String ip) {
        PrefUtil.getInstance().put("ipAddress", ip);
        AppContext.getPrintTask().execute(new Runnable() {
            @Override
            public void run() {
                NettyClient.getInstance(mMainHandler).setReconnectNum(0);
                int port = Integer.parseInt("8080");
                NettyClient.getInstance(mMainHandler).connect(ip, port);
            }
        });
    }

    /**
     * Works out the modes first, because every step after it depends on CONNECT_MODE. BLE_MODE is
     * 2 when "BLEMode" is "Feasycom" (also the default) and 1 otherwise. CONNECT_MODE is 0 if
     * IS_WIFI is set and BLE_MODE otherwise.
     */
    public void initUI() {
        String bleMode = PrefUtil.getInstance().get("BLEMode", "Feasycom");
        if (bleMode.equals("Feasycom")) {
            Constants.BLE_MODE = 2;
        } else {
            Constants.BLE_MODE = 1;
        }
        if (Constants.IS_WIFI) {
            Constants.CONNECT_MODE = 0;
        } else {
            Constants.CONNECT_MODE = Constants.BLE_MODE;
        }
        connect_pic = findViewById(R.id.connect_pic);

        /**
         * 模式切换
         */
        wifi_mode_btn = (Button) findViewById(R.id.wifiMode);
        wifi_mode_btn.setOnClickListener(this);
        ble_mode_btn = (Button) findViewById(R.id.bleMode);
        ble_mode_btn.setOnClickListener(this);
        wifi_mode_layout = (LinearLayout) findViewById(R.id.wifi_mode_layout);
        wifi_mode_layout_connect = (LinearLayout) findViewById(R.id.wifi_mode_layout_connect);
        ble_mode_layout = (LinearLayout) findViewById(R.id.ble_mode_layout);
        // Modes 1 and 2 share the same Bluetooth layout; they differ only in which service and
        // list are used.
        if (Constants.CONNECT_MODE == 1) {
            wifi_mode_btn.setSelected(false);
            ble_mode_btn.setSelected(true);
            wifi_mode_layout.setVisibility(View.GONE);
            wifi_mode_layout_connect.setVisibility(View.GONE);
            ble_mode_layout.setVisibility(View.VISIBLE);
        } else if (Constants.CONNECT_MODE == 2) {
            wifi_mode_btn.setSelected(false);
            ble_mode_btn.setSelected(true);
            wifi_mode_layout.setVisibility(View.GONE);
            wifi_mode_layout_connect.setVisibility(View.GONE);
            ble_mode_layout.setVisibility(View.VISIBLE);
        } else {
            wifi_mode_btn.setSelected(true);
            ble_mode_btn.setSelected(false);
            wifi_mode_layout.setVisibility(View.VISIBLE);
            wifi_mode_layout_connect.setVisibility(View.GONE);
            ble_mode_layout.setVisibility(View.GONE);
        }

        re_back_btn = findViewById(R.id.re_back_btn);
        re_back_btn.setOnClickListener(this);

        connect_btn = findViewById(R.id.connect_btn);
        connect_btn.setOnClickListener(this);
        disconnect_btn = findViewById(R.id.disconnect_btn);
        disconnect_btn.setOnClickListener(this);

        ble_connect_btn = (Button) findViewById(R.id.ble_connect);
        ble_connect_btn.setOnClickListener(this);
        ble_disconnect_btn = (Button) findViewById(R.id.ble_disconnect);
        ble_disconnect_btn.setOnClickListener(this);
        ble_search_btn = (Button) findViewById(R.id.ble_search);
        ble_search_btn.setOnClickListener(this);

        connect_ip_text = (EditText) findViewById(R.id.connect_ip);

        connect_ip_text.setText(PrefUtil.getInstance().get("ipAddress", "192.168.100.1"));
        // Matches the layout to the live status of the current mode's client, so returning to this
        // screen while connected shows the connected state.
        if (Constants.CONNECT_MODE == 1) {
            if (BluetoothService.getInstance(mMainHandler).getConnectStatus()) {
                bleDealConnect();
            } else {
                bleDealDisConnect();
            }
        }else if(Constants.CONNECT_MODE == 2) {
            if (BluetoothFeasyService.getInstance(mMainHandler).getConnectStatus()) {
                bleDealConnect();
            } else {
                bleDealDisConnect();
            }
        }else {
            if (NettyClient.getInstance(mMainHandler).getConnectStatus()) {
                dealConnect();
            } else {
                dealDisConnect();
            }
        }
        // Rebinds the ListView now that CONNECT_MODE is settled; this replaces the lists and
        // adapters built earlier in onCreate.
        initPopulateList();
        return;
    }

    /**
     * True when either the GPS or the network location provider is on; the SPP search refuses to
     * scan when both are off.
     */
    public static boolean isLocationEnabled(final Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void onClick(View v) {
        // Status of the current mode's client, read once before the switch; it blocks mode changes
        // while connected.
        boolean connectStatus ;
        if (Constants.CONNECT_MODE == 1) {
            connectStatus = BluetoothService.getInstance(mMainHandler).getConnectStatus();
        }else if (Constants.CONNECT_MODE == 2) {
            connectStatus = BluetoothFeasyService.getInstance(mMainHandler).getConnectStatus();
        } else {
            connectStatus = NettyClient.getInstance(mMainHandler).getConnectStatus();
        }
        switch (v.getId()) {
            case R.id.re_back_btn:
                finish();
                break;
            // Switching to Wi-Fi only changes state and layout; no connection is attempted.
            case R.id.wifiMode:
                if (!connectStatus) {
                    Constants.IS_WIFI = true;
                    Constants.CONNECT_MODE = 0;
                    connect_pic.setVisibility(View.VISIBLE);
                    newDevicesListView.setVisibility(View.GONE);
                    wifi_mode_btn.setSelected(true);
                    ble_mode_btn.setSelected(false);
                    dealDisConnect();
                } else {
                    Toast.makeText(this, "请先断开连接", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.bleMode:
                if (!connectStatus) {
                    // Takes BLE_MODE as last set by initUI or onResume, so a "BLEMode" preference
                    // change is applied here.
                    Constants.IS_WIFI = false;
                    Constants.CONNECT_MODE = Constants.BLE_MODE;
                    populateList();
                    connect_pic.setVisibility(View.VISIBLE);
                    newDevicesListView.setVisibility(View.GONE);
                    if (Constants.CONNECT_MODE == 1) {
                        deviceList.clear();
                        deviceAdapter.notifyDataSetChanged();
                        // In mode 1 the old results are cleared and any EasyBLE scan is stopped,
                        // but only if EasyBLE is initialized; mode 2 only rebinds the list.
                        if (EasyBLE.getInstance().isInitialized()) {
                            EasyBLE.getInstance().stopScan();
                        }
                    } else if(Constants.CONNECT_MODE == 2){
                        populateList();
                    }
                    wifi_mode_btn.setSelected(false);
                    ble_mode_btn.setSelected(true);
                    bleDealDisConnect();
                } else {
                    Toast.makeText(this, "请先断开连接", Toast.LENGTH_SHORT).show();
                } break;
            case R.id.ble_search:
                Log.d(TAG, "onClick: ble_search="+Constants.CONNECT_MODE);
                newDevicesListView.setVisibility(View.VISIBLE);
                // In mode 1 a new scan starts only if EasyBLE is already initialized; otherwise
                // the list is just emptied.
                if (Constants.CONNECT_MODE == 1) {
                    deviceList.clear();
                    deviceAdapter.notifyDataSetChanged();
                    if (EasyBLE.getInstance().isInitialized()) {
                        EasyBLE.getInstance().stopScan();
                        doStartScan();
                    }
                } else if(Constants.CONNECT_MODE == 2) {
                    // Each check returns early and leaves the list shown but empty: location
                    // permission, then on Android 12 and later the connect and scan permissions,
                    // then Bluetooth on, then a location provider on.
                    if (!requestLocalPermiss()) {
                        return;
                    }
                    //android12蓝牙权限改版,需重新动态申请权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (!requestBleConnectPermiss() || !requestBleScanPermiss()) {
                            return;
                        }
                    }
                    if (!bluetoothAdapter.isEnabled()) {
                        ToastUtils.showShort("蓝牙未开启");
                        return;
                    }
                    if (!isLocationEnabled(NewConnectActivity.this)) {
                        ToastUtils.showShort("定位未开启");
                        return;
                    }
                    // Any running SPP scan is stopped and the list cleared before new callbacks
                    // are set, so results from an old scan are not mixed in.
                    sFscSppCentralApi.stopScan();
                    connect_pic.setVisibility(View.GONE);
                    sppDeviceList.clear();
                    deviceSPPAdapter.notifyDataSetChanged();
                    sFscSppCentralApi.setCallbacks(new FscSppCentralCallbacksImp() {
                        @Override
                        public void sppPeripheralFound(FscDevice device, int rssi) {
                            super.sppPeripheralFound(device, rssi);
                            addSPPDevice(device, device.getRssi());
                        }
                    });
                    sFscSppCentralApi.startScan();

                }
                break;
            case R.id.ble_connect:
                // Sends "?" over the active Bluetooth service; any mode other than 2, including 0,
                // uses BluetoothService.
                if (Constants.CONNECT_MODE == 2) {
                    BluetoothFeasyService.getInstance(mMainHandler).writeData("?");
                } else {
                    BluetoothService.getInstance(mMainHandler).writeData("?");
                }
                break;
            case R.id.ble_disconnect:
                if(Constants.CONNECT_MODE == 1){
                    if (BluetoothService.getInstance(mMainHandler).getConnectStatus()) {
                        // The reconnect counter is set to -1 before disConnect; user connects set
                        // it to 0.
                        BluetoothService.getInstance(mMainHandler).setReConnectCounts(-1);
                        BluetoothService.getInstance(mMainHandler).disConnect();
                    }
                }else if(Constants.CONNECT_MODE == 2){
                    if (BluetoothFeasyService.getInstance(mMainHandler).getConnectStatus()) {
                        BluetoothFeasyService.getInstance(mMainHandler).setReConnectCounts(-1);
                        BluetoothFeasyService.getInstance(mMainHandler).disConnect();
                    }
                    // In mode 2 the service is stopped even when it was not connected.
                    stopService(new Intent(NewConnectActivity.this, BluetoothFeasyService.class));
                }
                break;
            case R.id.connect_btn:
                // IS_WIFI is set before connecting so the handler shows the Wi-Fi layouts for the
                // result.
                Constants.IS_WIFI = true;
                String connect_address = connect_ip_text.getText().toString();
                PrefUtil.getInstance().put("ipAddress", connect_address);
                toConnect(connect_address);
                break;
            case R.id.disconnect_btn:
                // The Wi-Fi branch clears the saved job state ("currentFiles", "currentProgress",
                // "currentStatus", "ReturnValue", "engravingName", "isgettingFiles") and
                // disconnects on the same executor as toConnect. The other branch only acts on
                // BluetoothService.
                if (Constants.IS_WIFI) {
                    if (NettyClient.getInstance(mMainHandler).getConnectStatus()) {
                        AppContext.getPrintTask().execute(new Runnable() {
                            @Override
                            public void run() {
                                PrefUtil.getInstance().put("currentFiles", "");
                                PrefUtil.getInstance().put("currentProgress", "0");
                                PrefUtil.getInstance().put("currentStatus", "");
                                PrefUtil.getInstance().put("ReturnValue", "ok");
                                PrefUtil.getInstance().put("engravingName", "UNKNOW");
                                PrefUtil.getInstance().put("isgettingFiles", false);
                                NettyClient.getInstance(mMainHandler).handleDisconnect();
                            }
                        });
                    }
                } else {
                    if (BluetoothService.getInstance(mMainHandler).getConnectStatus()) {
                        BluetoothService.getInstance(mMainHandler).setReConnectCounts(-1);
                        BluetoothService.getInstance(mMainHandler).disConnect();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(View view, final String data, int position) {
        normalDialog = ToolUtil.openDialog(this);
        normalDialog.setTitle(getResources().getString(R.string.confirm_connect) + data + "?");
        normalDialog.setCancelText(getResources().getString(R.string.cancel));
        normalDialog.setOtherText(getResources().getString(R.string.confirm));
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        int width = (int) (point.x * 0.9f); // 对话框宽度（像素）
        int height = (int) (point.y * 0.4f); // 对话框高度（像素）
        normalDialog.setSize(width, height);
        normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
            @Override
            public void Cancel() {
                normalDialog.dismiss();
            }

            @Override
            public void Other() {
                toConnect(data);
                normalDialog.dismiss();
            }
        });
        normalDialog.show();
    }

    /**
     * Required by OnRecyclerViewOnClickListener; this screen does nothing for file entries.
     */
    @Override
    public void onItemClick(View view, FileInfo data, int position) {

    }

    /**
     * Required by OnRecyclerViewOnClickListener; this screen does nothing for printer-file
     * entries.
     */
    @Override
    public void onItemClick(View view, PrinterFiles data, int position) {

    }

    /**
     * Shows SPP results by name, or by address when the name is null. It reads the shared
     * sppDeviceList directly, so it reflects that list only after notifyDataSetChanged. Row ids
     * are positions.
     */
    static class DeviceSPPAdapter extends BaseAdapter {
        Context context;
        List<FscDevice> devices;
        LayoutInflater inflater;

        public DeviceSPPAdapter(Context context, List<FscDevice> devices) {


            this.context = context;
            inflater = LayoutInflater.from(context);
            this.devices = devices;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup vg;

            // Reuses a recycled row when one is given, otherwise inflates item_device without a
            // parent.
            if (convertView != null) {
                vg = (ViewGroup) convertView;
            } else {
                vg = (ViewGroup) inflater.inflate(R.layout.item_device, null);
            }
            vg.setMinimumHeight(60);
            FscDevice device = devices.get(position);
            TextView name = ((TextView) vg.findViewById(R.id.name));
            TextView connect = ((TextView) vg.findViewById(R.id.connect));
            String address = device.getAddress();
            if (device.getName() != null) {
                name.setText(device.getName());
            } else {
                name.setText(address);
            }

            return vg;
        }
    }

    /**
     * Same rows as DeviceSPPAdapter for EasyBLE devices. It is an inner class because it uses the
     * activity's resources to color the connect label black.
     */
    class DeviceAdapter extends BaseAdapter {
        Context context;
        List<Device> devices;
        LayoutInflater inflater;

        public DeviceAdapter(Context context, List<Device> devices) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.devices = devices;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup vg;

            if (convertView != null) {
                vg = (ViewGroup) convertView;
            } else {
                vg = (ViewGroup) inflater.inflate(R.layout.item_device, null);
            }
            vg.setMinimumHeight(60);
            Device device = devices.get(position);
            TextView name = ((TextView) vg.findViewById(R.id.name));
            TextView connect = ((TextView) vg.findViewById(R.id.connect));
            String address = device.getAddress();
            if (device.getName() != null) {
                name.setText(device.getName());
            } else {
                name.setText(address);
            }
            connect.setTextColor(getResources().getColor(R.color.black));

            return vg;
        }
    }


    /**
     * Refreshes only BLE_MODE from the "BLEMode" preference; CONNECT_MODE keeps its value until
     * the Bluetooth mode button is pressed again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String bleMode = PrefUtil.getInstance().get("BLEMode", "Feasycom");
        if (bleMode.equals("Feasycom")) {
            Constants.BLE_MODE = 2;
        } else {
            Constants.BLE_MODE = 1;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the SPP scan, and the EasyBLE scan once EasyBLE is initialized; the scan listener
        // added in onCreate is removed.
        super.onDestroy();
        //确保及时关闭扫描
        if (EasyBLE.getInstance().isInitialized()) {
            EasyBLE.getInstance().stopScan();
        }
        EasyBLE.getInstance().removeScanListener(scanListener);
        sFscSppCentralApi.stopScan();
    }

    /**
     * Stops any running EasyBLE scan without callbacks and then starts a new one, so pressing
     * search again restarts the scan rather than being ignored.
     */
    private void doStartScan() {
        connect_pic.setVisibility(View.GONE);
        EasyBLE.getInstance().stopScanQuietly();
        EasyBLE.getInstance().startScan();
    }


}

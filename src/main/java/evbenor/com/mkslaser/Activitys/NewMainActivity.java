/*
 * Hosts the main screen: a bottom navigation bar swaps three fragments into one container, and a
 * static Handler takes connection and status messages from the active link service and forwards
 * each one as a (code, text) pair to an activity-scoped SharedViewModel for the UI.
 * Constants.CONNECT_MODE picks the link: 1 and 2 pick the two Bluetooth services, and any other
 * value picks the Netty client. Every public helper branches the same way and passes mMainHandler,
 * so whichever singleton answers reports back to this Handler. setSocketHandel reads the current
 * link status and republishes it as code 6 or 7 after onCreate, on each resume and on each tab
 * switch. On resume, a disclaimer dialog blocks the screen until acceptance is stored in
 * preferences.
 */
package evbenor.com.mkslaser.Activitys;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import evbenor.com.mkslaser.AppContext;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Common.SharedViewModel;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Service.BluetoothFeasyService;
import evbenor.com.mkslaser.Service.BluetoothService;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.NormalDialog;

public class NewMainActivity extends AppCompatActivity {
    /**
     * True between onResume and onPause; the Handler checks it for codes 4 and 5, so status text
     * is neither forwarded nor turned into a dialog while the screen is in the background.
     */
    private boolean isActive = false;
    /**
     * Static and replaced on every onCreate. The services receive whatever instance is current
     * when a helper calls getInstance(mMainHandler).
     */
    public static Handler mMainHandler;
    private NormalDialog normalDialog;
    private AlertDialog.Builder builder;
    private AlertDialog disclaimerDialog;
    private LaserInfo laserInfo;
    /**
     * Written by the Handler codes, by dealMassage and by setSocketHandel. Whichever of these runs
     * last decides its value.
     */
    private boolean isConnect;
    private SharedViewModel viewModel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale must be applied before setContentView, so that the layout inflates its
        // strings in the stored language.
        setLanguage();
        setContentView(R.layout.activity_main_new);
        isActive = true;
        laserInfo = new LaserInfo();
        isConnect = false;

        // 初始化底部导航栏
        BottomNavigationView bottomNav = findViewById(R.id.bottomNavigationView);
        bottomNav.setItemRippleColor(null);

        // 默认加载首页
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, new HomeFragment())
                    .commit();
        }

        // 设置导航监听
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // An unknown item id leaves this null, so no fragment is swapped, but true is
                // still returned and the item shows as selected.
                Fragment selectedFragment = null;
                switch (item.getItemId()) {
                    case R.id.nav_files:
                        selectedFragment = new LaserFileFragment();
                        break;
                    case R.id.nav_home:
                        selectedFragment = new HomeFragment();
                        break;
                    case R.id.nav_profile:
                        selectedFragment = new MineFragment();
                        break;
                }
                if (selectedFragment != null) {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container, selectedFragment)
                            .commit();
                    // Republishes the link status as code 6 or 7, so the newly shown fragment's
                    // screen gets the current connection state.
                    setSocketHandel();  //重新获取连接状态
                }
                return true;
            }
        });
        //用于更新UI信息
        viewModel = new ViewModelProvider(this).get(SharedViewModel.class);

        // The no-argument Handler binds to the Looper of the thread running onCreate, which is the
        // main thread, so the Toasts and view-model updates below run on the UI thread.
        mMainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Code 0 is a failed connection. It shows a toast and publishes 0 with empty
                    // text.
                    case 0:
                        isConnect = false;
                        Toast.makeText(NewMainActivity.this, R.string.connectFail, Toast.LENGTH_SHORT).show();
                        viewModel.setData(0,"");
                        break;
                    // Codes 4, 5 and 8 need a non-null msg.obj, because its toString() becomes the
                    // published text.
                    case 4:
                        if (isActive) {
                            viewModel.setData(4,msg.obj.toString());

                        }
                        break;
                    // Code 5 first updates the printing prompt through dealMassage, then forwards
                    // the same text.
                    case 5:
                        if (isActive) {
                            dealMassage(msg.obj.toString());
                            viewModel.setData(5,msg.obj.toString());
                        }
                        break;
                    // Codes 6 and 7 are the connected and disconnected signals. setSocketHandel
                    // also publishes these two codes, so the UI sees the same values either way.
                    case 6:
                        isConnect = true;
                        viewModel.setData(6,"");
                        break;
                    case 7:
                        isConnect = false;
                        Toast.makeText(NewMainActivity.this, R.string.disconnect, Toast.LENGTH_SHORT).show();
                        viewModel.setData(7,"");
                        break;
                    // Code 8 is forwarded even while the screen is paused, unlike codes 4 and 5.
                    case 8:
                        viewModel.setData(8,msg.obj.toString());
                        break;
                    default:
                        break;
                }
            }
        };

        // These two preferences are overwritten on every creation of this activity, whatever was
        // stored before.
        PrefUtil.getInstance().put("mainboard", "esp");
        PrefUtil.getInstance().put("isclosingLight",false);


        // This runs after viewModel is assigned, which it needs because it writes to viewModel.
        setSocketHandel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        SharedPreferences sharedpreferences = getSharedPreferences("MKSLASER", Context.MODE_MULTI_PROCESS);
        String policy = sharedpreferences.getString("ACCEPT", "false");
        // A missing key reads as "false", so the dialog appears until "true" is stored, once at a
        // time.
        if (!policy.contains("true") && (disclaimerDialog == null || !disclaimerDialog.isShowing())) {
            builder = new AlertDialog.Builder(NewMainActivity.this);
            builder.setTitle(getString(R.string.disclaimertitle)); // 设置标题
            builder.setMessage(getString(R.string.disclaimermsg)); // 设置内容
            // With cancelling disabled, back and outside taps do nothing; only one of the three
            // buttons closes the dialog.
            builder.setCancelable(false);     //设置不能取消
            // Reading the text leaves ACCEPT unchanged, so when the user returns, onResume finds
            // the dialog closed and shows it again.
            builder.setNeutralButton(getString(R.string.disclaimerread), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(NewMainActivity.this, DisclaimerActivity.class));
                }
            });
            // Disagreeing stores "false", takes this activity out of AppContext.Activitylist and
            // finishes it.
            builder.setNegativeButton(getString(R.string.disclaimerdisagree), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = getSharedPreferences("MKSLASER", Context.MODE_MULTI_PROCESS).edit();
                    editor.putString("ACCEPT", "false");
                    editor.commit(); // 提交修改
                    AppContext.Activitylist.remove(NewMainActivity.this);
                    finish();
                }
            });
            // commit() writes synchronously, so the next onResume already reads "true" and skips
            // the dialog.
            builder.setPositiveButton(getString(R.string.disclaimeragree), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = getSharedPreferences("MKSLASER", Context.MODE_MULTI_PROCESS).edit();
                    editor.putString("ACCEPT", "true");
                    editor.commit(); // 提交修改
                }
            });
            // The shown dialog is kept so that later resumes can check isShowing() and avoid
            // opening a second copy.
            disclaimerDialog = builder.show();

        }


        //返回时重新获取连接状态
        setSocketHandel();
    }

    /**
     * 处理打印中或暂停状态时的消息通知dialog
     *
     * @param obj
     */
    private void dealMassage(String obj) {
        // The status is read from Constants.currentLaserInfo, which replaces the laserInfo field;
        // the text passed in is not parsed.
        laserInfo = Constants.currentLaserInfo;
        // Any non-empty status counts as proof of a live link and sets isConnect.
        if (laserInfo.getStatus() != null && !laserInfo.getStatus().isEmpty()) {
            isConnect = true;

            // Only the PRINTING and PAUSE states open the prompt. Once the user dismisses it, the
            // next code 5 message in either state opens it again.
            if (laserInfo.getStatus().equals("PRINTING") ||
                    laserInfo.getStatus().equals("PAUSE")) {

                // While a prompt is showing, repeated status messages do not stack a second one.
                if (normalDialog == null || !normalDialog.isShowing()) {
                    Log.i("dealMassage---------newmain", "获取实时信息openDialog-normalDialog");

                    normalDialog = ToolUtil.openDialog(NewMainActivity.this);
                    normalDialog.setTitle(getResources().getString(R.string.gravingChange));
                    normalDialog.setCancelText(getResources().getString(R.string.cancel));
                    normalDialog.setOtherText(getResources().getString(R.string.confirm));

                    // 获取屏幕宽度和高度
                    Point size = new Point();
                    getWindowManager().getDefaultDisplay().getSize(size);
                    // 计算对话框宽度和高度（这里设置为屏幕宽度的90%和高度的40%）
                    int width = (int) (size.x * 0.90f);
                    int height = (int) (size.y * 0.40f);
                    // 设置对话框宽度和高度
                    normalDialog.setSize(width, height);

                    // Cancel only closes the dialog. Confirm closes it and opens PrintingActivity.
                    normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                        @Override
                        public void Cancel() {
                            normalDialog.dismiss();
                        }

                        @Override
                        public void Other() {
                            normalDialog.dismiss();
                            startActivity(new Intent(NewMainActivity.this, PrintingActivity.class));
                        }
                    });
                    normalDialog.show();
                }
            }

        }
    }

    /**
     * Each branch first clears the stored ESP file string on the selected link, then sends the
     * order. The TCP branch sends order.getBytes(), which uses the platform default charset.
     */
    public void sendCommand(String order){
        if(Constants.CONNECT_MODE ==1) {
            //蓝牙serial操作
            BluetoothService.getInstance(mMainHandler).clearEspFileString();
            BluetoothService.getInstance(mMainHandler).writeData(order);
        }else if(Constants.CONNECT_MODE == 2){
            BluetoothFeasyService.getInstance(mMainHandler).clearEspFileString();
            BluetoothFeasyService.getInstance(mMainHandler).writeData(order);
        }else{
            // TCP 操作
            NettyClient.getInstance(mMainHandler).clearEspFileString();
            NettyClient.getInstance(mMainHandler).sendMsgToServer(order.getBytes(), null);
        }
    }

    /**
     * For true, the two Bluetooth branches do nothing when the service flag is already set, so a
     * repeated call does not start a second poll. The Netty branch sets the flag and calls its
     * start method every time. For false, each branch only clears the flag.
     */
    public void setGetStatus(boolean status){
        if(status) {
            if (Constants.CONNECT_MODE == 1) {
                if (!BluetoothService.getInstance(mMainHandler).getGetStatus()) {
                    BluetoothService.getInstance(mMainHandler).setGetStatus(true);
                    BluetoothService.getInstance(mMainHandler).getStatusThead();
                }
            } else if(Constants.CONNECT_MODE == 2){
                if (!BluetoothFeasyService.getInstance(mMainHandler).getGetStatus()) {
                    BluetoothFeasyService.getInstance(mMainHandler).setGetStatus(true);
                    BluetoothFeasyService.getInstance(mMainHandler).startStatusThead();
                }
            }else {
                NettyClient.getInstance(mMainHandler).setGetStatus(true);
                NettyClient.getInstance(mMainHandler).getStatusThead();
            }
        }else{
            if (Constants.CONNECT_MODE == 1) {
                BluetoothService.getInstance(mMainHandler).setGetStatus(false);
            } else if(Constants.CONNECT_MODE == 2){
                BluetoothFeasyService.getInstance(mMainHandler).setGetStatus(false);
            }else {
                NettyClient.getInstance(mMainHandler).setGetStatus(false);
            }
        }
    }

    /**
     * Passes count unchanged to the active link's light-closing status method; it has no logic of
     * its own.
     */
    public void setStatusTheadIsclosingLight(int count){
        if (Constants.CONNECT_MODE == 1) {
            BluetoothService.getInstance(mMainHandler).getStatusTheadIsclosingLight(count);
        } else if(Constants.CONNECT_MODE == 2){
            BluetoothFeasyService.getInstance(mMainHandler).getStatusTheadIsclosingLight(count);
        }else {
            NettyClient.getInstance(mMainHandler).getStatusTheadIsclosingLight(count);
        }
    }
    //    设置网络回调和网络连接状况判断
    public void setSocketHandel() {
        // Reads the live status from the selected link's singleton instead of trusting isConnect,
        // which a tab switch or a return to this screen can leave stale.
        if (Constants.CONNECT_MODE == 1) {
            isConnect = BluetoothService.getInstance(mMainHandler).getConnectStatus();
        } else if(Constants.CONNECT_MODE == 2){
            isConnect = BluetoothFeasyService.getInstance(mMainHandler).getConnectStatus();
        }else {
            isConnect = NettyClient.getInstance(mMainHandler).getConnectStatus();
        }
        if (isConnect) {
            viewModel.setData(6,"");
        } else {
            viewModel.setData(7,"");
        }

    }
    /**
     * Reads LANGUAGE (an empty string when unset) and lets ToolUtil.getLan pick the Locale, giving
     * it the editor, which is committed afterwards. updateConfiguration then applies the Locale to
     * this activity's Resources.
     */
    private void setLanguage() {
        SharedPreferences sharedpreferences = getSharedPreferences("MKSLASER", Context.MODE_MULTI_PROCESS);
        String language = sharedpreferences.getString("LANGUAGE", "");
        SharedPreferences.Editor editor = getSharedPreferences("MKSLASER", Context.MODE_MULTI_PROCESS).edit();
        Resources resources = getResources(); // 获得res资源对象
        Configuration config = resources.getConfiguration(); // 获得设置对象
        DisplayMetrics dm = resources.getDisplayMetrics(); // 获得屏幕参数：主要是分辨率，像素等。
        config.locale = ToolUtil.getLan(language, editor);
        resources.updateConfiguration(config, dm);
        editor.commit();
    }


}

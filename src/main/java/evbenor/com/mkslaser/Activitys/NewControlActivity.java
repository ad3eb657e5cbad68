/*
 * Screen for driving a laser engraver by hand: it jogs the head along the axes and diagonals,
 * homes it, toggles cooling, and fires the laser at a power picked on a 0–100% wheel. Every button
 * is wired to onClick, which either updates local selection state (step, speed, power) or calls
 * one of three senders. Each sender checks the connection and the device status before writing to
 * the transport chosen by Constants.CONNECT_MODE. Device messages arrive on the static
 * mMainHandler, which tracks connection state and, while the screen is resumed, refreshes the X/Y
 * readout from Constants.currentLaserInfo. Sending depends on onResume having run, since isConnect
 * starts false and is read there.
 */
package evbenor.com.mkslaser.Activitys;

import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import evbenor.com.mkslaser.Adapters.MyWheelAdapter;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Models.CommandSetInfo;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Service.BluetoothFeasyService;
import evbenor.com.mkslaser.Service.BluetoothService;
import evbenor.com.mkslaser.Utils.engraveUtils;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.wheelview.widget.WheelView;

public class NewControlActivity extends BaseActivity implements View.OnClickListener {

    private View re_back_btn;

    /**
     * Static so one handler object can be given to the transport singletons; it is recreated in
     * each onCreate and passed to getInstance by setSocketHandel and by every sender.
     */
    public static Handler mMainHandler;
    private Button control_step0,control_step1,control_step2;
    private Button control_speed0,control_speed1,control_speed2;
    private Button control_power;
    private Button control_home_btn;
    private Button control_local_btn;
    private Button control_lighton_btn;
    private Button control_coolon_btn,control_cooloff_btn;

    private ImageButton control_allhome;

    private ImageButton control_leftup;
    private ImageButton control_up;
    private ImageButton control_rightup;

    private ImageButton control_left;
    private ImageButton control_right;

    private ImageButton control_leftdown;
    private ImageButton control_down;
    private ImageButton control_rightdown;


    private LinearLayout control_wheel_layout;

    private TextView control_x_view;
    private TextView control_y_view;


    private WheelView myWheelView;
    private WheelView.WheelViewStyle myWheelViewStyle;

    /**
     * Gate for all three senders; set from the transport in setSocketHandel, by handler messages
     * 0, 6 and 7, and forced true whenever a status update carries a non-empty status.
     */
    private boolean isConnect = false;

    /**
     * Index of the selected speed button, 0 to 2; the senders map 0, 1, 2 to feed rates 500, 1000,
     * 2000.
     */
    private int speedTag = 0;
    /**
     * Index of the selected step button, 0 to 2; the senders map 0, 1, 2 to distances 1, 10, 50.
     */
    private int disTag = 0;

    /**
     * Snapshot of Constants.currentLaserInfo taken in dealMassage; it stays null until the first
     * data message, and until then every sender refuses with the device-busy toast.
     */
    private LaserInfo laserInfo;

    private List<Button> control_step_list = new ArrayList<>();
    private List<Button> control_speed_list = new ArrayList<>();
    /**
     * Laser power in percent, 0 to 100, equal to the wheel index because the wheel lists "0%"
     * through "100%"; used by the light-on command and restored into the wheel when it reopens.
     */
    private int currentPower=0;


    /**
     * True between onResume and onPause; handler message 5 is dropped otherwise, so a hidden
     * screen neither updates its views nor shows the success toast.
     */
    private boolean isActive=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control_new);
        initWidget();

        mMainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message codes: 0 connect failed, 5 device data in msg.obj, 6 connected, 7
                // disconnected; any other code is ignored.
                switch (msg.what) {
                    case 0:
                        isConnect = false;
                        Toast.makeText(NewControlActivity.this, R.string.connectFail, Toast.LENGTH_SHORT).show();
                        break;
                    case 5:
                        if(isActive){
                            dealMassage(msg.obj.toString());
                        }
                        break;
                    case 6:
                        isConnect = true;
                        Toast.makeText(NewControlActivity.this, R.string.connectSuccess, Toast.LENGTH_SHORT).show();
                        break;
                    case 7:
                        isConnect = false;
                        Toast.makeText(NewControlActivity.this, R.string.disconnect, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        setSocketHandel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive=false;
    }

    /**
     * Marks the screen active and reads the connection status from the transport picked by
     * CONNECT_MODE (1 BluetoothService, 2 BluetoothFeasyService, anything else NettyClient); every
     * sender repeats this same three-way choice.
     */
    public void setSocketHandel(){
        isActive=true;
        if(Constants.CONNECT_MODE == 1){
            isConnect = BluetoothService.getInstance(mMainHandler).getConnectStatus();
        }else if(Constants.CONNECT_MODE == 2){
            isConnect = BluetoothFeasyService.getInstance(mMainHandler).getConnectStatus();
        }else{
            isConnect = NettyClient.getInstance(mMainHandler).getConnectStatus();
        }
    }

    /**
     * Takes positions and status from the shared device state rather than parsing response;
     * response is only scanned for "ok" to confirm a command. A null position leaves its label
     * unchanged, otherwise it is shown with an "mm" suffix.
     */
    private void dealMassage(String response){
        laserInfo= Constants.currentLaserInfo;
        //收到设备状态即视为已连接
        if(null != laserInfo.getStatus() && !laserInfo.getStatus().isEmpty()){
            isConnect=true;
        }
        if(laserInfo.getxPos() != null){
            control_x_view.setText(laserInfo.getxPos() + "mm");
        }

        if(laserInfo.getyPos() != null){
            control_y_view.setText(laserInfo.getyPos() + "mm");
        }

        if(response.contains("ok")){
            Toast.makeText(NewControlActivity.this, R.string.optSuccess, Toast.LENGTH_SHORT).show();
        }
    }

    private void initWidget(){
        re_back_btn = this.findViewById(R.id.re_back_btn);
        re_back_btn.setOnClickListener(this);

        control_step0 = (Button) this.findViewById(R.id.control_step0);
        control_step0.setOnClickListener(this);
        // Step 0 and speed 0 start selected to match the initial disTag and speedTag of 0.
        control_step0.setSelected(true);

        control_step1 = (Button) this.findViewById(R.id.control_step1);
        control_step1.setOnClickListener(this);

        control_step2 = (Button) this.findViewById(R.id.control_step2);
        control_step2.setOnClickListener(this);

        control_step_list.add(control_step0);
        control_step_list.add(control_step1);
        control_step_list.add(control_step2);



        control_speed0 = (Button) this.findViewById(R.id.control_speed0);
        control_speed0.setOnClickListener(this);
        control_speed0.setSelected(true);

        control_speed1 = (Button) this.findViewById(R.id.control_speed1);
        control_speed1.setOnClickListener(this);

        control_speed2 = (Button) this.findViewById(R.id.control_speed2);
        control_speed2.setOnClickListener(this);

        control_speed_list.add(control_speed0);
        control_speed_list.add(control_speed1);
        control_speed_list.add(control_speed2);

        control_power = (Button) this.findViewById(R.id.control_power);
        control_power.setOnClickListener(this);

        control_wheel_layout = (LinearLayout) this.findViewById(R.id.control_wheel_layout);
        // The power wheel starts hidden; control_power toggles it, and the WheelView itself is
        // only built on the first open.
        control_wheel_layout.setVisibility(View.GONE);

        control_x_view = (TextView) this.findViewById(R.id.control_x);
        control_y_view = (TextView) this.findViewById(R.id.control_y);

        control_home_btn = (Button) this.findViewById(R.id.control_home);
        control_home_btn.setOnClickListener(this);

        control_local_btn = (Button) this.findViewById(R.id.control_position);
        control_local_btn.setOnClickListener(this);

        control_lighton_btn = (Button) this.findViewById(R.id.control_light_on);
        control_lighton_btn.setOnClickListener(this);

        control_coolon_btn = (Button) this.findViewById(R.id.control_coolon);
        control_coolon_btn.setOnClickListener(this);

        control_cooloff_btn = (Button) this.findViewById(R.id.control_cooloff);
        control_cooloff_btn.setOnClickListener(this);
        // Only one of cool-on and cool-off is visible at a time; the on button shows first and
        // onClick swaps them.
        control_cooloff_btn.setVisibility(View.GONE);

        control_leftup = this.findViewById(R.id.btn_control_leftup);
        control_leftup.setOnClickListener(this);

        control_up = this.findViewById(R.id.btn_control_up);
        control_up.setOnClickListener(this);

        control_rightup = this.findViewById(R.id.btn_control_rightup);
        control_rightup.setOnClickListener(this);

        control_left = this.findViewById(R.id.btn_control_left);
        control_left.setOnClickListener(this);

        control_allhome = this.findViewById(R.id.btn_control_allhome);
        control_allhome.setOnClickListener(this);

        control_right = this.findViewById(R.id.btn_control_right);
        control_right.setOnClickListener(this);

        control_leftdown = this.findViewById(R.id.btn_control_leftdown);
        control_leftdown.setOnClickListener(this);

        control_down = this.findViewById(R.id.btn_control_down);
        control_down.setOnClickListener(this);

        control_rightdown = this.findViewById(R.id.btn_control_rightdown);
        control_rightdown.setOnClickListener(this);
    }

    private void initWheelView(){
        // Built once; later opens reuse the same view and only move its selection.
        if(myWheelView == null) {
            myWheelView = (WheelView) findViewById(R.id.wheelview);
            myWheelView.setWheelAdapter(new MyWheelAdapter(NewControlActivity.this)); // 文本数据源
            myWheelView.setWheelSize(5); // 显示数量
            myWheelView.setSkin(WheelView.Skin.Holo); // Holo皮肤
            ArrayList<String> data = createArrays();
            myWheelView.setWheelData(data);  // 数据集合
            myWheelView.setClickToPosition(true);

            myWheelViewStyle = new WheelView.WheelViewStyle();
            myWheelViewStyle.backgroundColor = Color.WHITE; // 背景色白色
            myWheelViewStyle.textColor = Color.DKGRAY;  // 文本颜色灰色
            myWheelViewStyle.selectedTextColor = Color.BLACK; // 选中文本颜色黑色
            myWheelViewStyle.holoBorderColor=getResources().getColor(R.color.control_wheel_gray_bg);
            myWheelView.setStyle(myWheelViewStyle);
        }
    }

    private ArrayList<String> createArrays() {
        ArrayList<String> list = new ArrayList<>();
        // 101 entries so index i is exactly i percent, from "0%" to "100%"; the power button
        // relies on index equalling percent.
        for( int i=0; i<101; i++) {
            list.add(i+"%");
        }
        return list;
    }

    private void changeControlStep(int tag){
        disTag = tag;
        // Selects only the button at tag and clears the others; a tag outside 0–2 clears all three
        // while disTag still takes it, and the senders then keep their default step.
        for(int i = 0 ; i < control_step_list.size(); i++){
            if(i == tag){
                control_step_list.get(i).setSelected(true);
            }else{
                control_step_list.get(i).setSelected(false);
            }
        }
    }

    private void changeControlSpeed(int tag){
        speedTag = tag;
        // Same one-of-three selection as changeControlStep, for the speed buttons and speedTag.
        for(int i = 0 ; i < control_speed_list.size(); i++){
            if(i == tag){
                control_speed_list.get(i).setSelected(true);
            }else{
                control_speed_list.get(i).setSelected(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.re_back_btn:
                finish();
                break;
            case R.id.control_step0:
                changeControlStep(0);
                break;
            case R.id.control_step1:
                changeControlStep(1);
                break;
            case R.id.control_step2:
                changeControlStep(2);
                break;
            case R.id.control_speed0:
                changeControlSpeed(0);
                break;
            case R.id.control_speed1:
                changeControlSpeed(1);
                break;
            case R.id.control_speed2:
                changeControlSpeed(2);
                break;
            case R.id.control_power:
                // Closing the wheel commits its position as the new power and shows it on the
                // button; opening builds the wheel if needed and scrolls to the committed power,
                // so a scroll only takes effect once the wheel is closed through this button.
                if(control_wheel_layout.getVisibility() != View.GONE){
                    control_wheel_layout.setVisibility(View.GONE);
                    currentPower =	myWheelView.getCurrentPosition();
                    control_power.setText(currentPower + "%");
                }else{
                    control_wheel_layout.setVisibility(View.VISIBLE);
                    initWheelView();
                    myWheelView.setSelection(currentPower);

                }
                break;
            case R.id.control_home:
                sendCommand("home");
                break;
            case R.id.control_position:
                sendCommand("locat");
                break;
            case R.id.control_light_on:
                // Power maps linearly to an S value of 0–1000: at 50% the command is "M3
                // S500.0\nG1 F1000\n", the ".0" coming from concatenating a float.
                sendStrCommand("M3 S"+currentPower/100f*1000+"\nG1 F1000\n");
                break;
            case R.id.control_coolon:
                control_coolon_btn.setVisibility(View.GONE);
                control_cooloff_btn.setVisibility(View.VISIBLE);
                sendCommand("oncool");
                break;
            case R.id.control_cooloff:
                control_coolon_btn.setVisibility(View.VISIBLE);
                control_cooloff_btn.setVisibility(View.GONE);
                sendCommand("offcool");
                break;
            // Diagonal buttons pass a direction to sendCommand45: left-up 0, left-down 1, right-up
            // 2, right-down 3, as getNewCoordinates expects.
            case R.id.btn_control_leftup:
                sendCommand45(0);
                break;
            // Up adds to Y and down subtracts, the same sign convention the diagonals use.
            case R.id.btn_control_up:
                Log.d("TAG", "onClick: btn_control_up");
                sendCommand("y_add");
                break;
            case R.id.btn_control_rightup:
                sendCommand45(2);
                break;
            case R.id.btn_control_left:
                sendCommand("x_sub");
                break;
            case R.id.btn_control_right:
                sendCommand("x_add");
                break;
            case R.id.btn_control_allhome:
                sendCommand("hard_home");
                break;
            case R.id.btn_control_leftdown:
                sendCommand45(1);
                break;
            case R.id.btn_control_down:
                sendCommand("y_sub");
                break;
            case R.id.btn_control_rightdown:
                sendCommand45(3);
                break;
        }
    }
    /**
     * Sends cmd unchanged after the same guards as sendCommand: not connected shows connectFirst;
     * no status yet, or a status other than IDLE or JOG, shows deviceBusy.
     */
    private void sendStrCommand(String cmd){
        Log.d("TAG", "sendStrCommand="+cmd);
        if(!isConnect){
            Toast.makeText(NewControlActivity.this,R.string.connectFirst,Toast.LENGTH_SHORT).show();
            return;
        }
        if(laserInfo == null){
            Toast.makeText(NewControlActivity.this,R.string.deviceBusy,Toast.LENGTH_SHORT).show();
            return;
        }else if(!laserInfo.getStatus().equals("IDLE") && !laserInfo.getStatus().equals("JOG")){
            Toast.makeText(NewControlActivity.this,R.string.deviceBusy,Toast.LENGTH_SHORT).show();
            return;
        }
        String command = cmd;

        if(!command.equals("")) {
            if(Constants.CONNECT_MODE == 1){
                BluetoothService.getInstance(mMainHandler).writeData(command);
            }else if(Constants.CONNECT_MODE == 2){
                BluetoothFeasyService.getInstance(mMainHandler).writeData(command);
            }else{
                NettyClient.getInstance(mMainHandler).sendMsgToServer(command.getBytes(),null);
            }
        }
    }

    /**
     * Axis moves and named operations: the option string plus the speed and distance from the
     * selected buttons are packed into a CommandSetInfo and turned into wire text by
     * engraveUtils.string2Command; an empty result sends nothing.
     */
    private void sendCommand(String opt){
        Log.d("TAG", "onClick: btn_control_up sendCommand opt="+opt);
        if(!isConnect){
            Toast.makeText(NewControlActivity.this,R.string.connectFirst,Toast.LENGTH_SHORT).show();
            return;
        }
        if(laserInfo == null){
            Toast.makeText(NewControlActivity.this,R.string.deviceBusy,Toast.LENGTH_SHORT).show();
            return;
        }else if(!laserInfo.getStatus().equals("IDLE") && !laserInfo.getStatus().equals("JOG") ){
            Toast.makeText(NewControlActivity.this,R.string.deviceBusy,Toast.LENGTH_SHORT).show();
            return;
        }
        CommandSetInfo commandInfo = new CommandSetInfo();

        commandInfo.setOption(opt);


        // Defaults match tag 0, so an out-of-range tag still yields speed 500 and step 1.
        String speed = "500";
        String step = "1";
        switch (speedTag){
            case 0:
                speed = "500";
                break;
            case 1:
                speed = "1000";
                break;
            case 2:
                speed = "2000";
                break;
        }
        switch (disTag){
            case 0:
                step = "1";
                break;
            case 1:
                step = "10";
                break;
            case 2:
                step = "50";
                break;
        }
        commandInfo.setSpeed(speed);
        commandInfo.setDistance(step);

        String command = engraveUtils.string2Command(commandInfo);

        if(!command.equals("")) {
            if(Constants.CONNECT_MODE == 1){
                BluetoothService.getInstance(mMainHandler).writeData(command);
            }else if(Constants.CONNECT_MODE == 2){
                BluetoothFeasyService.getInstance(mMainHandler).writeData(command);
            }else{
                NettyClient.getInstance(mMainHandler).sendMsgToServer(command.getBytes(),null);
            }
        }
    }

    /**
     * Diagonal jog computed on the phone: the target is the last reported position moved by the
     * step at 45 degrees, sent as an absolute jog rather than a named option.
     */
    private void sendCommand45(int op){
        if(!isConnect){
            Toast.makeText(NewControlActivity.this,R.string.connectFirst,Toast.LENGTH_SHORT).show();
            return;
        }
        if(laserInfo == null){
            Toast.makeText(NewControlActivity.this,R.string.deviceBusy,Toast.LENGTH_SHORT).show();
            return;
        }else if(!laserInfo.getStatus().equals("IDLE") && !laserInfo.getStatus().equals("JOG") ){
            Toast.makeText(NewControlActivity.this,R.string.deviceBusy,Toast.LENGTH_SHORT).show();
            return;
        }
        String speed = "500";
        int step = 1;
        switch (speedTag){
            case 0:
                speed = "500";
                break;
            case 1:
                speed = "1000";
                break;
            case 2:
                speed = "2000";
                break;
        }
        switch (disTag){
            case 0:
                step =1;
                break;
            case 1:
                step = 10;
                break;
            case 2:
                step = 50;
                break;
        }
        // An empty position string counts as 0, so the diagonal is then computed from the origin.
        float xPos= laserInfo.getxPos().isEmpty() ?0:Float.parseFloat(laserInfo.getxPos());
        float yPos= laserInfo.getyPos().isEmpty() ?0:Float.parseFloat(laserInfo.getyPos());

        PointF newCoordinates= NewControlActivity.getNewCoordinates(xPos,yPos,step,op);
        // G90 makes the target absolute and G21 sets millimetres; for X10 Y10, step 10, direction
        // 0 and speed 500 this gives "$J=G90 G21 X2.93 Y17.07 F500\n".
        String command = "$J=G90 G21 X"+newCoordinates.x +" Y"+newCoordinates.y+" F"+speed+"\n";
        if(!command.equals("")) {
            if(Constants.CONNECT_MODE == 1){
                BluetoothService.getInstance(mMainHandler).writeData(command);
            }else if(Constants.CONNECT_MODE == 2){
                BluetoothFeasyService.getInstance(mMainHandler).writeData(command);
            }else{
                NettyClient.getInstance(mMainHandler).sendMsgToServer(command.getBytes(),null);
            }
        }
    }
    /**
     * 计算斜向移动45度后坐标
     * @param currentX 当前的X坐标
     * @param currentY 当前的Y坐标
     * @param distance 移动的距离
     * @param direction 移动的方向 (0: 左上, 1: 左下, 2: 右上, 3: 右下)
     * @return PointF 新的坐标
     */
    public static PointF getNewCoordinates(float currentX, float currentY, float distance, int direction) {
        // Each axis moves by distance times 0.7071, about cos 45°, so the straight-line move is
        // roughly distance: for distance 10 both axes shift by 7.071.
        float newX = currentX;
        float newY = currentY;

        // 计算移动后的坐标
        switch (direction) {
            // A direction outside 0–3 matches no case, and the current position is returned, still
            // rounded and clamped.
            case 0:
                newX -= (float) (distance * 0.7071);
                newY += (float) (distance * 0.7071);
                break;
            case 1:
                newX -= (float) (distance * 0.7071);
                newY -= (float) (distance * 0.7071);
                break;
            case 2:
                newX += (float) (distance * 0.7071);
                newY += (float) (distance * 0.7071);
                break;
            case 3:
                newX += (float) (distance * 0.7071);
                newY -= (float) (distance * 0.7071);
                break;
        }

        // 保留两位小数
        newX = roundToTwoDecimal(newX);
        newY = roundToTwoDecimal(newY);

        // 确保所有坐标为正数
        newX = newX > 0 ? newX : 0;
        newY = newY > 0 ? newY : 0;

        // Negative results have been clamped to 0, so a jog past the origin stops at it: from X1,
        // step 10, direction 1, X becomes 1 - 7.071 = -6.07 and the returned X is 0.
        return new PointF(newX, newY);
    }

    // 保留两位小数的辅助方法
    private static float roundToTwoDecimal(float value) {
        // new BigDecimal(float) widens to double and keeps its exact binary value, so HALF_UP
        // rounds that value at two places; 2.929 becomes 2.93, then the nearest float is returned.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(2, RoundingMode.HALF_UP);
        return bd.floatValue();
    }
}

/*
 * Hosts a drawing canvas for brush, eraser and shape strokes, text, barcodes, QR codes and cropped
 * photos, and hands the rendered bitmap to FilterActivity. onCreate finds every view and builds
 * the popups, then builds a DoodleViewWrapper and its touch-gesture listener in initDoodle, and
 * finally registers mMainHandler with the Wi-Fi or Bluetooth connection singleton. Taps go through
 * onClick, which switches pens and shapes or edits the item held by mTouchGestureListener; the
 * popup callbacks resize, restyle or reshape that same selected item. The selection listener shows
 * the matching edit toolbar and keeps the earlier pen, color and size until nothing is selected.
 * Device status updates can open a dialog that leads to PrintingActivity while a job is printing
 * or paused.
 */
package evbenor.com.mkslaser.Activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Common.OnPathToolOnClickListener;
import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.Models.FileInfo;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.Models.PrinterFiles;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Service.BluetoothService;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.DrawAddPicPopupWindow;
import evbenor.com.mkslaser.views.DrawFontPopupWindow;
import evbenor.com.mkslaser.views.DrawFontSizePopupWindow;
import evbenor.com.mkslaser.views.DrawLineSizePopupWindow;
import evbenor.com.mkslaser.views.DrawPathToolPopupWindow;
import evbenor.com.mkslaser.views.DrawPenPopupWindow;
import evbenor.com.mkslaser.views.InputDialog;
import evbenor.com.mkslaser.views.NormalDialog;
import evbenor.com.mkslaser.views.doodle.DoodleBitmap;
import evbenor.com.mkslaser.views.doodle.DoodleColor;
import evbenor.com.mkslaser.views.doodle.DoodleOnTouchGestureListener;
import evbenor.com.mkslaser.views.doodle.DoodleParams;
import evbenor.com.mkslaser.views.doodle.DoodlePath;
import evbenor.com.mkslaser.views.doodle.DoodlePen;
import evbenor.com.mkslaser.views.doodle.DoodleShape;
import evbenor.com.mkslaser.views.doodle.DoodleText;
import evbenor.com.mkslaser.views.doodle.DoodleTouchDetector;
import evbenor.com.mkslaser.views.doodle.DoodleView;
import evbenor.com.mkslaser.views.doodle.IDoodleListener;
import evbenor.com.mkslaser.views.doodle.core.IDoodle;
import evbenor.com.mkslaser.views.doodle.core.IDoodleColor;
import evbenor.com.mkslaser.views.doodle.core.IDoodleItem;
import evbenor.com.mkslaser.views.doodle.core.IDoodleItemListener;
import evbenor.com.mkslaser.views.doodle.core.IDoodlePen;
import evbenor.com.mkslaser.views.doodle.core.IDoodleSelectableItem;
import evbenor.com.mkslaser.views.doodle.core.IDoodleShape;
import evbenor.com.mkslaser.views.doodle.util.ImageUtils;
import evbenor.com.mkslaser.views.doodle.util.LogUtil;
import evbenor.com.mkslaser.views.doodle.util.Util;

/**
 * Serves as the click listener for every toolbar button and as the Handler.Callback behind
 * mHandler, which receives the save-result messages.
 */
public class DrawActivity extends BaseActivity implements View.OnClickListener,Handler.Callback {
    /**
     * Key used both in the saved-state bundle and in the intent extras for the DoodleParams.
     */
    public static final String KEY_PARAMS = "key_doodle_params";
    /**
     * Anchor view for every popup window the activity opens.
     */
    private LinearLayout doodle_LinearLayout;

    /**
     * Each popup reports a chosen list position, which the callbacks set up in initWidget turn
     * into a size, font or shape change on the canvas or on the selected item.
     */
    private DrawAddPicPopupWindow drawAddPicPopupWindow;
    private DrawPenPopupWindow drawPenPopupWindow;
    private DrawFontPopupWindow drawFontPopupWindow;
    private DrawFontSizePopupWindow drawFontSizePopupWindow;
    private DrawPathToolPopupWindow drawPathToolPopupWindow;
    private DrawLineSizePopupWindow drawLineSizePopupWindow;

    /**
     * Found and wired in initDoodle; a tap flips the canvas between edit mode (select and move
     * items) and draw mode.
     */
    private Button doodle_btn_brush_edit;
    /**
     * Holds the current selection; every edit toolbar action and popup callback reads
     * getSelectedItem from here.
     */
    private DoodleOnTouchGestureListener mTouchGestureListener;
    private DoodleParams mDoodleParams;
    private DoodleView mDoodleView;
    /**
     * Same object as mDoodleView, used through the IDoodle interface for pen, shape, size and item
     * changes.
     */
    private IDoodle mDoodle;
    private FrameLayout mFrameLayout;
    /**
     * Name of the cache file that uCrop writes into; every crop overwrites the one before it.
     */
    private static final String SAMPLE_CROPPED_IMAGE_NAME = "CropImage";
    public static final int DEFAULT_TEXT_SIZE = 18;
    private ProgressDialog mSaveProgressDlg;
    /**
     * Result code that onError sets before finishing when writing the doodle to disk fails.
     */
    public static final int RESULT_ERROR = -111;
    /**
     * Extra key for the absolute path of the saved JPEG in the result intent that onSaved builds.
     */
    public static final String KEY_IMAGE_PATH = "key_image_path";
    /**
     * What values for mHandler's messages; handleMessage reacts to them and onDestroy removes any
     * still pending.
     */
    private static final int MSG_SAVE_SUCCESS = 1;
    private static final int MSG_SAVE_FAILED = 2;
    private Handler mHandler;

    /**
     * Replaced by a new dialog each time AddText or AddCode opens, so the listeners always refer
     * to the latest one.
     */
    private InputDialog inputDialog;
    /**
     * Shared by clearDraw and dealMassage; dealMassage checks isShowing before creating another.
     */
    private NormalDialog normalDialog;

    /**
     * Output URI handed to the camera in takePhoto and read back in onActivityResult once the
     * photo exists.
     */
    private Uri mImageUri;
    private View re_back_btn,mdrawView,mAddtextView;
    private View mUndoView,mRedoView,btn_draw_add,mClearView,mNextStepView;

    //画笔按钮
    private RadioGroup draw_pen_radiogroup;
    private RadioButton draw_pen_brushBtn,draw_pen_eraserBtn,draw_pen_lineBtn,draw_pen_rectBtn,draw_pen_circleBtn;
    /**
     * Id of the checked pen radio button, or 0 when none is checked; a second tap on the same id
     * unchecks it and returns the canvas to edit mode.
     */
    private int last_draw_pen_radioId = 0;
    /**
     * Last position picked in the size popup while the brush was active; the width is
     * (position+1)*10, so position 2 gives 30.
     */
    private int penIndex = 0;
    /**
     * Kept apart from penIndex so the brush and the eraser each come back with their own width.
     */
    private int eraserIndex = 0;
    //文字按钮
    private RadioGroup draw_text_radiogroup;
    private RadioButton draw_text_textBtn,draw_text_italicBtn,draw_text_barcodeBtn,draw_text_qrcodeBtn;

    //文字编辑工具栏
    private LinearLayout editTextTool;
    private ImageButton editTextTool_copy,editTextTool_italic,editTextTool_delete,editTextTool_edit;
    private Button editTextTool_font,editTextTool_size;
    //图形编辑工具栏
    private LinearLayout editPathTool;
    /**
     * Shown only while a BRUSH item whose shape is not hand writing is selected, that is a line,
     * rectangle or circle.
     */
    private ImageButton editPathTool_copy,editPathTool_delete,editPathTool_set;
    //二维码/条形码工具栏
    private LinearLayout editCodeTool;
    private ImageButton editCodeTool_copy,editCodeTool_delete,editCodeTool_edit;

    //Socket
    private LaserInfo laserInfo;
    /**
     * Static, and handed to the NettyClient or BluetoothService singleton; the message codes it
     * handles are set up in onCreate.
     */
    public static Handler mMainHandler;
    /**
     * Set from the singleton's status in setSocketHandel, cleared by message 0, and set again by
     * message 6 or by any non-empty status.
     */
    private boolean isConnect;
    /**
     * True from setSocketHandel (onCreate and onResume) until onPause; status messages that arrive
     * while it is false are dropped, so no print dialog opens behind another screen.
     */
    private boolean isActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initWidget has to run before initWidgetListener, because the listener setup dereferences
        // the views that initWidget finds.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw);
        initWidget();
        initWidgetListener();
        
        // Turns off logging inside the doodle view package.
        LogUtil.sIsLog = false;
        mHandler = new Handler(this);
        // Message codes: 0 means the connection failed, 5 carries a status update in msg.obj, and
        // 6 means the connection succeeded.
        mMainHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 0:
                        isConnect = false;
                        Toast.makeText(DrawActivity.this, R.string.connectFail, Toast.LENGTH_SHORT).show();
                        break;
                    case 5:
                        if(isActive){
                            // Case 5 calls toString on msg.obj, so the sender must attach a
                            // non-null object.
                            dealMassage(msg.obj.toString());
                        }
                        break;
                    case 6:
                        isConnect = true;
                        Toast.makeText(DrawActivity.this, R.string.connectSuccess, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        // Runs only after the views exist, since the handler can open dialogs as soon as it is
        // registered.
        setSocketHandel();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume to hand mMainHandler to the singleton again, set isActive back to
        // true after onPause cleared it, and refresh isConnect.
        setSocketHandel();
    }
    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    /**
     * Constants.IS_WIFI selects the transport: NettyClient for Wi-Fi, BluetoothService otherwise.
     * Either one is given mMainHandler and asked for its current connection status.
     */
    public void setSocketHandel() {
        isActive = true;
        if(Constants.IS_WIFI){
            NettyClient nettyClient = NettyClient.getInstance(mMainHandler);
            isConnect = nettyClient.getConnectStatus();
        }else{
            BluetoothService bluetoothService = BluetoothService.getInstance(mMainHandler);
            isConnect = bluetoothService.getConnectStatus();
        }
    }
    /**
     * Reads the laser state from Constants.currentLaserInfo, not from the result string. A null or
     * empty status ends the method, and any other status marks the link as connected. If the
     * stored "isclosingLight" preference is true, nothing further happens. For PRINTING or PAUSE,
     * a confirm dialog opens whose confirm button opens PrintingActivity.
     */
    private void dealMassage(String result) {
        laserInfo = Constants.currentLaserInfo;
        if(laserInfo.getStatus() == null || laserInfo.getStatus().isEmpty()){
            return ;
        }
        isConnect = true;
        boolean isclosingLight = PrefUtil.getInstance().get("isclosingLight",false);
        if(isclosingLight){
            return ;
        }
        if(laserInfo.getStatus().equals("PRINTING") || laserInfo.getStatus().equals("PAUSE")){
            // A new dialog is made only when none exists or the last one is closed, so repeated
            // status messages during a print do not stack dialogs.
            boolean isDialog = (normalDialog==null || !normalDialog.isShowing())?true:false;
            if(isDialog){
                normalDialog=ToolUtil.openDialog(this);
                normalDialog.setTitle(getResources().getString(R.string.gravingChange));
                normalDialog.setCancelText(getResources().getString(R.string.cancel));
                normalDialog.setOtherText(getResources().getString(R.string.confirm));

                Point size = new Point();
                getWindowManager().getDefaultDisplay().getSize(size);
                // Dialog size is 90% of the screen width by 40% of its height; on a 1080 by 2340
                // display that is 972 by 936 pixels.
                int width = (int) (size.x * 0.9f);
                int height = (int) (size.y * 0.4f);
                normalDialog.setSize(width,height);

                normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                    public void Cancel() {
                        normalDialog.dismiss();
                    }
                    public void Other() {
                        normalDialog.dismiss();
                        Intent intent = new Intent(DrawActivity.this,PrintingActivity.class);
                        startActivity(intent);
                    }
                });
                normalDialog.show();
            }
        }
    }

    /**
     * Each listed view sends its taps to onClick below; doodle_btn_brush_edit is wired in
     * initDoodle instead.
     */
    private void initWidgetListener(){
        re_back_btn.setOnClickListener(this);
        mUndoView.setOnClickListener(this);
        mRedoView.setOnClickListener(this);
        btn_draw_add.setOnClickListener(this);
        mClearView.setOnClickListener(this);
        mNextStepView.setOnClickListener(this);
        mAddtextView.setOnClickListener(this);
        mdrawView.setOnClickListener(this);

        draw_pen_brushBtn.setOnClickListener(this);
        draw_pen_eraserBtn.setOnClickListener(this);
        draw_pen_lineBtn.setOnClickListener(this);
        draw_pen_rectBtn.setOnClickListener(this);
        draw_pen_circleBtn.setOnClickListener(this);

        draw_text_textBtn.setOnClickListener(this);
        draw_text_italicBtn.setOnClickListener(this);
        draw_text_barcodeBtn.setOnClickListener(this);
        draw_text_qrcodeBtn.setOnClickListener(this);

        editTextTool_copy.setOnClickListener(this);
        editTextTool_delete.setOnClickListener(this);
        editTextTool_font.setOnClickListener(this);
        editTextTool_size.setOnClickListener(this);
        editTextTool_edit.setOnClickListener(this);

        editPathTool_copy.setOnClickListener(this);
        editPathTool_delete.setOnClickListener(this);
        editPathTool_set.setOnClickListener(this);

        editTextTool_italic.setOnClickListener(this);

        editCodeTool_copy.setOnClickListener(this);
        editCodeTool_delete.setOnClickListener(this);
        editCodeTool_edit.setOnClickListener(this);
    }

    /**
     * Finds all views and sets the starting state (draw tab selected, brush checked), builds the
     * popups with their callbacks, and builds the canvas last. The callbacks use mDoodle and
     * mTouchGestureListener, which exist only after initDoodle, but they run only on later taps.
     */
    private void initWidget() {
        re_back_btn = findViewById(R.id.re_back_btn);
        mUndoView = findViewById(R.id.draw_undo);
        mRedoView = findViewById(R.id.draw_redo);
        btn_draw_add = findViewById(R.id.btn_draw_add);
        mClearView = findViewById(R.id.clear);
        mNextStepView = findViewById(R.id.draw_next_step_btn);
        mAddtextView = findViewById(R.id.add_text);
        mAddtextView.setSelected(false);
        mdrawView = findViewById(R.id.draw);
        mdrawView.setSelected(true);

        //画笔按钮
        draw_pen_radiogroup = (RadioGroup)findViewById(R.id.draw_pen_radiogroup);
        draw_pen_brushBtn = (RadioButton)findViewById(R.id.rb1);
        draw_pen_eraserBtn = (RadioButton)findViewById(R.id.rb2);
        draw_pen_lineBtn = (RadioButton)findViewById(R.id.rb3);
        draw_pen_rectBtn = (RadioButton)findViewById(R.id.rb4);
        draw_pen_circleBtn = (RadioButton)findViewById(R.id.rb5);
        // Brush starts checked and last_draw_pen_radioId matches it, so the first tap on the brush
        // unchecks it rather than opening its popup.
        draw_pen_radiogroup.check(R.id.rb1);
        last_draw_pen_radioId = R.id.rb1;
        //文字按钮
        draw_text_radiogroup = (RadioGroup)findViewById(R.id.draw_text_radiogroup);
        draw_text_textBtn = (RadioButton)findViewById(R.id.draw_text_radio1);
        draw_text_italicBtn = (RadioButton)findViewById(R.id.draw_text_radio2);
        draw_text_barcodeBtn = (RadioButton)findViewById(R.id.draw_text_radio3);
        draw_text_qrcodeBtn = (RadioButton)findViewById(R.id.draw_text_radio4);
        //文字编辑按钮
        editTextTool= (LinearLayout) findViewById(R.id.editTextTool);
        editTextTool_copy= (ImageButton) findViewById(R.id.editTextTool_copy);
        editTextTool_delete= (ImageButton) findViewById(R.id.editTextTool_delete);
        editTextTool_font= (Button) findViewById(R.id.editTextTool_font);
        editTextTool_size= (Button) findViewById(R.id.editTextTool_size);
        editTextTool_edit= (ImageButton) findViewById(R.id.editTextTool_edit);
        //图形编辑按钮
        editPathTool= (LinearLayout) findViewById(R.id.editPathTool);
        editPathTool_copy= (ImageButton) findViewById(R.id.editPathTool_copy);
        editPathTool_delete= (ImageButton) findViewById(R.id.editPathTool_delete);
        editPathTool_set= (ImageButton) findViewById(R.id.editPathTool_set);

        editTextTool_italic= (ImageButton) findViewById(R.id.editTextTool_italic);

        //二维码/条形码工具栏
        editCodeTool= (LinearLayout) findViewById(R.id.editCodeTool);
        editCodeTool_copy = (ImageButton) findViewById(R.id.editCodeTool_copy);
        editCodeTool_delete = (ImageButton) findViewById(R.id.editCodeTool_delete);
        editCodeTool_edit = (ImageButton) findViewById(R.id.editCodeTool_edit);

        drawAddPicPopupWindow = new DrawAddPicPopupWindow(this);
        // Position 1 opens the camera and position 2 the gallery, each only when
        // requestCameraPermiss returns true. Any tap closes the popup and turns off the add
        // button's highlight.
        drawAddPicPopupWindow.setOnItemClickListener(new OnRecyclerViewOnClickListener() {
            @Override
            public void onItemClick(View v, String data, int position) {
                if (position == 1) {
                    if (requestCameraPermiss())
                        takePhoto();
                } else if (position == 2) {
                    if (requestCameraPermiss())
                        selectPhoto();
                }
                btn_draw_add.setActivated(false);
                drawAddPicPopupWindow.dismiss();
            }

            @Override
            public void onItemClick(View v, PrinterFiles data, int position) {
            }

            @Override
            public void onItemClick(View v, FileInfo data, int position) {
            }
        });
        // Clears the add button's highlight however the popup closes, tapping outside included.
        drawAddPicPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                btn_draw_add.setActivated(false);
            }
        });
        drawPenPopupWindow = new DrawPenPopupWindow(this);
        drawPenPopupWindow.setOnItemClickListener(new OnRecyclerViewOnClickListener() {
            @Override
            public void onItemClick(View v, String data, int position) {
                // Applies the new width to the canvas at once and stores the position for
                // whichever pen is current, so the popup reopens on the same entry; position 0
                // gives width 10.
                mDoodle.setSize((position+1)*10);
                IDoodlePen pen = mDoodle.getPen();
                if(pen == DoodlePen.BRUSH){
                    penIndex = position;
                }else if(pen == DoodlePen.ERASER){
                    eraserIndex = position;
                }
            }
            @Override
            public void onItemClick(View v, PrinterFiles data, int position) {
            }
            @Override
            public void onItemClick(View v, FileInfo data, int position) {
            }
        });
        drawFontPopupWindow = new DrawFontPopupWindow(this);
        drawFontPopupWindow.setOnItemClickListener(new OnRecyclerViewOnClickListener() {
            @Override
            public void onItemClick(View v, String data, int position) {
                // Only text items have a font, so for any other selection the choice does nothing.
                // Afterwards the font button shows the chosen typeface as a preview.
                if(mTouchGestureListener.getSelectedItem() instanceof DoodleText){
                    DoodleText doodleText = (DoodleText)mTouchGestureListener.getSelectedItem();
                    doodleText.setFontFamily(position);
                    mDoodle.refresh();
                    editTextTool_font.setTypeface(doodleText.getTypefaceFont());
                }
            }
            @Override
            public void onItemClick(View v, PrinterFiles data, int position) {
            }
            @Override
            public void onItemClick(View v, FileInfo data, int position) {
            }
        });
        drawFontSizePopupWindow = new DrawFontSizePopupWindow(this);
        drawFontSizePopupWindow.setOnItemClickListener(new OnRecyclerViewOnClickListener() {
            @Override
            public void onItemClick(View v, String data, int position) {
                if(mTouchGestureListener.getSelectedItem() instanceof DoodleText){
                    DoodleText doodleText = (DoodleText)mTouchGestureListener.getSelectedItem();
                    // Text size is the position times ten, and the button shows the size divided
                    // by ten: position 12 sets 120 and shows "12", the same size AddText gives to
                    // new text.
                    doodleText.setSize(position*10);
                    mDoodle.refresh();
                    editTextTool_size.setText(String.valueOf((int)mTouchGestureListener.getSelectedItem().getSize()/10));
                }
            }
            @Override
            public void onItemClick(View v, PrinterFiles data, int position) {
            }
            @Override
            public void onItemClick(View v, FileInfo data, int position) {
            }
        });
        drawPathToolPopupWindow = new DrawPathToolPopupWindow(this);
        // The key chooses the change. "size" sets the size to value*10. "fill" with 0 makes a
        // filled rectangle or circle hollow and with 1 makes a hollow one filled, leaving other
        // shapes alone. "corner" sets a DoodlePath's corner radius to value.
        drawPathToolPopupWindow.setOnItemClickListener(new OnPathToolOnClickListener() {
            @Override
            public void onItemClick(String key, int value) {
                if(mTouchGestureListener.getSelectedItem() != null){
                    IDoodleSelectableItem doodleItem = mTouchGestureListener.getSelectedItem();
                    if(key == "size"){
                        doodleItem.setSize(value*10);
                    }else if(key == "fill"){
                        if(value == 0){
                            if(doodleItem.getShape() == DoodleShape.FILL_RECT){
                                doodleItem.setShape(DoodleShape.HOLLOW_RECT);
                            }else if(doodleItem.getShape() == DoodleShape.FILL_CIRCLE) {
                                doodleItem.setShape(DoodleShape.HOLLOW_CIRCLE);
                            }
                        }else if(value == 1){
                            if(doodleItem.getShape() == DoodleShape.HOLLOW_RECT){
                                doodleItem.setShape(DoodleShape.FILL_RECT);
                            }else if(doodleItem.getShape() == DoodleShape.HOLLOW_CIRCLE) {
                                doodleItem.setShape(DoodleShape.FILL_CIRCLE);
                            }
                        }
                    }else if(key == "corner"){ //圆角矩形
                        if(mTouchGestureListener.getSelectedItem() instanceof DoodlePath){
                            DoodlePath addPath = new DoodlePath(mDoodle);
                            // The location is captured in a temporary DoodlePath before
                            // setCornerRadius and written back afterwards, so the item keeps the
                            // position it had before the radius change; the temporary path is
                            // never added to the canvas.
                            addPath.setLocation(doodleItem.getLocation().x,doodleItem.getLocation().y);
                            PointF pointF = addPath.getLocation();
                            DoodlePath doodlePath=(DoodlePath)doodleItem;
                            doodlePath.setCornerRadius(value);
                            doodlePath.setLocation(pointF.x,pointF.y);
                        }
                    }
                    // A single refresh covers every key, so the canvas redraws after any change.
                    mDoodle.refresh();
                }
            }
        });
        drawLineSizePopupWindow = new DrawLineSizePopupWindow(this);
        drawLineSizePopupWindow.setOnItemClickListener(new OnRecyclerViewOnClickListener() {
            @Override
            public void onItemClick(View v, String data, int position) {
                // Sets the selected line's width to the position times ten; this popup opens from
                // editPathTool_set only for LINE shapes.
                mTouchGestureListener.getSelectedItem().setSize(position*10);
            }
            @Override
            public void onItemClick(View v, PrinterFiles data, int position) {
            }
            @Override
            public void onItemClick(View v, FileInfo data, int position) {
            }
        });
        //初始话涂鸦画板
        initDoodle();
    }

    @Override
    protected void onDestroy() {
        // Pending save messages are removed so handleMessage does not touch dialogs or show toasts
        // after the activity is gone.
        super.onDestroy();
        mHandler.removeMessages(MSG_SAVE_FAILED);
        mHandler.removeMessages(MSG_SAVE_SUCCESS);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SAVE_FAILED:
                mSaveProgressDlg.dismiss();
                Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
                break;
            case MSG_SAVE_SUCCESS:
                mSaveProgressDlg.dismiss();
                Toast.makeText(this, "画板已保存", Toast.LENGTH_SHORT).show();
                break;
        }
        return true;
    }

    /**
     * Asks before wiping the canvas; only the confirm button calls mDoodle.clear, which in
     * DoodleViewWrapper also drops the selection.
     */
    private void clearDraw(){
        normalDialog=ToolUtil.openDialog(this);
        normalDialog.setTitle(getResources().getString(R.string.drawClearConfirm));
        normalDialog.setCancelText(getResources().getString(R.string.cancel));
        normalDialog.setOtherText(getResources().getString(R.string.confirm));
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int width = (int) (size.x * 0.9f);
        int height = (int) (size.y * 0.4f);
        normalDialog.setSize(width,height);
        normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
            public void Cancel() {
                normalDialog.dismiss();
            }
            public void Other() {
                normalDialog.dismiss();
                mDoodle.clear();
            }
        });
        normalDialog.show();
    }

    /**
     * Opens the text dialog in one of two roles set by pretext. The text buttons pass the literal
     * "" to add a new item with font idx and the italic flag; the edit button passes the selected
     * item's current text so it is rewritten in place. In the edit role, confirming blank or
     * whitespace-only text deletes the selected text item. In the add role, blank input adds
     * nothing.
     */
    private void AddText(String pretext,int idx,boolean isItalic){
        inputDialog=ToolUtil.openInputDialog(this);
        inputDialog.setTitle(getResources().getString(R.string.dlg_inputtitle));
        inputDialog.setCancelText(getResources().getString(R.string.cancel));
        inputDialog.setOtherText(getResources().getString(R.string.confirm));

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int width = (int) (size.x * 0.9f);
        int height = (int) (size.y * 0.4f);
        inputDialog.setSize(width,height);
        inputDialog.setInputType(true);
        inputDialog.setEditText(pretext);

        inputDialog.setTwoClickListener(new InputDialog.TwoClickListener() {
            public void Cancel() {
                inputDialog.dismiss();
            }
            public void Other() {
                String editText = inputDialog.getEditText();
                if(editText.trim().length() > 0){//添加或修改文字
                    if(pretext != ""){
                        if(mTouchGestureListener.getSelectedItem() instanceof DoodleText){
                            DoodleText doodleText = (DoodleText)mTouchGestureListener.getSelectedItem();
                            doodleText.setText(editText);
                            mDoodle.refresh();
                        }
                    }else{
                        // New text starts black at size 120, placed at 100, 100 on the canvas, and
                        // is selected at once so the text toolbar appears for it.
                        DoodleText item = new DoodleText(mDoodle, editText, 120, new DoodleColor(Color.BLACK), 100, 100);
                        item.setIsItalic(isItalic);
                        item.setFontFamily(idx);
                        mDoodle.addItem(item);
                        mTouchGestureListener.setSelectedItem(item);
                        mDoodle.refresh();
                    }
                }else{
                    if(pretext != "" && mTouchGestureListener.getSelectedItem() instanceof DoodleText){//修改文字
                        DoodleText doodleText = (DoodleText)mTouchGestureListener.getSelectedItem();
                        mDoodle.removeItem(doodleText);
                        mDoodle.refresh();
                    }
                }
                inputDialog.dismiss();
            }
        });
        inputDialog.show();
        return;
    }

    /**
     * Same dialog flow for codes: isQrcode picks a 600 by 600 QR code or a 600 by 300 Code 128
     * barcode. When pretext comes from the edit button, the selected DoodleBitmap gets the new
     * image and text; otherwise a new item is added and selected. If createQRCode returns null,
     * the canvas is left unchanged and the dialog still closes.
     */
    private void AddCode(boolean isQrcode,String pretext) {
        inputDialog=ToolUtil.openInputDialog(this);
        inputDialog.setTitle(getResources().getString(R.string.dlg_inputtitle));
        inputDialog.setCancelText(getResources().getString(R.string.cancel));
        inputDialog.setOtherText(getResources().getString(R.string.confirm));

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int width = (int) (size.x * 0.9f);
        int height = (int) (size.y * 0.4f);
        inputDialog.setSize(width,height);
        inputDialog.setEditText(pretext);
        if(isQrcode){
            inputDialog.setInputType(true);
        }else{
            inputDialog.setInputType(false);
        }

        inputDialog.setTwoClickListener(new InputDialog.TwoClickListener() {
            public void Cancel() {
                inputDialog.dismiss();
            }
            public void Other() {
                String editText = inputDialog.getEditText();
                // Whitespace-only input counts as empty. Confirming with empty input while editing
                // a code removes the selected item, if there is one.
                if(editText.trim().length() > 0){
                    if(isQrcode){
                        Bitmap bitmap = createQRCode(editText,600,600,BarcodeFormat.QR_CODE);
                        if(bitmap != null){
                            if(pretext != "" && mTouchGestureListener.getSelectedItem() instanceof DoodleBitmap){//修改二维码
                                DoodleBitmap doodleBitmap = (DoodleBitmap)mTouchGestureListener.getSelectedItem();
                                doodleBitmap.setBitmap(bitmap);
                                doodleBitmap.setText(editText);
                            }else{
                                // The source text is stored on the item so editCodeTool_edit can
                                // reopen the dialog filled in, and the mode tells the toolbar and
                                // the edit action which encoder to use.
                                DoodleBitmap item = new DoodleBitmap(mDoodle, bitmap,500,100, 100, DoodleBitmap.ModeBitmap.QRCODE);
                                item.setText(editText);
                                mDoodle.addItem(item);
                                mTouchGestureListener.setSelectedItem(item);
                            }
                            mDoodle.refresh();
                        }
                    }else{
                        // Text that Code 128 cannot encode makes the writer throw, and
                        // createQRCode turns that into null, so no barcode is added.
                        Bitmap bitmap = createQRCode(editText,600,300,BarcodeFormat.CODE_128);
                        if(bitmap != null){
                            if(pretext != "" && mTouchGestureListener.getSelectedItem() instanceof DoodleBitmap){//修改条形码
                                DoodleBitmap doodleBitmap = (DoodleBitmap)mTouchGestureListener.getSelectedItem();
                                doodleBitmap.setBitmap(bitmap);
                                doodleBitmap.setText(editText);
                            }else{
                                DoodleBitmap item = new DoodleBitmap(mDoodle, bitmap,500,100, 100, DoodleBitmap.ModeBitmap.LINECODE);
                                item.setText(editText);
                                mDoodle.addItem(item);
                                mTouchGestureListener.setSelectedItem(item);
                            }
                            mDoodle.refresh();
                        }
                    }
                }else{//清空输入栏
                    if(pretext != "" && mTouchGestureListener.getSelectedItem() != null){
                        mDoodle.removeItem(mTouchGestureListener.getSelectedItem());
                        mDoodle.refresh();
                    }
                }
                inputDialog.dismiss();
            }
        });
        inputDialog.show();
    }

    /**
     * Encodes the text with ZXing at the requested size using UTF-8, then copies the matrix into a
     * bitmap. The format argument chooses the symbology, so the same method makes both QR codes
     * and Code 128 barcodes. It returns null when encoding throws, for example on empty content or
     * content the format cannot hold.
     */
    public static Bitmap createQRCode(String url,int width,int height,BarcodeFormat format) {
        Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        try {
            BitMatrix bitMatrix = new MultiFormatWriter().encode(url, format, width, height, hints);
            // The matrix can be larger than the requested size when the code needs more room, so
            // the bitmap is sized from the matrix itself.
            int matrixWidth = bitMatrix.getWidth();
            int matrixHeight = bitMatrix.getHeight();
            int[] pixels = new int[matrixWidth * matrixHeight];
            for (int y = 0; y < matrixHeight; y++) {    // 下面这里按照二维码的算法，逐个生成二维码的图片，两个for循环是图片横列扫描的结果
                for (int x = 0; x < matrixWidth; x++) {
                    // Set modules become opaque black and the rest stay 0, which in ARGB is fully
                    // transparent, so the code has no white background. Pixels are stored row by
                    // row: at width 600, module (5, 2) goes to index 2*600+5 = 1205.
                    if (bitMatrix.get(x, y))
                        pixels[y * matrixWidth + x] = 0xff000000;
                }
            }
            // ARGB_8888 keeps the alpha channel, so the transparent pixels stay transparent.
            Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
            return  bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.re_back_btn:
                finish();
                break;
            case R.id.draw_undo:
                mDoodle.undo();
                break;
            case R.id.draw_redo:
                // Steps forward by one undone item.
                mDoodle.redo(1);
                break;
            case R.id.btn_draw_add:
                if(drawAddPicPopupWindow != null){
                    btn_draw_add.setActivated(true);
                    drawAddPicPopupWindow.showPopupWindow(doodle_LinearLayout);
                }
                break;
            case R.id.clear://清空画布
                clearDraw();
                break;
            case R.id.draw_next_step_btn://下一步
                // Renders the canvas into a bitmap; an empty result shows a hint instead of moving
                // on.
                Bitmap bitmap = mDoodle.getDoodleBitmap();
                if (ToolUtil.isEmptyBitmap(bitmap)) {//非法图片
                    Toast.makeText(this,R.string.draw_first, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The saved file's path and a "from" value of "0" go to FilterActivity; if
                // saveImage returns null, the tap does nothing.
                String imagePath = ToolUtil.saveImage(this, bitmap,100);
                if (imagePath != null) {
                    Intent intent = new Intent(this, FilterActivity.class);
                    intent.putExtra("from", "0");
                    intent.putExtra("path", imagePath);
                    startActivity(intent);
                }
                break;
            case R.id.add_text://添加文本型
                // Text mode keeps the canvas in edit mode, so existing items can still be selected
                // while the text, italic, barcode and QR buttons are shown.
                mAddtextView.setSelected(true);
                mdrawView.setSelected(false);
                mDoodleView.setEditMode(true);

                draw_pen_radiogroup.setVisibility(View.GONE);
                // Switching modes clears both groups so that no tool stays checked out of view,
                // and forgets the last tool, so the next tap on it turns it on.
                draw_pen_radiogroup.clearCheck();
                last_draw_pen_radioId = 0;
                draw_text_radiogroup.setVisibility(View.VISIBLE);
                draw_text_radiogroup.clearCheck();
                break;
            case R.id.draw://画笔模式
                mAddtextView.setSelected(false);
                mdrawView.setSelected(true);
                mDoodleView.setEditMode(true);

                draw_pen_radiogroup.setVisibility(View.VISIBLE);
                draw_pen_radiogroup.clearCheck();
                last_draw_pen_radioId = 0;
                draw_text_radiogroup.setVisibility(View.GONE);
                draw_text_radiogroup.clearCheck();
                break;
            case R.id.rb1://画笔
                // A second tap on the checked brush goes back to edit mode, unchecks the group,
                // clears the stored id and returns before the popup or the pen change run.
                if(last_draw_pen_radioId == R.id.rb1){
                    mDoodleView.setEditMode(true);
                    draw_pen_radiogroup.clearCheck();
                    last_draw_pen_radioId = 0;
                    return;
                }else {
                    last_draw_pen_radioId = R.id.rb1;
                }
                // Leaving edit mode lets touches draw; DoodleViewWrapper.setEditMode also clears
                // any selection when the mode really changes.
                mDoodleView.setEditMode(false);
                if(drawAddPicPopupWindow != null){
                    // Opens the size popup on penIndex and applies the same width (penIndex+1)*10
                    // right away, so with penIndex 1 the brush draws 20 wide even if the popup is
                    // dismissed without a choice.
                    drawPenPopupWindow.showPopupWindow(doodle_LinearLayout,penIndex);
                }
                mDoodle.setSize((penIndex+1)*10);
                // In DoodleViewWrapper, setting the BRUSH pen also resets the color to black.
                mDoodle.setPen(DoodlePen.BRUSH);
                mDoodle.setShape(DoodleShape.HAND_WRITE);
                break;
            case R.id.rb2://橡皮檫
                if(last_draw_pen_radioId == R.id.rb2){
                    mDoodleView.setEditMode(true);
                    draw_pen_radiogroup.clearCheck();
                    last_draw_pen_radioId = 0;
                    return;
                }else {
                    last_draw_pen_radioId = R.id.rb2;
                }
                mDoodleView.setEditMode(false);
                if(drawAddPicPopupWindow != null){
                    drawPenPopupWindow.showPopupWindow(doodle_LinearLayout,eraserIndex);
                }
                // The eraser takes its width from eraserIndex, so it does not inherit the brush
                // width.
                mDoodle.setSize((eraserIndex+1)*10);
                mDoodle.setShape(DoodleShape.HAND_WRITE);
                mDoodle.setPen(DoodlePen.ERASER);
                break;
            case R.id.rb3://直线
                if(last_draw_pen_radioId == R.id.rb3){
                    mDoodleView.setEditMode(true);
                    draw_pen_radiogroup.clearCheck();
                    last_draw_pen_radioId = 0;
                    return;
                }else {
                    last_draw_pen_radioId = R.id.rb3;
                }
                mDoodleView.setEditMode(false);
                // Line, rectangle and circle use the BRUSH pen with a shape and open no size
                // popup, so they keep the width the canvas currently has.
                mDoodle.setPen(DoodlePen.BRUSH);
                mDoodle.setShape(DoodleShape.LINE);
                break;
            case R.id.rb4://矩形
                if(last_draw_pen_radioId == R.id.rb4){
                    mDoodleView.setEditMode(true);
                    draw_pen_radiogroup.clearCheck();
                    last_draw_pen_radioId = 0;
                    return;
                }else {
                    last_draw_pen_radioId = R.id.rb4;
                }
                mDoodleView.setEditMode(false);
                mDoodle.setPen(DoodlePen.BRUSH);
                // Shapes start hollow; the fill option in the path tool popup can switch them to
                // filled later.
                mDoodle.setShape(DoodleShape.HOLLOW_RECT);
                break;
            case R.id.rb5://圆形
                if(last_draw_pen_radioId == R.id.rb5){
                    mDoodleView.setEditMode(true);
                    draw_pen_radiogroup.clearCheck();
                    last_draw_pen_radioId = 0;
                    return;
                }else {
                    last_draw_pen_radioId = R.id.rb5;
                }
                mDoodleView.setEditMode(false);
                mDoodle.setPen(DoodlePen.BRUSH);
                mDoodle.setShape(DoodleShape.HOLLOW_CIRCLE);
                break;
            case R.id.draw_text_radio1://单行文本
                // Each text button opens a dialog and then unchecks itself, so these act as
                // one-shot buttons rather than a held mode.
                mDoodleView.setEditMode(true);
                AddText("",0,false);
                draw_text_radiogroup.clearCheck();
                break;
            case R.id.draw_text_radio2://单行斜体
                mDoodleView.setEditMode(true);
                AddText("",0,true);
                draw_text_radiogroup.clearCheck();
                break;
            case R.id.draw_text_radio3://生成条形码
                mDoodleView.setEditMode(true);
                AddCode(false,"");
                draw_text_radiogroup.clearCheck();
                break;
            case R.id.draw_text_radio4://生成二维码
                mDoodleView.setEditMode(true);
                AddCode(true,"");
                draw_text_radiogroup.clearCheck();
                break;
            case R.id.doodle_btn_brush_edit:
                // Flips between edit and draw; DoodleViewWrapper drops the selection on every real
                // change.
                mDoodleView.setEditMode(!mDoodleView.isEditMode());
                break;

            case R.id.editTextTool_font:
                if(mTouchGestureListener.getSelectedItem() instanceof DoodleText) {
                    DoodleText doodleText = (DoodleText) mTouchGestureListener.getSelectedItem();
                    if(drawFontPopupWindow != null){
                        // The font popup opens on the selected text's current font.
                        drawFontPopupWindow.showPopupWindow(doodle_LinearLayout, doodleText.getFontFamily());
                    }
                }
                break;
            case R.id.editTextTool_size:
                if(mTouchGestureListener.getSelectedItem() != null) {
                    if(drawFontSizePopupWindow != null){
                        // Preselects the size divided by ten, so text of size 120 opens on entry
                        // 12.
                        drawFontSizePopupWindow.showPopupWindow(doodle_LinearLayout,(int)mTouchGestureListener.getSelectedItem().getSize()/10);
                    }
                }
                break;
            case R.id.editTextTool_copy:
                if(mTouchGestureListener.getSelectedItem() instanceof DoodleText) {
                    DoodleText doodleText = (DoodleText) mTouchGestureListener.getSelectedItem();
                    // The copy keeps the text, size, italic flag and pivot position, is black, and
                    // does not carry over the font family; it becomes the new selection.
                    DoodleText item = new DoodleText(mDoodle, doodleText.getText(), doodleText.getSize(), new DoodleColor(Color.BLACK),
                            doodleText.getPivotX(),doodleText.getPivotY());
                    item.setIsItalic(doodleText.getIsItalic());
                    mDoodle.addItem(item);
                    mTouchGestureListener.setSelectedItem(item);
                    mDoodle.refresh();
                }
                break;
            case R.id.editTextTool_italic:
                if(mTouchGestureListener.getSelectedItem() instanceof DoodleText) {
                    DoodleText doodleText = (DoodleText) mTouchGestureListener.getSelectedItem();
                    // Toggles italic and shows the new state through the button's selected look.
                    doodleText.setIsItalic(!doodleText.getIsItalic());
                    mDoodle.refresh();
                    editTextTool_italic.setSelected(doodleText.getIsItalic());
                }
                break;
            case R.id.editTextTool_delete:
                if(mTouchGestureListener.getSelectedItem() != null){
                    // The selection is cleared after removal, so no toolbar action refers to the
                    // removed item.
                    mDoodle.removeItem(mTouchGestureListener.getSelectedItem());
                    mTouchGestureListener.setSelectedItem(null);
                }
                break;
            case R.id.editTextTool_edit:
                if(mTouchGestureListener.getSelectedItem() instanceof DoodleText) {
                    DoodleText doodleText = (DoodleText) mTouchGestureListener.getSelectedItem();
                    // Reopens the text dialog with the item's text, font and italic flag; the
                    // non-empty pretext puts AddText into its edit role.
                    AddText(doodleText.getText(),doodleText.getFontFamily(),doodleText.getIsItalic());
                }
                break;

            case R.id.editPathTool_copy:
                if(mTouchGestureListener.getSelectedItem() != null){
                    // Casts the selection to DoodlePath, since this toolbar appears only for BRUSH
                    // shapes. The copy takes over the path, style, scale, rotation and transform
                    // points, moved 10 in location and 5 in pivot so it appears slightly apart
                    // from the original.
                    DoodlePath doodlePath = (DoodlePath)mTouchGestureListener.getSelectedItem();
                    DoodlePath addPath = new DoodlePath(mDoodle);
                    addPath.updatePath(doodlePath.getPath());
                    addPath.setPen(doodlePath.getPen());
                    addPath.setShape(doodlePath.getShape());
                    addPath.setSize(doodlePath.getSize());
                    addPath.setColor(doodlePath.getColor());
                    addPath.setScale(doodlePath.getScale());
                    addPath.setLocation(doodlePath.getLocation().x+10,doodlePath.getLocation().y+10);

                    addPath.setItemRotate(doodlePath.getItemRotate());
                    addPath.setPivotX(doodlePath.getPivotX()+5);
                    addPath.setPivotY(doodlePath.getPivotY()+5);
                    addPath.setSxy(doodlePath.getSxy());
                    addPath.setDxy(doodlePath.getDxy());


                    mDoodle.addItem(addPath);
                    mTouchGestureListener.setSelectedItem(addPath);
                    mDoodle.refresh();
                }
                break;
            case R.id.editPathTool_set:
                if(mTouchGestureListener.getSelectedItem() != null) {
                    // Chooses the popup by shape: hollow or filled rectangles and circles get the
                    // path tool popup with size/10, shape and corner radius, and lines get the
                    // line size popup; a width of 30 opens on entry 3.
                    if(mTouchGestureListener.getSelectedItem().getPen() == DoodlePen.BRUSH){
                        DoodlePath doodleItem = (DoodlePath)mTouchGestureListener.getSelectedItem();
                        if(doodleItem.getShape() == DoodleShape.HOLLOW_RECT || doodleItem.getShape() == DoodleShape.FILL_RECT ||
                        doodleItem.getShape() == DoodleShape.FILL_CIRCLE || doodleItem.getShape() == DoodleShape.HOLLOW_CIRCLE){
                            if(drawPathToolPopupWindow != null){
                                drawPathToolPopupWindow.showPopupWindow(doodle_LinearLayout,(int)mTouchGestureListener.getSelectedItem().getSize()/10,
                                        doodleItem.getShape(),doodleItem.getCornerRadius());
                            }
                        }else if(doodleItem.getShape() == DoodleShape.LINE) {
                            if(drawLineSizePopupWindow != null){
                                drawLineSizePopupWindow.showPopupWindow(doodle_LinearLayout,(int)mTouchGestureListener.getSelectedItem().getSize()/10);
                            }
                        }
                    }
                }
                break;
            case R.id.editPathTool_delete:
                if(mTouchGestureListener.getSelectedItem() != null){
                    mDoodle.removeItem(mTouchGestureListener.getSelectedItem());
                    mTouchGestureListener.setSelectedItem(null);
                }
                break;

            case R.id.editCodeTool_copy:
                if(mTouchGestureListener.getSelectedItem() instanceof DoodleBitmap) {
                    DoodleBitmap doodleBitmap = (DoodleBitmap) mTouchGestureListener.getSelectedItem();
                    // The copy keeps the bitmap, size, pivot position, mode and stored text, and
                    // becomes the selection.
                    DoodleBitmap item = new DoodleBitmap(mDoodle, doodleBitmap.getBitmap(), doodleBitmap.getSize(), doodleBitmap.getPivotX(),
                            doodleBitmap.getPivotY(), doodleBitmap.getmModeBitmap());
                    item.setText(doodleBitmap.getText());
                    mDoodle.addItem(item);
                    mTouchGestureListener.setSelectedItem(item);
                    mDoodle.refresh();
                }
                break;
            case R.id.editCodeTool_delete:
                if(mTouchGestureListener.getSelectedItem() != null){
                    mDoodle.removeItem(mTouchGestureListener.getSelectedItem());
                    mTouchGestureListener.setSelectedItem(null);
                }
                break;
            case R.id.editCodeTool_edit:
                if(mTouchGestureListener.getSelectedItem() instanceof DoodleBitmap){
                    DoodleBitmap doodleBitmap = (DoodleBitmap)mTouchGestureListener.getSelectedItem();
                    // The mode picks the encoder for the edit dialog: LINECODE reopens as a
                    // barcode, QRCODE as a QR code.
                    if(doodleBitmap.getmModeBitmap() == DoodleBitmap.ModeBitmap.LINECODE){
                        AddCode(false,doodleBitmap.getText());
                    }else if(doodleBitmap.getmModeBitmap() == DoodleBitmap.ModeBitmap.QRCODE){
                        AddCode(true,doodleBitmap.getText());
                    }
                }
                break;
        }
    }

    /**
     * 调用系统相机
     */
    private void takePhoto() {
        // Asks the camera app to write the photo into a file from ToolUtil.createImageFile; if no
        // file could be made, nothing is launched.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File imageFile = ToolUtil.createImageFile(this);
        if (imageFile != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //是7.0以上版本，需要处理一下
                mImageUri = FileProvider.getUriForFile(this, "evbenor.com.mkslaser.fileprovider", imageFile);
            } else {
                //不是7.0以上版本，不用管它
                mImageUri = Uri.fromFile(imageFile);
            }
            // The camera writes to this URI, so onActivityResult reads the photo from mImageUri
            // rather than from the returned intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
            startActivityForResult(intent, Constants.REQUEST_TAKE_PHOTO_CODE);
        }
    }

    /**
     * 选择图片
     */
    private void selectPhoto() {
        try {
            // Opens a picker over shared images; a failure to start it, for example when no app
            // can handle the request, is caught and logged.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, Constants.REQUEST_ALBUM_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // Three results lead into cropping: a camera photo crops from mImageUri, a gallery pick
        // crops from the returned data URI, and a finished crop goes to handleCropResult.
        // Cancelled or failed results are ignored.
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == Constants.REQUEST_TAKE_PHOTO_CODE && resultCode == RESULT_OK) {
            if (mImageUri != null) {
                //存储路径
                SharedPreferences.Editor editor = getSharedPreferences("PHOTO_PATH_KEY", MODE_MULTI_PROCESS).edit();
                // The photo URI is stored under "PHOTO_PATH_KEY" in preferences of the same name;
                // commit writes synchronously before the crop starts.
                editor.putString("PHOTO_PATH_KEY", mImageUri.toString());
                editor.commit();

                startCrop(Uri.parse(mImageUri.toString()));
            }
        } else if (requestCode == Constants.REQUEST_ALBUM_CODE && resultCode == RESULT_OK) {
            startCrop(intent.getData());
        } else if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            handleCropResult(intent);
        }
    }

    private void startCrop(Uri uri) {
        // Free-form crop with the bottom controls hidden, written into the fixed cache file; the
        // result comes back under UCrop.REQUEST_CROP.
        UCrop uCrop = UCrop.of(uri, Uri.fromFile(new File(getCacheDir(), SAMPLE_CROPPED_IMAGE_NAME)));
        UCrop.Options options = new UCrop.Options();
        options.setHideBottomControls(true);
        options.setFreeStyleCropEnabled(true);
        options.setToolbarTitle(getResources().getString(R.string.crop));
        options.setStatusBarColor(Color.BLACK);
        uCrop.withOptions(options);
        uCrop.start(this);
    }

    private void handleCropResult(Intent result) {
        // Decodes the cropped file and adds it as a NORMAL bitmap item of size 500 at 100, 100. If
        // decoding returns null, the canvas is unchanged; if there is no output URI, a failure
        // toast appears. The try-with-resources block closes the stream either way.
        final Uri resultUri = UCrop.getOutput(result);
        if (resultUri != null) {
            try (InputStream inputStream = getContentResolver().openInputStream(resultUri)) {
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                if (bitmap != null) {
                    DoodleBitmap item = new DoodleBitmap(mDoodle, bitmap, 500, 100, 100, DoodleBitmap.ModeBitmap.NORMAL);
                    mDoodle.addItem(item);
                    mDoodle.refresh();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, R.string.optFail, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the DoodleParams so the canvas settings survive the activity being recreated.
        outState.putParcelable(KEY_PARAMS, mDoodleParams);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        // Reads the params back under the same key they were saved with.
        mDoodleParams = savedInstanceState.getParcelable(KEY_PARAMS);
    }

    /**
     * Canvas subclass that keeps the activity's selection in step with canvas changes and forces
     * black whenever the brush is chosen.
     */
    private class DoodleViewWrapper extends DoodleView {
        public DoodleViewWrapper(Context context, boolean optimizeDrawing, IDoodleListener listener) {
            super(context, optimizeDrawing, listener);
        }

        @Override
        public void setPen(IDoodlePen pen) {
            super.setPen(pen);
            if (pen == DoodlePen.BRUSH) {
                mDoodle.setColor(new DoodleColor(Color.BLACK));
            }
        }

        @Override
        public void setShape(IDoodleShape shape) {
            super.setShape(shape);
        }

        @Override
        public void setSize(float size) {
            super.setSize(size);
        }

        @Override
        public boolean undo() {
            // The selection is dropped before undoing, so the toolbars never refer to an item the
            // undo may take away.
            mTouchGestureListener.setSelectedItem(null);
            return super.undo();
        }

        @Override
        public void clear() {
            // The selection is dropped after clearing, because no item remains to edit.
            super.clear();
            mTouchGestureListener.setSelectedItem(null);
        }

        @Override
        public void addItem(IDoodleItem item) {
            super.addItem(item);
        }

        @Override
        public void setEditMode(boolean editMode) {
            // onSelectedItem calls setEditMode(true) while it selects an item, and this early
            // return keeps that selection when edit mode is already on; only a real mode change
            // clears the selection.
            if (editMode == isEditMode())return;
            super.setEditMode(editMode);
            mTouchGestureListener.setSelectedItem(null);
        }
    }

    /**
     * Builds the canvas and its gesture listener and adds the canvas to mFrameLayout. mDoodle is
     * assigned before the listener is built, and onReady uses both, so this order must stay.
     */
    private void initDoodle() {
        doodle_btn_brush_edit = (Button) findViewById(R.id.doodle_btn_brush_edit);
        doodle_btn_brush_edit.setOnClickListener(this);
        doodle_LinearLayout = (LinearLayout) findViewById(R.id.doodle_LinearLayout);
        mFrameLayout = (FrameLayout) findViewById(R.id.doodle_container);
        mDoodleParams = new DoodleParams();
        if (mDoodleParams == null) {
            mDoodleParams = getIntent().getExtras().getParcelable(KEY_PARAMS);
        }
        // The optimize-drawing flag from the params is handed to the canvas when it is built.
        mDoodleView = new DoodleViewWrapper(this, mDoodleParams.mOptimizeDrawing, new IDoodleListener() {
            @Override
            public void onSaved(IDoodle doodle, Bitmap bitmap, Runnable callback) {
                // Chooses where to write. With no save path, the file is <millis>.jpg in
                // DCIM/Doodle on external storage. With a directory path, it is <millis>.jpg
                // inside that directory. Otherwise the path is the file itself and its parent
                // directory is created.
                String savePath = mDoodleParams.mSavePath;
                boolean savePathIsDir = mDoodleParams.mSavePathIsDir;
                File doodleFile = null;
                File doodleDir = null;
                if (TextUtils.isEmpty(savePath)) {
                    File dcimDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
                    doodleDir = new File(dcimDir, "Doodle");
                    doodleFile = new File(doodleDir, System.currentTimeMillis() + ".jpg");
                } else {
                    if (savePathIsDir) {
                        doodleDir = new File(savePath);
                        doodleFile = new File(doodleDir, System.currentTimeMillis() + ".jpg");
                    } else {
                        doodleFile = new File(savePath);
                        doodleDir = doodleFile.getParentFile();
                    }
                }
                // Creates any missing directories; if they already exist, this does nothing.
                doodleDir.mkdirs();
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(doodleFile);
                    // Writes a JPEG at quality 95, registers the file through ImageUtils.addImage,
                    // returns its path with RESULT_OK and finishes.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                    ImageUtils.addImage(getContentResolver(), doodleFile.getAbsolutePath());
                    Intent intent = new Intent();
                    intent.putExtra(KEY_IMAGE_PATH, doodleFile.getAbsolutePath());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure passes code -2 to onError, which sets RESULT_ERROR and finishes.
                    onError(-2, e.getMessage());
                } finally {
                    Util.closeQuietly(fos);
                    // The stream is closed and the callback runs whether the save succeeded or
                    // failed.
                    callback.run();
                }
            }

            @Override
            public void onReady(IDoodle doodle) {
                // Sets the starting tool once the canvas is ready: hand-writing brush with width
                // (penIndex+1)*10, which is 10 at launch, plus zoom and item-scaling settings from
                // the params.
                mDoodle.setSize((penIndex+1)*10);
                mDoodle.setPen(DoodlePen.BRUSH);
                mDoodle.setShape(DoodleShape.HAND_WRITE);
                mDoodle.setZoomerScale(mDoodleParams.mZoomerScale);
                mTouchGestureListener.setSupportScaleItem(mDoodleParams.mSupportScaleItem);
            }

            public void onError(int i, String msg) {
                setResult(RESULT_ERROR);
                finish();
            }
        });


        mDoodle = mDoodleView;


        mTouchGestureListener = new DoodleOnTouchGestureListener(mDoodleView, new DoodleOnTouchGestureListener.ISelectionListener() {
            // The canvas pen, color and size are saved when the first item is selected and
            // restored once nothing is selected; null means nothing is saved.
            IDoodlePen mLastPen;
            IDoodleColor mLastColor;
            Float mSize;
            // Listener that does nothing; using one instance lets the same object be added on
            // selection and removed on deselection.
            IDoodleItemListener mIDoodleItemListener = new IDoodleItemListener() {
                @Override
                public void onPropertyChanged(int property) {
                }
            };

            @Override
            public void onSelectedItem(final IDoodle doodle, final IDoodleSelectableItem selectableItem, final boolean selected) {
                // All three toolbars are hidden first, so at most one is visible afterwards.
                editTextTool.setVisibility(View.GONE);
                editPathTool.setVisibility(View.GONE);
                editCodeTool.setVisibility(View.GONE);
                if (selected) {
                    // The values are saved only when not already saved, so moving the selection
                    // from item to item keeps the tool that was active before any selection.
                    if (mLastPen == null) mLastPen = mDoodle.getPen();
                    if (mLastColor == null) mLastColor = mDoodle.getColor();
                    if (mSize == null) mSize = mDoodle.getSize();
                    mDoodleView.setEditMode(true);
                    // While an item is selected, the canvas pen, color and size follow that item.
                    mDoodle.setPen(selectableItem.getPen());
                    mDoodle.setColor(selectableItem.getColor());
                    mDoodle.setSize(selectableItem.getSize());
                    if (selectableItem.getPen() == DoodlePen.TEXT) {
                        editTextTool.setVisibility(View.VISIBLE);
                        editPathTool.setVisibility(View.GONE);
                        editCodeTool.setVisibility(View.GONE);
                        DoodleText doodleText = (DoodleText) selectableItem;
                        editTextTool_italic.setSelected(doodleText.getIsItalic());
                        editTextTool_font.setTypeface(doodleText.getTypefaceFont());
                        editTextTool_size.setText(String.valueOf((int)doodleText.getSize()/10));
                    } else if (selectableItem.getPen() == DoodlePen.BRUSH && selectableItem.getShape() != DoodleShape.HAND_WRITE) {
                        editTextTool.setVisibility(View.GONE);
                        editPathTool.setVisibility(View.VISIBLE);
                        editCodeTool.setVisibility(View.GONE);
                    } else if (selectableItem.getPen() == DoodlePen.BITMAP) {
                        DoodleBitmap doodleBitmap = (DoodleBitmap) selectableItem;
                        // Photos added through cropping have mode NORMAL and get no toolbar; only
                        // barcodes and QR codes show the code toolbar.
                        if(doodleBitmap.getmModeBitmap() != DoodleBitmap.ModeBitmap.NORMAL) {
                            editTextTool.setVisibility(View.GONE);
                            editPathTool.setVisibility(View.GONE);
                            editCodeTool.setVisibility(View.VISIBLE);
                        }
                    }
                    selectableItem.addItemListener(mIDoodleItemListener);
                } else {
                    selectableItem.removeItemListener(mIDoodleItemListener);
                    // The saved tool is restored only when no other item is selected, so a
                    // selection that moves to another item keeps the saved values for later.
                    if (mTouchGestureListener.getSelectedItem() == null) {
                        if (mLastPen != null) {
                            mDoodle.setPen(mLastPen);
                            mLastPen = null;
                        }
                        if (mLastColor != null) {
                            mDoodle.setColor(mLastColor);
                            mLastColor = null;
                        }
                        if (mSize != null) {
                            mDoodle.setSize(mSize);
                            mSize = null;
                        }
                    }
                }
            }

            @Override
            public void onCreateSelectableItem(IDoodle doodle, float x, float y) {
            }
        }) {
            @Override
            public void setSupportScaleItem(boolean supportScaleItem) {
                super.setSupportScaleItem(supportScaleItem);
            }
        };
        // The detector sends canvas touches to the gesture listener, which handles selecting and
        // moving items.
        DoodleTouchDetector detector = new DoodleTouchDetector(getApplicationContext(),
                mTouchGestureListener);
        mDoodleView.setDefaultTouchDetector(detector);
        // These params are applied after the listener is attached and the canvas is placed in the
        // layout.
        mDoodle.setIsDrawableOutside(mDoodleParams.mIsDrawableOutside);
        mFrameLayout.addView(mDoodleView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Zoom limits for the canvas come from the params.
        mDoodle.setDoodleMinScale(mDoodleParams.mMinScale);
        mDoodle.setDoodleMaxScale(mDoodleParams.mMaxScale);
    }
}

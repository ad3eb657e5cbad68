/*
 * Runs a drawing editor: a MksDrawView canvas holds picture and text items, and a separate doodle
 * view in the pen panel turns freehand strokes into one more picture item. When an item is
 * selected on the canvas, the MksDrawOnTouchGestureListener callback stores it in mSelectableItem
 * and decides which bottom panels show; the edit buttons, sliders and fields then act on that
 * item. Numeric fields show sizes and positions in units of a quarter of the drawing units, and
 * the isUpdatingEdit flag keeps field updates and item updates from feeding back into each other.
 * Pictures arrive from the camera, gallery, file picker, code screen, pen panel and a built-in
 * library. Saving turns every item into a DrawProject on a background thread and replaces the
 * project that was loaded or last saved; while the screen is paused, the save's UI step waits in
 * pendingSaveStep.
 */
package evbenor.com.mkslaser.Activitys;

import static evbenor.com.mkslaser.views.doodle.DoodlePen.BRUSH;
import static evbenor.com.mkslaser.views.doodle.DoodlePen.ERASER;
import static evbenor.com.mkslaser.views.doodle.DoodleShape.HAND_WRITE;
import static evbenor.com.mkslaser.views.mksdraw.MksDrawBitmap.ModeBitmap.NORMAL;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import evbenor.com.mkslaser.Adapters.FitAdapter;
import evbenor.com.mkslaser.Adapters.FontAdapter;
import evbenor.com.mkslaser.Adapters.MeterailListAdapter;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Common.OnFitListOnClickListener;
import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.Models.FileInfo;
import evbenor.com.mkslaser.Models.FitInfo;
import evbenor.com.mkslaser.Models.PrinterFiles;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Utils.BeautyUtil;
import evbenor.com.mkslaser.Utils.BitmapUtils;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.views.CropView.callback.BitmapCropCallback;
import evbenor.com.mkslaser.views.CropView.view.GestureCropImageView;
import evbenor.com.mkslaser.views.CropView.view.OverlayView;
import evbenor.com.mkslaser.views.CropView.view.TransformImageView;
import evbenor.com.mkslaser.views.CropView.view.UCropView;
import evbenor.com.mkslaser.views.NewDrawAddCodePopupWindow;
import evbenor.com.mkslaser.views.NewDrawAddPicPopupWindow;
import evbenor.com.mkslaser.views.NormalDialog;
import evbenor.com.mkslaser.views.doodle.DoodleColor;
import evbenor.com.mkslaser.views.doodle.DoodleOnTouchGestureListener;
import evbenor.com.mkslaser.views.doodle.DoodleParams;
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
import evbenor.com.mkslaser.views.doodle.util.Util;
import evbenor.com.mkslaser.views.mksdraw.DrawObject;
import evbenor.com.mkslaser.views.mksdraw.DrawProject;
import evbenor.com.mkslaser.views.mksdraw.DrawStorage;
import evbenor.com.mkslaser.views.mksdraw.MksDrawBitmap;
import evbenor.com.mkslaser.views.mksdraw.MksDrawItem;
import evbenor.com.mkslaser.views.mksdraw.MksDrawOnTouchGestureListener;
import evbenor.com.mkslaser.views.mksdraw.MksDrawSelectableItemBase;
import evbenor.com.mkslaser.views.mksdraw.MksDrawText;
import evbenor.com.mkslaser.views.mksdraw.MksDrawView;
import evbenor.com.mkslaser.views.mksdraw.ProjectInfo;
import evbenor.com.mkslaser.views.mksdraw.RulerView;

/**
 * Every button that registers this activity as its listener goes to onClick, which branches on the
 * view id. The filter list adapter is also given this activity, so its clicks arrive at
 * onItemClick(String, int) at the end of the class.
 */
public class NewDrawActivity extends BaseActivity implements View.OnClickListener, OnFitListOnClickListener {
    /**
     * Result extra under which the doodle onSaved callback returns the absolute path of the JPEG
     * it wrote.
     */
    public static final String KEY_IMAGE_PATH = "key_image_path";
    public static final String KEY_PARAMS = "key_doodle_params";
    /**
     * Result code that the doodle listener's onError sets just before the screen finishes.
     */
    public static final int RESULT_ERROR = -111;
    public static final int DEFAULT_TEXT_SIZE = 18;
    /**
     * Built with its defaults in initDoodle. Its scale limits, zoom scale, drawing-outside flag
     * and save path configure the pen canvas and the onSaved target.
     */
    private DoodleParams mDoodleParams;
    /**
     * initDoodle assigns the same DoodleViewWrapper to mDoodle and mDoodleView. Calls through the
     * IDoodle interface use mDoodle, while adding to the layout, edit mode and the touch detector
     * use the view type.
     */
    private IDoodle mDoodle;
    private DoodleView mDoodleView;
    /**
     * Gesture listener of the pen canvas. Its selection callbacks do nothing, so no item editing
     * happens on that canvas.
     */
    private DoodleOnTouchGestureListener mDoodleTouchGestureListener;
    /**
     * Container in the pen panel that receives mDoodleView as a child filling its full size.
     */
    private FrameLayout mFrameLayout;
    private View button_layout;
    private View button_layout_bitmap;
    private Button btn_bitmap_edit;
    private Button btn_bitmap_fit;
    private Button btn_bitmap_set;
    private Button btn_bitmap_crop;
    private Button btn_bitmap_layer;
    /**
     * Picture toolbar tabs at indexes 0 to 4: edit, filter, adjust, crop, shape.
     * choose_button_layout_bitmap highlights a tab by this index, so the add order must match the
     * indexes used in onClick.
     */
    private List<Button> button_layout_bitmap_list = new ArrayList<>();
    private LinearLayout button_layout_edit_layout;
    private View button_layout_bitmap_layout;
    private View button_layout_bitmap_edit;
    private Button btn_bitmap_edit_size;
    private Button btn_bitmap_edit_pos;
    private Button btn_bitmap_edit_rotate;
    private Button btn_bitmap_edit_rotate_clockwise;
    private Button btn_bitmap_edit_rotate_anticlockwise;
    private Button btn_bitmap_edit_horizontal;
    private Button btn_bitmap_edit_vertical;
    /**
     * Sub-panels for size, font size, position and rotation. choose_layout_bitmap_edit_list shows
     * at most one of them at a time.
     */
    private View button_layout_bitmap_edit_size;
    private View button_layout_bitmap_edit_fontsize;
    private View button_layout_bitmap_edit_pos;
    private View button_layout_bitmap_edit_rotate;
    /**
     * Index order is size, position, rotation, font size. The font-size panel is index 3 only
     * because it is added last, and onClick passes 3 for text items.
     */
    private List<View> layout_bitmap_edit_list = new ArrayList<>();
    /**
     * Tab buttons for size, position and rotation at indexes 0 to 2. The size tab stays at index 0
     * for both pictures and text.
     */
    private List<Button> button_layout_bitmap_edit_list = new ArrayList<>();
    private View button_layout_bitmap_fit;
    private View button_layout_bitmap_set;
    private View button_layout_bitmap_crop;
    private LinearLayout button_layout_bitmap_layer;

    /**
     * Fields show values in display units, a quarter of the drawing units the item stores. Each
     * read from the item divides by 4 and each write to it multiplies by 4.
     */
    private EditText draw_bitmap_edit_width;
    private EditText draw_bitmap_edit_height;
    private EditText draw_bitmap_edit_fontsize;
    private EditText draw_bitmap_edit_posx;
    private EditText draw_bitmap_edit_posy;
    private EditText draw_bitmap_edit_rotate;
    /**
     * The selected state means the width/height lock is on. It starts selected and is synced with
     * the item when the size panel opens.
     */
    private ImageButton draw_bitmap_edit_wh_lock;
    /**
     * Re-entrancy guard shared by all field watchers, the item property listener and a few
     * programmatic setText calls. While it is true, the watchers return at once and the property
     * listener leaves the fields alone. This way a field edit that resizes the item does not
     * rewrite the fields, and the reverse.
     */
    private boolean isUpdatingEdit = false;
    /**
     * Item currently selected on the canvas, or null when nothing is selected. Only onSelectedItem
     * sets and clears it, and every edit path checks it before use.
     */
    private MksDrawSelectableItemBase mSelectableItem;
    /**
     * Two crop views: the plain one edits a free crop rectangle, and the _layer one cuts the
     * picture to a chosen shape outline.
     */
    private UCropView mUCropView;
    private UCropView mUCropView_layer;
    private GestureCropImageView mGestureCropImageView;
    private GestureCropImageView mGestureCropImageView_layer;
    private OverlayView mOverlayView;
    private OverlayView mOverlayView_layer;
    private Button button_layout_bitmap_crop_cancel;
    private Button button_layout_bitmap_crop_ok;
    private Button button_layout_bitmap_layer_cancel;
    private Button button_layout_bitmap_layer_ok;
    /**
     * Text toolbar, shown instead of the picture toolbar when a text item is selected.
     */
    private LinearLayout button_layout_text_layout;
    private Button btn_text_edit;
    private Button btn_text_grave;
    private Button btn_text_font;
    private Button btn_text_alignment;
    private Button btn_text_edit_italic;
    /**
     * Font list whose row position is used directly as the item's font family index.
     */
    private FontAdapter mFontAdapter;
    private LinearLayout button_layout_text_grave_layout;
    private LinearLayout button_layout_text_font_layout;
    private LinearLayout button_layout_text_align_layout;
    private Button btn_text_grave_type0;
    private Button btn_text_grave_type1;
    private Button btn_text_grave_type2;
    /**
     * Text tabs at indexes 0 to 3: edit, style, font, alignment.
     */
    private List<Button> btn_text_edit_list = new ArrayList<>();
    /**
     * Style buttons at indexes 0, 1 and 2. In onClick they map to STROKE_ONLY, FILL and
     * HOLLOW_DASHED.
     */
    private List<Button> btn_text_grave_type_list = new ArrayList<>();
    /**
     * Alignment buttons whose index is passed unchanged to setHorizontalAlign.
     */
    private List<Button> btn_text_align_type_list = new ArrayList<>();
    /**
     * Text entry panel. Its OK button creates a new text item from add_text_edittext.
     */
    private LinearLayout layout_add_text;
    private Button button_text_cancel;
    private Button button_text_ok;
    private EditText add_text_edittext;
    private Button btn_text_align_type0;
    private Button btn_text_align_type1;
    private Button btn_text_align_type2;
    /**
     * Built-in picture library panel, filled in initLibView.
     */
    private LinearLayout layout_add_lib;
    /**
     * Set when the screen was opened with a saved project name, and after each save to the name
     * just saved. save_project then deletes that project before writing a new one.
     */
    private String currentProjectName = null;
    /**
     * Project read in initProject or written by the last successful save. save_project uses it to
     * delete the old thumbnail and the item image files.
     */
    private DrawProject loadedProject;
    /**
     * Cleared in onPause and onDestroy. A background save that ends while it is clear leaves its
     * UI step in pendingSaveStep, which onResume runs.
     */
    private boolean isActive = true;
    /**
     * UI step of a save that finished while the screen was inactive. onResume runs it and clears
     * it. If a later save also finishes while the screen is inactive, that save's step replaces
     * this one.
     */
    private Runnable pendingSaveStep;
    /**
     * Last size chosen for the brush and for the eraser. Both tools share the doodle's single
     * size, so each slider restores its own value when touched.
     */
    private int penIndex = 10;
    private int eraserIndex = 10;

    /**
     * Marks the screen inactive. A save that then finishes in the background parks its dialog and
     * toast step instead of running it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Set activity as inactive
        isActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set activity as active
        isActive = true;
        // The field is cleared before the step runs. The parked step therefore runs only once,
        // even if it starts another activity that pauses this one.
        if (pendingSaveStep != null) {
            Runnable step = pendingSaveStep;
            pendingSaveStep = null;
            step.run();
        }
    }

    /**
     * Also marks the screen inactive. A save ending after destruction then only stores its step
     * and runs nothing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set activity as inactive
        isActive = false;
    }

    /**
     * Rebuilds canvas items from the stored project named by value and remembers the name and
     * project, so the next save replaces it. Objects of type 0 become pictures and type 1 become
     * text; objects of any other type are skipped.
     */
    private void initProject(String value) {
        currentProjectName = value;
        loadedProject = DrawStorage.loadProject(this, value);

        for (DrawObject obj : loadedProject.objects) {
            Log.d("ProjectLoad", "对象类型: " + obj.mDrawObjectType);
            if (obj.mDrawObjectType == 0) {
                // The try sits inside the loop. An IOException while reading one picture drops
                // only that object, and loading continues with the next one.
                try {
                    Uri uri = Uri.parse(obj.mSrcBitmapPath);
                    InputStream inputStream = getContentResolver().openInputStream(uri);
                    // mSrcBitmapPath is parsed as a URI and decoded as the source bitmap, which
                    // filters and crops work from.
                    Bitmap mSrcbitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    // If the source fails to decode, the whole object is skipped, including its
                    // displayed image.
                    if (mSrcbitmap != null) {
                        // The constructor places the picture from the width and location. The
                        // saved rotation, exact size, lock, pivot and scale are then applied on
                        // top.
                        MksDrawBitmap bitmap = new MksDrawBitmap(mksDrawView, mSrcbitmap, obj.mWidth, obj.mLocationX, obj.mLocationY, NORMAL);
                        bitmap.setItemRotate(obj.mItemRotate);
                        Log.d("TAG", "initProject: mWidth=" + obj.mWidth + ",mHeight=" + obj.mHeight + ",obj.mSize" + obj.mSize);
                        // Both dimensions come from the saved object, so the stored aspect ratio
                        // wins over whatever the constructor set from the width alone.
                        bitmap.setWidthHeight(obj.mWidth, obj.mHeight);
                        bitmap.setLockWH(obj.mLockWH);
                        bitmap.setPivotX(obj.mPivotX);
                        bitmap.setPivotY(obj.mPivotY);
                        bitmap.setScale(obj.mScale);

                        // mBitmapPath holds the displayed version after filters, crops or flips.
                        // If it fails to decode, the item keeps showing the source bitmap.
                        uri = Uri.parse(obj.mBitmapPath);
                        inputStream = getContentResolver().openInputStream(uri);
                        mSrcbitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        if (mSrcbitmap != null) {
                            bitmap.setBitmap(mSrcbitmap);
                        }

                        mksDrawView.addItem(bitmap);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (obj.mDrawObjectType == 1) {
                // Text is always recreated in black. The saved size is passed to the constructor,
                // and the other properties are applied afterwards.
                MksDrawText text = new MksDrawText(mksDrawView, obj.mText, obj.mSize, new DoodleColor(Color.BLACK), obj.mLocationX, obj.mLocationY);
                // Italic is reset here and restored from the saved flag a few statements below.
                text.setIsItalic(false);
                text.setItemRotate(obj.mItemRotate);
                text.setWidthHeight(obj.mWidth, obj.mHeight);
                text.setLockWH(obj.mLockWH);
                text.setPivotX(obj.mPivotX);
                text.setPivotY(obj.mPivotY);
                text.setScale(obj.mScale);
                // The font family is an index into the font list, the same position that
                // FontAdapter reports.
                text.setFontFamily(obj.mFontFamily);
                text.setIsItalic(obj.mIsItalic);
                text.setMirrorHorizontal(obj.mIsMirrorHorizontal);
                text.setMirrorVertical(obj.mIsMirrorVertical);
                // Style and alignment come back as the integers that save_project wrote from enum
                // ordinals.
                text.setTextStyleType(obj.mTextStyleType);
                text.setHorizontalAlign(obj.mHorizontalAlign);
                mksDrawView.addItem(text);
            }
        }
    }

    /**
     * Main toolbar buttons that open the photo popup, text panel, library, pen panel and code
     * popup.
     */
    private Button btn_add_photo;
    private Button btn_add_text;
    private Button btn_add_lib;
    private Button btn_add_pen;
    private LinearLayout layout_pen_layout;

    /**
     * Brightness and contrast sliders. Their labels follow every move, but the picture is rebuilt
     * only when the thumb is released.
     */
    private SeekBar seekBar_brightness;
    private TextView seekBar_brightness_val;
    private SeekBar seekBar_contrast;
    private TextView seekBar_contrast_val;
    private Button btn_add_code;
    private Button ucrop_layer_Rectangle;
    private Button ucrop_layer_Round;
    private Button ucrop_layer_Triangle;
    private Button ucrop_layer_Star;
    private Button ucrop_layer_Heart;
    /**
     * Shape buttons at indexes 0 to 4: Rectangle, Round, Triangle, Star, Heart.
     */
    private List<Button> ucrop_layer_list = new ArrayList<>();
    private ImageButton re_back_btn;
    private ImageButton save_btn;
    private ImageButton clear_btn;
    private ImageButton undo_btn;
    private ImageButton redo_btn;
    private Button next_btn;
    /**
     * Main canvas. onCreate assigns it after the init methods, which only store callbacks that
     * read it later.
     */
    private MksDrawView mksDrawView;
    private ImageButton lib_back_btn;
    private Button btn_pen_clean;
    private Button btn_pen_cancel;
    private Button btn_pen_ok;
    private SeekBar seekBar_pen;
    private SeekBar seekBar_eraser;
    private TextView seekBar_pen_val;
    private TextView seekBar_eraser_val;
    private LinearLayout draw_pen_size_layout;
    private LinearLayout draw_eraser_size_layout;
    /**
     * Touch listener of the main canvas. It reports selection changes, and code also uses it to
     * clear or set the selection.
     */
    private MksDrawOnTouchGestureListener mTouchGestureListener;
    /**
     * Popups anchored to the main toolbar, for adding a picture or a code image.
     */
    private NewDrawAddPicPopupWindow drawAddPicPopupWindow;
    private NewDrawAddCodePopupWindow newDrawAddCodePopupWindow;
    private NormalDialog normalDialog;

    /**
     * Builds all panels, the pen canvas and the main canvas, and wires selection handling. If the
     * launching intent names a saved project, it is loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_new);
        isActive = true;
        // These calls only look up views and register callbacks. mksDrawView and
        // mTouchGestureListener are assigned afterwards, so none of those callbacks may run before
        // onCreate has finished.
        initView();
        initTextView();
        initLibView();
        initDrawView();
        initDoodle();
        mksDrawView = findViewById(R.id.mksDrawView);
        RulerView topRuler = findViewById(R.id.topRulerView);
        RulerView leftRuler = findViewById(R.id.leftRulerView);
        // 设置方向：top 为水平尺，left 为垂直尺
        topRuler.setOrientation(true);
        leftRuler.setOrientation(false);
        // Selection on the main canvas drives the whole bottom UI. The callback below swaps
        // toolbars and attaches a property listener that copies item changes into the visible
        // fields.
        mTouchGestureListener = new MksDrawOnTouchGestureListener(mksDrawView, new MksDrawOnTouchGestureListener.ISelectionListener() {

                    // The one instance is added to each newly selected item and removed when that
                    // item is deselected, so it only hears the current item.
                    private IDoodleItemListener mIDoodleItemListener = new IDoodleItemListener() {
                        @Override
                        public void onPropertyChanged(int property) {
                            // Property changes are ignored unless both the gesture listener and
                            // mSelectableItem report a selection.
                            if (mTouchGestureListener.getSelectedItem() == null) {
                                return;
                            }
                            if (mSelectableItem == null) {
                                return;
                            }
                            // 更新尺寸
                            if (mSelectableItem instanceof MksDrawBitmap && !isUpdatingEdit) {
                                // 5: 尺寸, 7/3/4: 位置与中心点, 2: 旋转
                                if (property == 5) {
                                    // Fields are refreshed only while their panel is visible, with
                                    // values in drawing units divided by 4: a width of 500 shows
                                    // as 125. These setText calls run outside the guard, so the
                                    // field watchers fire and write the value back to the item.
                                    if (button_layout_bitmap_edit_size.getVisibility() == View.VISIBLE) {
                                        draw_bitmap_edit_width.setText(String.valueOf((mSelectableItem.getWidth()) / 4));
                                        draw_bitmap_edit_height.setText(String.valueOf((mSelectableItem.getHeight()) / 4));
                                    }
                                } else if (property == 7 ||
                                        property == 3 ||
                                        property == 4
                                ) {
                                    if (button_layout_bitmap_edit_pos.getVisibility() == View.VISIBLE) {
                                        // Y is flipped against the grid, so the field counts
                                        // upward from the bottom edge. A y of 800 with a grid
                                        // height of 300 shows 300 - 800 / 4 = 100.
                                        draw_bitmap_edit_posx.setText(String.valueOf((mSelectableItem.getLocation().x) / 4));
                                        draw_bitmap_edit_posy.setText(String.valueOf(mksDrawView.getGridHeight() - ((mSelectableItem.getLocation().y) / 4)));
                                    }
                                } else if (property == 2) {
                                    if (button_layout_bitmap_edit_rotate.getVisibility() == View.VISIBLE) {

                                    }
                                }
                            } else if (mSelectableItem instanceof MksDrawText && !isUpdatingEdit) {
                                if (property == 5) {
                                    if (button_layout_bitmap_edit_fontsize.getVisibility() == View.VISIBLE) {
                                        // The field shows the text's size divided by 4; the
                                        // default size of 120 shows as 30.
                                        draw_bitmap_edit_fontsize.setText(String.valueOf((mSelectableItem.getSize()) / 4));
                                    }
                                } else if (property == 7 ||
                                        property == 3 ||
                                        property == 4
                                ) {
                                    if (button_layout_bitmap_edit_pos.getVisibility() == View.VISIBLE) {
                                        draw_bitmap_edit_posx.setText(String.valueOf((mSelectableItem.getLocation().x) / 4));
                                        draw_bitmap_edit_posy.setText(String.valueOf(mksDrawView.getGridHeight() - ((mSelectableItem.getLocation().y) / 4)));
                                    }
                                } else if (property == 2) {
                                    if (button_layout_bitmap_edit_rotate.getVisibility() == View.VISIBLE) {

                                    }
                                }
                            }
                        }
                    };

                    @Override
                    public void onSelectedItem(MksDrawView mksDrawView, MksDrawSelectableItemBase selectableItem, boolean selected) {
                        Log.d("TAG", "onSelectedItem: " + selected);
                        if (selected) {
                            // 添加监听器
                            selectableItem.addItemListener(mIDoodleItemListener);
                            mSelectableItem = selectableItem;
                            // Resets every panel first, so nothing from the previous selection
                            // stays open.
                            clearAllEditLayout();
                            if (mSelectableItem instanceof MksDrawBitmap) {
                                Log.d("TAG", "onSelectedItem: MksDrawBitmap" + selected);
                                button_layout.setVisibility(View.GONE);
                                button_layout_bitmap_layout.setVisibility(View.VISIBLE);
                                button_layout_bitmap.setVisibility(View.VISIBLE);
                                // -1 matches no index, so every tab is shown unhighlighted.
                                choose_button_layout_bitmap(-1);
                            } else if (mSelectableItem instanceof MksDrawText) {
                                Log.d("TAG", "onSelectedItem: MksDrawText" + selected);
                                button_layout.setVisibility(View.GONE);
                                button_layout_bitmap_layout.setVisibility(View.GONE);
                                button_layout_text_layout.setVisibility(View.VISIBLE);
                                choose_btn_text_edit_list(-1);
                            }
                        } else {
                            // 移除监听器
                            selectableItem.removeItemListener(mIDoodleItemListener);
                            mSelectableItem = null;
                            clearAllEditLayout();
                        }
                    }

                    @Override
                    public void onCreateSelectableItem(IDoodle doodle, float x, float y) {
                    }
                }) {
                    @Override
                    public void setSupportScaleItem(boolean support) {
                        super.setSupportScaleItem(support);
                    }
                };
        mksDrawView.setRulerViews(topRuler, leftRuler);
        // The detector feeds raw touches to the selection-aware gesture listener defined above.
        DoodleTouchDetector mTouchDetector = new DoodleTouchDetector(getApplicationContext(), mTouchGestureListener);
        mksDrawView.setDefaultTouchDetector(mTouchDetector);
        Intent intent = getIntent();
        // A non-empty name extra opens an existing project; without one, the canvas starts empty.
        String projectName = intent.getStringExtra("name");
        if (projectName != null && !projectName.isEmpty()) {
            initProject(projectName);
        }

    }

    /**
     * Looks up the top bar, the main toolbar and the picture panels, and registers this activity
     * as their click listener. It also builds the two popups and the filter list, and installs the
     * watchers that push field values into the selected item.
     */
    private void initView() {
        re_back_btn = findViewById(R.id.re_back_btn);
        re_back_btn.setOnClickListener(this);
        save_btn = findViewById(R.id.save_btn);
        save_btn.setOnClickListener(this);
        clear_btn = findViewById(R.id.clear_btn);
        clear_btn.setOnClickListener(this);
        undo_btn = findViewById(R.id.undo_btn);
        undo_btn.setOnClickListener(this);
        redo_btn = findViewById(R.id.redo_btn);
        redo_btn.setOnClickListener(this);
        next_btn = findViewById(R.id.next_btn);
        next_btn.setOnClickListener(this);

        btn_add_photo = findViewById(R.id.btn_add_photo);
        btn_add_photo.setOnClickListener(this);
        btn_add_text = findViewById(R.id.btn_add_text);
        btn_add_text.setOnClickListener(this);
        btn_add_lib = findViewById(R.id.btn_add_lib);
        btn_add_lib.setOnClickListener(this);
        btn_add_pen = findViewById(R.id.btn_add_pen);
        btn_add_pen.setOnClickListener(this);
        btn_add_code = findViewById(R.id.btn_add_code);
        btn_add_code.setOnClickListener(this);
        drawAddPicPopupWindow = new NewDrawAddPicPopupWindow(this);
        // Popup rows: 1 picks from the gallery, 2 opens a file chooser, 3 takes a photo. Any other
        // position only closes the popup.
        drawAddPicPopupWindow.setOnItemClickListener(new OnRecyclerViewOnClickListener() {
            @Override
            public void onItemClick(View view, String data, int position) {
                Log.d("TAG", "onItemClick: position=" + position);
                if (position == 3) { // 拍摄
                    if (requestCameraPermiss()) {
                        takePhoto();
                    }

                } else if (position == 1) { // 选择照片
                    // The gallery path uses the same permission check as the camera. When the
                    // check returns false nothing is launched, but the popup still closes below.
                    if (requestCameraPermiss()) {
                        selectPhoto();
                    }

                } else if (position == 2) {// 选择文件
                    selectFile();
                }
                drawAddPicPopupWindow.dismiss();
            }

            @Override
            public void onItemClick(View view, FileInfo data, int position) {

            }

            @Override
            public void onItemClick(View view, PrinterFiles data, int position) {

            }
        });
        newDrawAddCodePopupWindow = new NewDrawAddCodePopupWindow(this);
        // Rows 1 and 2 open CodeActivity with code extra 1 or 2 under request 104.
        // onActivityResult passes that result to handleCodeResult.
        newDrawAddCodePopupWindow.setOnItemClickListener(new OnRecyclerViewOnClickListener() {
            @Override
            public void onItemClick(View view, String data, int position) {
                Log.d("TAG", "onItemClick: position=" + position);
                if (position == 1) {
                    Intent intent = new Intent(NewDrawActivity.this, CodeActivity.class);
                    intent.putExtra("code", "1");
                    startActivityForResult(intent, 104);
                } else if (position == 2) {
                    Intent intent = new Intent(NewDrawActivity.this, CodeActivity.class);
                    intent.putExtra("code", "2");
                    startActivityForResult(intent, 104);
                }
                newDrawAddCodePopupWindow.dismiss();
            }

            @Override
            public void onItemClick(View view, FileInfo data, int position) {

            }

            @Override
            public void onItemClick(View view, PrinterFiles data, int position) {

            }
        });

        // At start only the main toolbar is visible; every sub-panel begins hidden.
        button_layout = findViewById(R.id.button_layout);
        button_layout.setVisibility(View.VISIBLE);

        button_layout_bitmap_layout = findViewById(R.id.button_layout_bitmap_layout);
        button_layout_bitmap_layout.setVisibility(View.GONE);

        button_layout_bitmap = findViewById(R.id.button_layout_bitmap);
        button_layout_bitmap.setVisibility(View.GONE);

        btn_bitmap_edit = findViewById(R.id.btn_bitmap_edit);
        btn_bitmap_edit.setOnClickListener(this);
        btn_bitmap_fit = findViewById(R.id.btn_bitmap_fit);
        btn_bitmap_fit.setOnClickListener(this);
        btn_bitmap_set = findViewById(R.id.btn_bitmap_set);
        btn_bitmap_set.setOnClickListener(this);
        btn_bitmap_crop = findViewById(R.id.btn_bitmap_crop);
        btn_bitmap_crop.setOnClickListener(this);
        btn_bitmap_layer = findViewById(R.id.btn_bitmap_layer);
        btn_bitmap_layer.setOnClickListener(this);
        // The add order must match the indexes passed to choose_button_layout_bitmap in onClick.
        button_layout_bitmap_list.add(btn_bitmap_edit);
        button_layout_bitmap_list.add(btn_bitmap_fit);
        button_layout_bitmap_list.add(btn_bitmap_set);
        button_layout_bitmap_list.add(btn_bitmap_crop);
        button_layout_bitmap_list.add(btn_bitmap_layer);

        button_layout_edit_layout = findViewById(R.id.button_layout_edit_layout);
        button_layout_edit_layout.setVisibility(View.GONE);

        button_layout_bitmap_edit = findViewById(R.id.button_layout_bitmap_edit);
        button_layout_bitmap_edit.setVisibility(View.GONE);
        btn_bitmap_edit_size = findViewById(R.id.btn_bitmap_edit_size);
        btn_bitmap_edit_size.setOnClickListener(this);
        btn_bitmap_edit_pos = findViewById(R.id.btn_bitmap_edit_pos);
        btn_bitmap_edit_pos.setOnClickListener(this);
        btn_bitmap_edit_rotate = findViewById(R.id.btn_bitmap_edit_rotate);
        btn_bitmap_edit_rotate.setOnClickListener(this);
        btn_bitmap_edit_rotate_clockwise = findViewById(R.id.btn_bitmap_edit_rotate_clockwise);
        btn_bitmap_edit_rotate_clockwise.setOnClickListener(this);
        btn_bitmap_edit_rotate_anticlockwise = findViewById(R.id.btn_bitmap_edit_rotate_anticlockwise);
        btn_bitmap_edit_rotate_anticlockwise.setOnClickListener(this);
        btn_bitmap_edit_horizontal = findViewById(R.id.btn_bitmap_edit_horizontal);
        btn_bitmap_edit_horizontal.setOnClickListener(this);
        btn_bitmap_edit_vertical = findViewById(R.id.btn_bitmap_edit_vertical);
        btn_bitmap_edit_vertical.setOnClickListener(this);
        button_layout_bitmap_edit_list.add(btn_bitmap_edit_size);
        button_layout_bitmap_edit_list.add(btn_bitmap_edit_pos);
        button_layout_bitmap_edit_list.add(btn_bitmap_edit_rotate);

        button_layout_bitmap_edit_size = findViewById(R.id.button_layout_bitmap_edit_size);
        button_layout_bitmap_edit_size.setVisibility(View.GONE);

        button_layout_bitmap_edit_fontsize = findViewById(R.id.button_layout_bitmap_edit_fontsize);
        button_layout_bitmap_edit_fontsize.setVisibility(View.GONE);

        button_layout_bitmap_edit_pos = findViewById(R.id.button_layout_bitmap_edit_pos);
        button_layout_bitmap_edit_pos.setVisibility(View.GONE);

        button_layout_bitmap_edit_rotate = findViewById(R.id.button_layout_bitmap_edit_rotate);
        button_layout_bitmap_edit_rotate.setVisibility(View.GONE);
        layout_bitmap_edit_list.add(button_layout_bitmap_edit_size);
        layout_bitmap_edit_list.add(button_layout_bitmap_edit_pos);
        layout_bitmap_edit_list.add(button_layout_bitmap_edit_rotate);
        // Added last, so it takes index 3.
        layout_bitmap_edit_list.add(button_layout_bitmap_edit_fontsize);


        button_layout_bitmap_fit = findViewById(R.id.button_layout_bitmap_fit);
        button_layout_bitmap_fit.setVisibility(View.GONE);
        RecyclerView recyclerView = findViewById(R.id.bitmap_fit_recyclerView);
        // 创建一个线性布局管理器，设置排列方向为横向，不反向
        LinearLayoutManager layoutManager = new LinearLayoutManager(NewDrawActivity.this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // 创建数据源
        List<FitInfo> data = new ArrayList<>();
        // A row's position is the filter code that filerImage receives: 0 ORIGINALFILTER, 1
        // GRAYFILTER, 2 BLACKFILTER, 3 GAUSSBLURFILTER, 4 DITHERFILTER. Reordering the rows
        // changes which filter runs.
        data.add(new FitInfo(R.drawable.btn_draw_filter0_selector, "原图"));
        data.add(new FitInfo(R.drawable.btn_draw_filter1_selector, "灰白"));
        data.add(new FitInfo(R.drawable.btn_draw_filter1_selector, "黑白"));
        data.add(new FitInfo(R.drawable.btn_draw_filter2_selector, "素描"));
        data.add(new FitInfo(R.drawable.btn_draw_filter3_selector, "dither"));

        // 创建适配器
        FitAdapter adapter = new FitAdapter(data);
        // 设置适配器
        recyclerView.setAdapter(adapter);
        // Clicks go to this activity's onItemClick(String, int).
        adapter.setOnItemClick(this);
        draw_bitmap_edit_width = findViewById(R.id.draw_bitmap_edit_width);
        draw_bitmap_edit_height = findViewById(R.id.draw_bitmap_edit_height);
        draw_bitmap_edit_wh_lock = findViewById(R.id.draw_bitmap_edit_wh_lock);
        // The lock starts switched on.
        draw_bitmap_edit_wh_lock.setSelected(true);
        draw_bitmap_edit_wh_lock.setOnClickListener(this);
        // Width field. Strips a trailing non-digit, clamps the value, converts it to drawing units
        // and resizes the selected picture. When the lock is on, the aspect ratio is kept.
        draw_bitmap_edit_width.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Returns when the change came from code that already holds the guard, including
                // this watcher's own delete, clear and append below.
                if (isUpdatingEdit) {
                    return;
                }
                try {
                    // The guard is set before any edit to editable, because each delete, clear or
                    // append calls this watcher again.
                    isUpdatingEdit = true;
                    String input = editable.toString().trim();
                    if (!input.isEmpty()) {
                        // 判断最后一个字符是否为数字
                        String lastChar = input.substring(input.length() - 1);
                        char lastCharNum = lastChar.toCharArray()[0];
                        // Only the last character is checked against ASCII 48 to 57, the digits 0
                        // to 9. A typed decimal point or minus sign is therefore removed at once,
                        // while earlier characters are left to parseFloat.
                        if (lastCharNum < 48 || lastCharNum > 57) { // 不是数字
                            editable.delete(input.length() - 1, input.length());
                        }
                        String widthStr = editable.toString();
                        if (widthStr.length() > 0) {
                            // Text that parseFloat rejects throws into the catch, and the item
                            // stays unchanged.
                            float width = Float.parseFloat(widthStr);
                            // Values over 2000 are clamped and the field is rewritten. A negative
                            // value, which can only come from pasted text, becomes 10.
                            if (width > 2000) {
                                width = 2000;
                                editable.clear();
                                editable.append("2000");
                            }
                            if (width < 0) {
                                width = 10;
                                editable.clear();
                                editable.append("10");
                            }
                            // Converts display units to drawing units: 125 becomes 500.
                            float mWidth = width * 4;

                            if (mSelectableItem != null) {
                                if (mSelectableItem instanceof MksDrawBitmap) {
                                    Bitmap bitmap = ((MksDrawBitmap) mSelectableItem).getBitmap();
                                    // With the lock on, height follows the bitmap's pixel aspect
                                    // ratio. For an 800 x 600 bitmap, an input of 100 gives a
                                    // width of 400 and a height of 600 * 400 / 800 = 300, shown as
                                    // 75.
                                    if (mSelectableItem.getLockWH()) {
                                        // 高按照百分比缩放为height
                                        // 原始宽度、原始高度
                                        int original_width = bitmap.getWidth();
                                        int original_height = bitmap.getHeight();
                                        // 计算比例
                                        int height = (int) (original_height * mWidth / original_width);
                                        // This setText runs while the guard is held, so the height
                                        // watcher returns without resizing again.
                                        draw_bitmap_edit_height.setText(Integer.toString(height / 4));
                                        mSelectableItem.setWidthHeight(mWidth, height);
                                    } else {
                                        float height;
                                        // With the lock off, the height field is read as it
                                        // stands; an empty field counts as 10, that is 40 drawing
                                        // units.
                                        String heightStr = draw_bitmap_edit_height.getText().toString().trim();
                                        if (heightStr.isEmpty() || heightStr.length() <= 0) {
                                            height = 10;
                                        } else {
                                            height = Float.parseFloat(heightStr);
                                        }
                                        float height_val = height * 4;
                                        mSelectableItem.setWidthHeight(mWidth, height_val);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Parse errors are logged and swallowed; the finally block still releases the
                    // guard.
                    ex.printStackTrace();
                } finally {
                    isUpdatingEdit = false;
                }
            }
        });
        // Mirror of the width watcher for the height field. When the lock is on, it derives the
        // width from the aspect ratio.
        draw_bitmap_edit_height.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (isUpdatingEdit) {
                    return;
                }
                try {
                    isUpdatingEdit = true;
                    String input = editable.toString().trim();
                    if (!input.isEmpty()) {
                        // 判断最后一个字符是否为数字
                        String lastChar = input.substring(input.length() - 1);
                        char lastCharNum = lastChar.toCharArray()[0];
                        if (lastCharNum < 48 || lastCharNum > 57) { // 不是数字
                            editable.delete(input.length() - 1, input.length());
                        }
                        String heightStr = editable.toString();
                        if (heightStr.length() > 0) {
                            float height = Float.parseFloat(heightStr);
                            if (height > 2000) {
                                height = 2000;
                                editable.clear();
                                editable.append("2000");
                            }
                            if (height < 0) {
                                height = 10;
                                editable.clear();
                                editable.append("10");
                            }
                            float height_val = height * 4;

                            if (mSelectableItem != null) {
                                if (mSelectableItem instanceof MksDrawBitmap) {
                                    Bitmap bitmap = ((MksDrawBitmap) mSelectableItem).getBitmap();
                                    if (mSelectableItem.getLockWH()) {
                                        // 宽按照百分比缩放为width
                                        // 原始宽度、原始高度
                                        int original_width = bitmap.getWidth();
                                        int original_height = bitmap.getHeight();
                                        // 计算比例
                                        int mWidth = (int) (original_width * height_val / original_height);
                                        draw_bitmap_edit_width.setText(Integer.toString(mWidth / 4));
                                        mSelectableItem.setWidthHeight(mWidth, height_val);
                                    } else {
                                        float width;
                                        String widthStr = draw_bitmap_edit_width.getText().toString().trim();
                                        // With the lock off, an empty width field counts as 10.
                                        if (widthStr.isEmpty() || widthStr.length() <= 0) {
                                            width = 10;
                                        } else {
                                            width = Float.parseFloat(widthStr);
                                        }
                                        float width_val = width * 4;
                                        mSelectableItem.setWidthHeight(width_val, height_val);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    isUpdatingEdit = false;
                }
            }
        });
        draw_bitmap_edit_fontsize = findViewById(R.id.draw_bitmap_edit_fontsize);
        // Font-size field for text items. It uses the same trailing-character check and the 2000
        // clamp, then sets the size on the item in drawing units.
        draw_bitmap_edit_fontsize.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (isUpdatingEdit) {
                    return;
                }
                try {
                    isUpdatingEdit = true;
                    String input = editable.toString().trim();
                    if (!input.isEmpty()) {
                        // 判断最后一个字符是否为数字
                        String lastChar = input.substring(input.length() - 1);
                        char lastCharNum = lastChar.toCharArray()[0];
                        if (lastCharNum < 48 || lastCharNum > 57) { // 不是数字
                            editable.delete(input.length() - 1, input.length());
                        }

                        String strNumber = editable.toString();
                        if (strNumber.length() > 0) {
                            float size = Float.parseFloat(strNumber);
                            if (size > 2000) {
                                size = 2000;
                                editable.clear();
                                editable.append("2000");
                            }
                            // A negative value rewrites the field to 1. The size set below is
                            // taken from the rewritten field, not from the local size variable.
                            if (size < 0) {
                                editable.clear();
                                editable.append("1");
                            }
                            if (mSelectableItem != null) {
                                if (mSelectableItem instanceof MksDrawText) {
                                    float fontsize;
                                    // The field is read again so that any clamp above is
                                    // reflected; an empty field counts as 10.
                                    String fontsize_str = draw_bitmap_edit_fontsize.getText().toString().trim();
                                    if (fontsize_str.isEmpty() || fontsize_str.length() <= 0) {
                                        fontsize = 10;
                                    } else {
                                        fontsize = Float.parseFloat(fontsize_str);
                                    }
                                    // The cast applies to fontsize before the multiplication, so
                                    // 12.7 becomes 12 and then 48.
                                    int fontsize_val = (int) fontsize * 4;
                                    mSelectableItem.setSize(fontsize_val);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    isUpdatingEdit = false;
                }
            }
        });


        draw_bitmap_edit_posx = findViewById(R.id.draw_bitmap_edit_posx);
        draw_bitmap_edit_posy = findViewById(R.id.draw_bitmap_edit_posy);

        // X field: the typed value times 4 becomes the item's x, and y is left unchanged.
        draw_bitmap_edit_posx.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (isUpdatingEdit) {
                    return;
                }
                try {
                    isUpdatingEdit = true;
                    String input = editable.toString().trim();
                    if (!input.isEmpty()) {
                        // 判断最后一个字符是否为数字
                        String lastChar = input.substring(input.length() - 1);
                        char lastCharNum = lastChar.toCharArray()[0];
                        if (lastCharNum < 48 || lastCharNum > 57) { // 不是数字
                            editable.delete(input.length() - 1, input.length());
                        }

                        String strNumber = editable.toString();
                        if (strNumber.length() > 0) {
                            float posx_val = Float.parseFloat(strNumber);
                            if (mSelectableItem != null) {
                                mSelectableItem.setLocation(posx_val * 4, mSelectableItem.getLocation().y);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    isUpdatingEdit = false;
                }
            }
        });

        // The Y field counts from the bottom of the grid. With a grid height of 300, typing 50
        // sets y to (300 - 50) * 4 = 1000, the inverse of the display formula.
        draw_bitmap_edit_posy.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (isUpdatingEdit) {
                    return;
                }
                try {
                    isUpdatingEdit = true;
                    String input = editable.toString().trim();
                    if (!input.isEmpty()) {
                        // 判断最后一个字符是否为数字
                        String lastChar = input.substring(input.length() - 1);
                        char lastCharNum = lastChar.toCharArray()[0];
                        if (lastCharNum < 48 || lastCharNum > 57) { // 不是数字
                            editable.delete(input.length() - 1, input.length());
                        }

                        String strNumber = editable.toString();
                        if (strNumber.length() > 0) {
                            float posy_val = Float.parseFloat(strNumber);
                            if (mSelectableItem != null) {
                                mSelectableItem.setLocation(mSelectableItem.getLocation().x, (mksDrawView.getGridHeight() - posy_val) * 4);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    isUpdatingEdit = false;
                }
            }
        });

        draw_bitmap_edit_rotate = findViewById(R.id.draw_bitmap_edit_rotate);
        // The rotation field holds the step used by the clockwise and anticlockwise buttons. This
        // watcher only keeps it within 0 to 360; it does not rotate the item.
        draw_bitmap_edit_rotate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (isUpdatingEdit) {
                    return;
                }
                try {
                    isUpdatingEdit = true;
                    String input = editable.toString().trim();
                    if (!input.isEmpty()) {
                        // 判断最后一个字符是否为数字
                        String lastChar = input.substring(input.length() - 1);
                        char lastCharNum = lastChar.toCharArray()[0];
                        if (lastCharNum < 48 || lastCharNum > 57) { // 不是数字
                            editable.delete(input.length() - 1, input.length());
                        }

                        String strNumber = editable.toString();
                        if (strNumber.length() > 0) {
                            float rotate_val = Float.parseFloat(strNumber);
                            // A value outside 0 to 360 is rewritten to the nearest bound.
                            if (rotate_val > 360) {
                                editable.clear();
                                editable.append("360");
                            }
                            if (rotate_val < 0) {
                                editable.clear();
                                editable.append("0");
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    isUpdatingEdit = false;
                }
            }
        });

        button_layout_bitmap_set = findViewById(R.id.button_layout_bitmap_set);
        button_layout_bitmap_set.setVisibility(View.GONE);
        seekBar_brightness = findViewById(R.id.seekBar_brightness);
        seekBar_brightness_val = findViewById(R.id.seekBar_brightness_val);
        seekBar_contrast = findViewById(R.id.seekBar_contrast);
        seekBar_contrast_val = findViewById(R.id.seekBar_contrast_val);

        // On release, the progress is stored on the picture, and the picture's current filter runs
        // again so the new value takes effect.
        seekBar_brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekBar_brightness_val.setText(seekBar.getProgress() + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekBar_brightness_val.setText(seekBar.getProgress() + "%");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBar_brightness_val.setText(seekBar.getProgress() + "%");
                if (mSelectableItem != null) {
                    if (mSelectableItem instanceof MksDrawBitmap) {
                        ((MksDrawBitmap) mSelectableItem).setBrightness(seekBar.getProgress());
                        // Re-applying the current filter rebuilds the picture from its source with
                        // the stored brightness and contrast.
                        int bitmapFilter = ((MksDrawBitmap) mSelectableItem).getBitmapFilter();
                        filerImage(bitmapFilter);
                    }
                }
            }
        });
        seekBar_contrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekBar_contrast_val.setText(seekBar.getProgress() + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekBar_contrast_val.setText(seekBar.getProgress() + "%");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBar_contrast_val.setText(seekBar.getProgress() + "%");
                if (mSelectableItem != null) {
                    if (mSelectableItem instanceof MksDrawBitmap) {
                        ((MksDrawBitmap) mSelectableItem).setContrast(seekBar.getProgress());
                        int bitmapFilter = ((MksDrawBitmap) mSelectableItem).getBitmapFilter();
                        filerImage(bitmapFilter);
                    }
                }
            }
        });

        // Free crop panel. The crop view inside it fades in when an image finishes loading.
        button_layout_bitmap_crop = findViewById(R.id.button_layout_bitmap_crop);
        button_layout_bitmap_crop.setVisibility(View.GONE);
        mUCropView = findViewById(R.id.ucrop);
        mGestureCropImageView = mUCropView.getCropImageView();
        mGestureCropImageView.setTransformImageListener(mImageListener);
        mOverlayView = mUCropView.getOverlayView();
        // Grid lines are hidden in both crop overlays.
        mOverlayView.setShowCropGrid(false);
        button_layout_bitmap_crop_cancel = findViewById(R.id.button_layout_bitmap_crop_cancel);
        button_layout_bitmap_crop_cancel.setOnClickListener(this);
        button_layout_bitmap_crop_ok = findViewById(R.id.button_layout_bitmap_crop_ok);
        button_layout_bitmap_crop_ok.setOnClickListener(this);

        button_layout_bitmap_layer = findViewById(R.id.button_layout_bitmap_layer);
        button_layout_bitmap_layer.setVisibility(View.GONE);
        // Shape crop panel; its overlay type is picked with the shape buttons.
        mUCropView_layer = findViewById(R.id.ucrop_layer);
        mGestureCropImageView_layer = mUCropView_layer.getCropImageView();
        mOverlayView_layer = mUCropView_layer.getOverlayView();
        mOverlayView_layer.setShowCropGrid(false);
        mGestureCropImageView_layer.setTransformImageListener(mImageListener_layer);
        button_layout_bitmap_layer_cancel = findViewById(R.id.button_layout_bitmap_layer_cancel);
        button_layout_bitmap_layer_cancel.setOnClickListener(this);
        button_layout_bitmap_layer_ok = findViewById(R.id.button_layout_bitmap_layer_ok);
        button_layout_bitmap_layer_ok.setOnClickListener(this);

        ucrop_layer_Rectangle = findViewById(R.id.ucrop_layer_Rectangle);
        ucrop_layer_Rectangle.setOnClickListener(this);

        ucrop_layer_Round = findViewById(R.id.ucrop_layer_Round);
        ucrop_layer_Round.setOnClickListener(this);

        ucrop_layer_Triangle = findViewById(R.id.ucrop_layer_Triangle);
        ucrop_layer_Triangle.setOnClickListener(this);

        ucrop_layer_Star = findViewById(R.id.ucrop_layer_Star);
        ucrop_layer_Star.setOnClickListener(this);
        ucrop_layer_Heart = findViewById(R.id.ucrop_layer_Heart);
        ucrop_layer_Heart.setOnClickListener(this);

        // The add order must match the indexes passed to choose_ucrop_layer_list.
        ucrop_layer_list.add(ucrop_layer_Rectangle);
        ucrop_layer_list.add(ucrop_layer_Round);
        ucrop_layer_list.add(ucrop_layer_Triangle);
        ucrop_layer_list.add(ucrop_layer_Star);
        ucrop_layer_list.add(ucrop_layer_Heart);
    }

    /**
     * Sets up the new-text entry panel and the text toolbar with its style, font and alignment
     * sub-panels, all hidden at first.
     */
    private void initTextView() {
        layout_add_text = findViewById(R.id.layout_add_text);
        layout_add_text.setVisibility(View.GONE);
        button_text_cancel = findViewById(R.id.button_text_cancel);
        button_text_cancel.setOnClickListener(this);
        button_text_ok = findViewById(R.id.button_text_ok);
        button_text_ok.setOnClickListener(this);
        add_text_edittext = findViewById(R.id.add_text_edittext);

        button_layout_text_layout = findViewById(R.id.button_layout_text_layout);
        button_layout_text_layout.setVisibility(View.GONE);
        btn_text_edit = findViewById(R.id.btn_text_edit);
        btn_text_edit.setOnClickListener(this);
        btn_text_grave = findViewById(R.id.btn_text_grave);
        btn_text_grave.setOnClickListener(this);
        btn_text_font = findViewById(R.id.btn_text_font);
        btn_text_font.setOnClickListener(this);
        btn_text_alignment = findViewById(R.id.btn_text_alignment);
        btn_text_alignment.setOnClickListener(this);
        btn_text_edit_list.add(btn_text_edit);
        btn_text_edit_list.add(btn_text_grave);
        btn_text_edit_list.add(btn_text_font);
        btn_text_edit_list.add(btn_text_alignment);

        button_layout_text_grave_layout = findViewById(R.id.button_layout_text_grave_layout);
        button_layout_text_grave_layout.setVisibility(View.GONE);
        btn_text_grave_type0 = findViewById(R.id.btn_text_grave_type0);
        btn_text_grave_type0.setOnClickListener(this);
        btn_text_grave_type1 = findViewById(R.id.btn_text_grave_type1);
        btn_text_grave_type1.setOnClickListener(this);
        btn_text_grave_type2 = findViewById(R.id.btn_text_grave_type2);
        btn_text_grave_type2.setOnClickListener(this);
        btn_text_grave_type_list.add(btn_text_grave_type0);
        btn_text_grave_type_list.add(btn_text_grave_type1);
        btn_text_grave_type_list.add(btn_text_grave_type2);

        button_layout_text_font_layout = findViewById(R.id.button_layout_text_font_layout);
        button_layout_text_font_layout.setVisibility(View.GONE);
        btn_text_edit_italic = findViewById(R.id.btn_text_edit_italic);
        btn_text_edit_italic.setOnClickListener(this);
        RecyclerView recyclerView = findViewById(R.id.text_font_recyclerView);
        // 创建一个线性布局管理器，设置排列方向为纵向，不反向
        LinearLayoutManager layoutManager = new LinearLayoutManager(NewDrawActivity.this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // 创建适配器
        mFontAdapter = new FontAdapter();
        // 设置适配器
        recyclerView.setAdapter(mFontAdapter);
        // The row position becomes the text's font family. btn_text_font later highlights the row
        // from getFontFamily, so the list order and the family numbering must stay in step.
        mFontAdapter.setOnItemClick(new OnFitListOnClickListener() {

            @Override
            public void onItemClick(String data, int position) {
                Log.d("TAG", "onItemClick: " + data + "," + position);
                if (mSelectableItem != null) {
                    if (mSelectableItem instanceof MksDrawText) {
                        ((MksDrawText) mSelectableItem).setFontFamily(position);
                    }
                }
            }
        });

        button_layout_text_align_layout = findViewById(R.id.button_layout_text_align_layout);
        button_layout_text_align_layout.setVisibility(View.GONE);
        btn_text_align_type0 = findViewById(R.id.btn_text_align_type0);
        btn_text_align_type0.setOnClickListener(this);
        btn_text_align_type1 = findViewById(R.id.btn_text_align_type1);
        btn_text_align_type1.setOnClickListener(this);
        btn_text_align_type2 = findViewById(R.id.btn_text_align_type2);
        btn_text_align_type2.setOnClickListener(this);
        btn_text_align_type_list.add(btn_text_align_type0);
        btn_text_align_type_list.add(btn_text_align_type1);
        btn_text_align_type_list.add(btn_text_align_type2);
    }

    /**
     * Fills a two-column grid with built-in drawables. Tapping one adds it to the canvas as a
     * picture 500 wide at (100, 100) and closes the panel.
     */
    private void initLibView() {
        lib_back_btn = findViewById(R.id.lib_back_btn);
        lib_back_btn.setOnClickListener(this);
        layout_add_lib = findViewById(R.id.layout_add_lib);
        layout_add_lib.setVisibility(View.GONE);
        // Holds drawable resource ids. The click handler parses its data string back into such an
        // id.
        List mData = new ArrayList<>();
        mData.add(R.drawable.lib10);
        mData.add(R.drawable.lib11);
        mData.add(R.drawable.lib12);
        mData.add(R.drawable.lib13);
        mData.add(R.drawable.lib14);
        mData.add(R.drawable.lib15);
        mData.add(R.drawable.lib16);
        mData.add(R.drawable.lib17);
        mData.add(R.drawable.lib18);
        mData.add(R.drawable.lib19);
        mData.add(R.drawable.lib20);
        mData.add(R.drawable.lib21);
        mData.add(R.drawable.lib22);
        mData.add(R.drawable.lib23);
        mData.add(R.drawable.lib24);
        mData.add(R.drawable.lib25);
        mData.add(R.drawable.lib26);
        mData.add(R.drawable.lib27);
        mData.add(R.drawable.lib28);
        mData.add(R.drawable.lib29);
        RecyclerView recyclerView = findViewById(R.id.lib_recyclerView);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);

        recyclerView.setLayoutManager(layoutManager);
        MeterailListAdapter mMaterialListAdapter = new MeterailListAdapter(mData);
        recyclerView.setAdapter(mMaterialListAdapter);
        mMaterialListAdapter.setOnItemClick(new OnRecyclerViewOnClickListener() {
            @Override
            public void onItemClick(View view, String data, int position) {
                // Only taps on the tv_image view add a picture.
                if (view.getId() == R.id.tv_image) {
                    Bitmap mSrcbitmap = BitmapFactory.decodeResource(NewDrawActivity.this.getResources(), Integer.parseInt(data));
                    if (mSrcbitmap != null) {
                        MksDrawBitmap bitmap = new MksDrawBitmap(mksDrawView, mSrcbitmap, 500, 100, 100, NORMAL);
                        mksDrawView.addItem(bitmap);
                    }
                    layout_add_lib.setVisibility(View.GONE);
                }
            }

            @Override
            public void onItemClick(View view, FileInfo data, int position) {

            }

            @Override
            public void onItemClick(View view, PrinterFiles data, int position) {

            }
        });
    }

    /**
     * Pen panel: one slider sets the brush size and the other the eraser size. Touching a slider
     * switches the doodle to that tool and restores its remembered size; releasing it stores the
     * new size.
     */
    private void initDrawView() {
        layout_pen_layout = findViewById(R.id.layout_pen_layout);
        layout_pen_layout.setVisibility(View.GONE);
        btn_pen_cancel = findViewById(R.id.btn_pen_cancel);
        btn_pen_cancel.setOnClickListener(this);
        btn_pen_ok = findViewById(R.id.btn_pen_ok);
        btn_pen_ok.setOnClickListener(this);
        btn_pen_clean = findViewById(R.id.btn_pen_clean);
        btn_pen_clean.setOnClickListener(this);

        // Sliders start at the remembered sizes, which are 10 on first use.
        seekBar_pen = findViewById(R.id.seekBar_pen);
        seekBar_pen.setProgress(penIndex);
        seekBar_pen_val = findViewById(R.id.seekBar_pen_val);
        seekBar_pen_val.setText(penIndex + "%");
        seekBar_eraser = findViewById(R.id.seekBar_eraser);
        seekBar_eraser.setProgress(eraserIndex);
        seekBar_eraser_val = findViewById(R.id.seekBar_eraser_val);
        seekBar_eraser_val.setText(eraserIndex + "%");
        seekBar_pen.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d("TAG", "onProgressChanged: ");
                seekBar_pen_val.setText(seekBar.getProgress() + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d("TAG", "onStartTrackingTouch: ");
                seekBar_pen_val.setText(seekBar.getProgress() + "%");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("TAG", "onStopTrackingTouch: ");
                seekBar_pen_val.setText(seekBar.getProgress() + "%");
                // Sets the doodle's single size to the brush value and remembers it in penIndex.
                mDoodle.setSize(seekBar.getProgress());
                penIndex = seekBar.getProgress();
            }
        });
        seekBar_eraser.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekBar_eraser_val.setText(seekBar.getProgress() + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekBar_eraser_val.setText(seekBar.getProgress() + "%");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBar_eraser_val.setText(seekBar.getProgress() + "%");
                mDoodle.setSize(seekBar.getProgress());
                eraserIndex = seekBar.getProgress();
            }
        });

        // ACTION_DOWN on a slider picks its tool before any drag, so the size change that follows
        // applies to the right tool.
        seekBar_pen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.d("TAG", "onClick: seekBar_pen");
                    mDoodle.setPen(BRUSH);
                    mDoodle.setSize(penIndex);
                }
                // Returning false leaves the event to the seek bar, so it still moves.
                return false;
            }
        });
        seekBar_eraser.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.d("TAG", "onClick: seekBar_eraser");
                    mDoodle.setPen(ERASER);
                    mDoodle.setSize(eraserIndex);
                }
                return false;
            }
        });
    }


    /**
     * Creates the pen canvas as a DoodleViewWrapper and sets its defaults once it is ready. It
     * also wires the touch detector and adds the canvas to the pen panel container.
     */
    private void initDoodle() {
        mFrameLayout = (FrameLayout) findViewById(R.id.draw_pen_container);

        mDoodleParams = new DoodleParams();
        mDoodle = mDoodleView = new DoodleViewWrapper(this, mDoodleParams.mOptimizeDrawing, new IDoodleListener() {
            @Override
            public void onReady(IDoodle doodle) {
                mDoodle.setSize(penIndex);
                mDoodle.setPen(BRUSH);
                mDoodle.setShape(HAND_WRITE);
                mDoodle.setZoomerScale(mDoodleParams.mZoomerScale);
                mTouchGestureListener.setSupportScaleItem(mDoodleParams.mSupportScaleItem);
            }

            @Override
            public void onSaved(IDoodle doodle, Bitmap bitmap, Runnable callback) {
                String savePath = mDoodleParams.mSavePath;
                boolean savePathIsDir = mDoodleParams.mSavePathIsDir;
                File f = null, path = null;

                // Picks the target file. With no save path it is a millisecond-named .jpg under
                // DCIM/Doodle in external storage. With a directory path it is a millisecond-named
                // .jpg inside that directory. Otherwise it is the path itself. The directory is
                // created in each case.
                if (TextUtils.isEmpty(savePath)) {
                    path = new File(Environment.getExternalStorageDirectory(), "DCIM");
                    path = new File(path, "Doodle");
                    f = new File(path, System.currentTimeMillis() + ".jpg");
                } else if (savePathIsDir) {
                    path = new File(savePath);
                    f = new File(path, System.currentTimeMillis() + ".jpg");
                } else {
                    f = new File(savePath);
                    path = f.getParentFile();
                }
                path.mkdirs();

                FileOutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(f);
                    // JPEG at quality 95.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
                    ImageUtils.addImage(getContentResolver(), f.getAbsolutePath());

                    final Intent intent = new Intent();
                    intent.putExtra(KEY_IMAGE_PATH, f.getAbsolutePath());
                    setResult(RESULT_OK, intent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    onError(-2, e.getMessage());
                } finally {
                    Util.closeQuietly(outputStream);
                    // The doodle's callback runs in every case, after the stream is closed.
                    callback.run();
                }
            }

            // Reports RESULT_ERROR and finishes; errorCode and msg are not passed on.
            public void onError(int errorCode, String msg) {
                setResult(RESULT_ERROR);
                finish();
            }
        });

        // The pen canvas's selection callbacks are empty, so selecting there changes no panels.
        mDoodleTouchGestureListener = new DoodleOnTouchGestureListener(mDoodleView, new DoodleOnTouchGestureListener.ISelectionListener() {
                    private IDoodlePen mLastPen = null;
                    private IDoodleColor mLastColor = null;
                    private Float mSize = null;
                    private IDoodleItemListener mIDoodleItemListener = new IDoodleItemListener() {
                        @Override
                        public void onPropertyChanged(int property) {

                        }
                    };

                    @Override
                    public void onSelectedItem(IDoodle doodle, IDoodleSelectableItem newSelectedItem, boolean selected) {
                    }

                    @Override
                    public void onCreateSelectableItem(IDoodle doodle, float x, float y) {
                    }
                }) {
                    @Override
                    public void setSupportScaleItem(boolean support) {
                        super.setSupportScaleItem(support);
                    }
                };
        DoodleTouchDetector mTouchDetector = new DoodleTouchDetector(getApplicationContext(), mDoodleTouchGestureListener);
        mDoodleView.setDefaultTouchDetector(mTouchDetector);

        // The drawing-outside flag and the scale limits come from the default DoodleParams.
        mDoodle.setIsDrawableOutside(mDoodleParams.mIsDrawableOutside);
        mFrameLayout.addView(mDoodleView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mDoodle.setDoodleMinScale(mDoodleParams.mMinScale);
        mDoodle.setDoodleMaxScale(mDoodleParams.mMaxScale);
    }

    /**
     * Cache file name that both crop views use as their output path.
     */
    private static final String SAMPLE_CROPPED_IMAGE_NAME = "CropImage";
    private TransformImageView.TransformImageListener mImageListener = new TransformImageView.TransformImageListener() {
        @Override
        public void onRotate(float currentAngle) {
        }

        @Override
        public void onScale(float currentScale) {
        }

        @Override
        public void onLoadComplete() {
            // Fades the crop view to full opacity over 300 ms once the image has loaded.
            mUCropView.animate().alpha(1).setDuration(300).setInterpolator(new AccelerateInterpolator());
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onLoadFailure(@NonNull Exception e) {
        }

    };
    private TransformImageView.TransformImageListener mImageListener_layer = new TransformImageView.TransformImageListener() {
        @Override
        public void onRotate(float currentAngle) {
        }

        @Override
        public void onScale(float currentScale) {
        }

        @Override
        public void onLoadComplete() {
            mUCropView_layer.animate().alpha(1).setDuration(300).setInterpolator(new AccelerateInterpolator());
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onLoadFailure(@NonNull Exception e) {
        }

    };

    /**
     * Resets the free crop view before a new image is loaded into it.
     */
    private void resetUCropView() {
        mGestureCropImageView.reset();
    }

    private void resetUCropViewLayer() {
        mGestureCropImageView_layer.reset();
    }

    private Uri mImageUri;

    /**
     * Launches the camera to write into a new temporary file. The file's URI is kept in mImageUri,
     * because the result intent is not read for this request. If no file could be created, nothing
     * is launched.
     */
    private void takePhoto() {
        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 创建临时图片文件
        File imageFile = ToolUtil.createImageFile(this);


        if (imageFile != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mImageUri = FileProvider.getUriForFile(this, "evbenor.com.mkslaser.fileprovider", imageFile);
            } else {
                mImageUri = Uri.fromFile(imageFile);
            }

            imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
            startActivityForResult(imageCaptureIntent, Constants.REQUEST_TAKE_PHOTO_CODE);
        }
    }

    /**
     * Opens the gallery under REQUEST_ALBUM_CODE; a launch failure is only logged.
     */
    private void selectPhoto() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, Constants.REQUEST_ALBUM_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a chooser for any openable image under request 103.
     */
    private void selectFile() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");// 设置类型为图片类型
            intent.addCategory(Intent.CATEGORY_OPENABLE); // 可以进行打开操作
            startActivityForResult(Intent.createChooser(intent, "选择图片"), 103);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 103 && resultCode == RESULT_OK) {  //选择文件
            Uri imageUri = data.getData();
            startCrop(imageUri);
        } else if (requestCode == Constants.REQUEST_TAKE_PHOTO_CODE && resultCode == RESULT_OK) {  //摄像头拍照
            if (mImageUri != null) {
                // The captured URI is also stored as a string in shared preferences under
                // PHOTO_PATH_KEY.
                SharedPreferences sharedPreferences = getSharedPreferences("PHOTO_PATH_KEY", MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("PHOTO_PATH_KEY", mImageUri.toString());
                editor.commit();
                startCrop(Uri.parse(mImageUri.toString()));
            }
        } else if (requestCode == Constants.REQUEST_ALBUM_CODE && resultCode == RESULT_OK) {  //选择照片
            Uri imageUri = data.getData();
            startCrop(imageUri);
        } else if (resultCode == RESULT_OK && requestCode == 104) { // 生成二维码
            handleCodeResult(data);
        }
    }

    /**
     * Decodes the image at the URI and adds it directly as a picture 500 wide at (100, 100); no
     * crop screen opens. try-with-resources closes the stream.
     */
    private void startCrop(Uri imageUri) {
        try (InputStream inputStream = getContentResolver().openInputStream(imageUri)) {
            Bitmap mSrcbitmap = BitmapFactory.decodeStream(inputStream);
            if (mSrcbitmap != null) {
                MksDrawBitmap bitmap = new MksDrawBitmap(mksDrawView, mSrcbitmap, 500, 100, 100, NORMAL);
                mksDrawView.addItem(bitmap);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the code image that CodeActivity wrote, given as bitmap_file_path in the result. A
     * missing path, a missing file or an undecodable file adds nothing.
     */
    private void handleCodeResult(Intent data) {
        String bitmapFilePath = data.getStringExtra("bitmap_file_path");
        // 确保文件路径有效
        if (bitmapFilePath != null && new File(bitmapFilePath).exists()) {
            Bitmap mSrcbitmap = BitmapFactory.decodeFile(bitmapFilePath);
            if (mSrcbitmap != null) {
                MksDrawBitmap bitmap = new MksDrawBitmap(mksDrawView, mSrcbitmap, 500, 100, 100, NORMAL);
                mksDrawView.addItem(bitmap);
            }
        }

    }

    /**
     * Writes the bitmap as a lossless PNG named image_ plus the current milliseconds in the app's
     * external pictures directory, and returns a file URI for it.
     */
    private Uri getImageUri(Context context, Bitmap bitmap) {
        // 将 Bitmap 转换为文件
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "image_" + System.currentTimeMillis() + ".png");

        // 写入文件
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 获取 URI
        return Uri.fromFile(file);
    }

    private void handleCropResult(Intent data) {
    }

    /**
     * Highlights the tab at position and clears the rest; -1 clears them all.
     */
    private void choose_button_layout_bitmap(int position) {
        for (int i = 0; i < button_layout_bitmap_list.size(); i++) {
            if (i == position) {
                button_layout_bitmap_list.get(i).setSelected(true);
            } else {
                button_layout_bitmap_list.get(i).setSelected(false);
            }
        }
    }

    /**
     * Same pattern for the size, position and rotation tabs.
     */
    private void choose_button_layout_bitmap_edit(int position) {
        for (int i = 0; i < button_layout_bitmap_edit_list.size(); i++) {
            if (i == position) {
                button_layout_bitmap_edit_list.get(i).setSelected(true);
            } else {
                button_layout_bitmap_edit_list.get(i).setSelected(false);
            }
        }
    }

    /**
     * Shows only the sub-panel at position and fills its fields from the selected item: 0 fills
     * size and lock for pictures, 1 fills position, 3 fills font size. 2 and -1 fill nothing.
     */
    private void choose_layout_bitmap_edit_list(int position) {
        for (int i = 0; i < layout_bitmap_edit_list.size(); i++) {
            if (i == position) {
                layout_bitmap_edit_list.get(i).setVisibility(View.VISIBLE);
            } else {
                layout_bitmap_edit_list.get(i).setVisibility(View.GONE);
            }
        }
        if (position == 0) {
            if (mSelectableItem != null) {
                if (mSelectableItem instanceof MksDrawBitmap) {
                    // These setText calls run without the guard, so the width and height watchers
                    // fire and apply the shown values back to the item.
                    draw_bitmap_edit_width.setText(String.valueOf(mSelectableItem.getWidth() / 4));
                    draw_bitmap_edit_height.setText(String.valueOf(mSelectableItem.getHeight() / 4));
                    draw_bitmap_edit_wh_lock.setSelected(mSelectableItem.getLockWH());
                } else if (mSelectableItem instanceof MksDrawText) {
                }
            }
        } else if (position == 1) {
            if (mSelectableItem != null) {
                // The cast binds before the division, so this is integer division: an x of 803
                // shows 200, and with a grid height of 300 a y of 803 shows 100.
                draw_bitmap_edit_posx.setText(String.valueOf((int) mSelectableItem.getLocation().x / 4));
                draw_bitmap_edit_posy.setText(String.valueOf(mksDrawView.getGridHeight() - ((int) mSelectableItem.getLocation().y / 4)));
            }
        } else if (position == 2) {
            if (mSelectableItem != null) {

            }
        } else if (position == 3) {
            if (mSelectableItem != null) {
                if (mSelectableItem instanceof MksDrawText) {
                    // The guard stops the font-size watcher from writing the shown value back.
                    isUpdatingEdit = true;
                    draw_bitmap_edit_fontsize.setText(String.valueOf((mSelectableItem.getSize()) / 4));
                    isUpdatingEdit = false;
                }
            }
        }
    }

    /**
     * Highlights the chosen shape button; the overlay type itself is set in onClick.
     */
    private void choose_ucrop_layer_list(int position) {
        for (int i = 0; i < ucrop_layer_list.size(); i++) {
            if (i == position) {
                ucrop_layer_list.get(i).setSelected(true);
            } else {
                ucrop_layer_list.get(i).setSelected(false);
            }
        }
    }

    /**
     * Highlights the text tab at position; -1 clears all.
     */
    private void choose_btn_text_edit_list(int position) {
        for (int i = 0; i < btn_text_edit_list.size(); i++) {
            if (i == position) {
                btn_text_edit_list.get(i).setSelected(true);
            } else {
                btn_text_edit_list.get(i).setSelected(false);
            }
        }
    }

    /**
     * Highlights the style button at position.
     */
    private void choose_btn_text_grave_type_list(int position) {
        for (int i = 0; i < btn_text_grave_type_list.size(); i++) {
            if (i == position) {
                btn_text_grave_type_list.get(i).setSelected(true);
            } else {
                btn_text_grave_type_list.get(i).setSelected(false);
            }
        }
    }

    /**
     * Highlights the alignment button at position.
     */
    private void choose_btn_text_align_type_list(int position) {
        for (int i = 0; i < btn_text_align_type_list.size(); i++) {
            if (i == position) {
                btn_text_align_type_list.get(i).setSelected(true);
            } else {
                btn_text_align_type_list.get(i).setSelected(false);
            }
        }
    }

    /**
     * Asks for confirmation in a dialog 90% of the screen wide and 40% high. Only confirming
     * clears the main canvas.
     */
    private void clearDraw() {
        normalDialog = ToolUtil.openDialog(this);
        normalDialog.setTitle(getResources().getString(R.string.drawClearConfirm));
        normalDialog.setCancelText(getResources().getString(R.string.cancel));
        normalDialog.setOtherText(getResources().getString(R.string.confirm));

        // 获取屏幕显示区域大小
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // 设置 NormalDialog 的宽度为屏幕宽度的 90%
        int dialogWidth = (int) (size.x * 0.9F);
        int dialogHeight = (int) (size.y * 0.4F);
        normalDialog.setSize(dialogWidth, dialogHeight);

        normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
            @Override
            public void Cancel() {
                normalDialog.dismiss();
            }

            @Override
            public void Other() {
                normalDialog.dismiss();
                mksDrawView.clear();
            }
        });
        normalDialog.show();
    }

    /**
     * Refuses an empty canvas with a toast. Otherwise it saves, and after saving the UI step moves
     * on to slicing.
     */
    private void next_step() {
        Bitmap cur_bitmap = mksDrawView.getBitmap();
        if (ToolUtil.isEmptyBitmap(cur_bitmap)) {
            Toast.makeText(NewDrawActivity.this, R.string.draw_first, Toast.LENGTH_SHORT).show();
            return;
        }
        save_project(true);
    }

    /**
     * Saves the canvas as a new project named after the current time, on a background thread, and
     * first deletes the project loaded or last saved. A progress dialog that cannot be cancelled
     * stays up until the UI step runs; when next is true, that step also opens slicing.
     */
    private void save_project(boolean next) {
        // The selection is cleared before the worker reads the items and renders the canvas.
        mTouchGestureListener.setSelectedItem(null);
        ProgressDialog progressDialog = new ProgressDialog(NewDrawActivity.this);
        progressDialog.setMessage("正在保存...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Each save gets a new single-thread executor. shutdown right after execute lets the
        // queued task finish and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // The name follows the pattern yyyyMMdd_HHmmssSSS, the current time down to
            // milliseconds.
            String projectName = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
            // 清理旧项目和文件
            if (currentProjectName != null && !currentProjectName.isEmpty()) {
                // The old thumbnail and every object's source and displayed image files are
                // deleted, then the stored record. This happens before anything new is written, so
                // a save that writes nothing still removes the old project.
                if (loadedProject != null) {
                    if (loadedProject.info.thumbnailPath != null && !loadedProject.info.thumbnailPath.isEmpty()) {
                        ToolUtil.deleteImageFromPath(loadedProject.info.thumbnailPath);
                    }
                    for (DrawObject obj : loadedProject.objects) {
                        if (obj.mSrcBitmapPath != null && !obj.mSrcBitmapPath.isEmpty()) {
                            ToolUtil.deleteImageFromPath(obj.mSrcBitmapPath);
                        }
                        if (obj.mBitmapPath != null && !obj.mBitmapPath.isEmpty()) {
                            ToolUtil.deleteImageFromPath(obj.mBitmapPath);
                        }
                    }
                }
                DrawStorage.deleteProject(this, currentProjectName);
            }
            List<MksDrawItem> allItem = mksDrawView.getAllItem();
            Bitmap bitmap = mksDrawView.getBitmap();
            // With no items, or a blank rendered canvas, nothing is written, but the success toast
            // below is still shown.
            if (allItem.size() > 0 && !ToolUtil.isEmptyBitmap(bitmap)) {
                // Only pictures and text are added to objects; other item types are not saved.
                List<DrawObject> objects = new ArrayList<>();
                for (int i = 0; i < allItem.size(); i++) {
                    MksDrawItem mksDrawItem = allItem.get(i);
                    DrawObject obj = new DrawObject();
                    // Each save gives every object a new random id.
                    obj.id = UUID.randomUUID().toString();
                    obj.mItemRotate = mksDrawItem.getItemRotate();
                    obj.mLocationX = mksDrawItem.getLocation().x;
                    obj.mLocationY = mksDrawItem.getLocation().y;
                    // Common geometry is copied for every item; for text, width and height are
                    // overwritten further down.
                    obj.mSize = mksDrawItem.getSize();
                    obj.mWidth = mksDrawItem.getWidth();
                    obj.mHeight = mksDrawItem.getHeight();
                    Log.d("TAG", "save_project: getWidth=" + mksDrawItem.getWidth() + ",getHeight=" + mksDrawItem.getHeight() + ",mSize" + (mksDrawItem.getSize()));
                    obj.mLockWH = mksDrawItem.getLockWH();
                    obj.mPivotX = mksDrawItem.getPivotX();
                    obj.mPivotY = mksDrawItem.getPivotY();
                    obj.mScale = mksDrawItem.getScale();
                    // Pictures store two files, the source bitmap and the displayed result of
                    // filters, crops and flips. A failed write leaves that path unset, and
                    // initProject then cannot restore the image.
                    if (mksDrawItem instanceof MksDrawBitmap) {
                        obj.mDrawObjectType = 0;
                        MksDrawBitmap mksDrawBitmap = (MksDrawBitmap) mksDrawItem;
                        // 保存 mSrcBitmap
                        String srcBitmapPath = ToolUtil.saveBitmapToFile(this, mksDrawBitmap.getSrcBitmap());
                        if (srcBitmapPath != null) {
                            obj.mSrcBitmapPath = srcBitmapPath;
                        }
                        // 保存 mBitmap
                        String bitmapPath = ToolUtil.saveBitmapToFile(this, mksDrawBitmap.getBitmap());
                        if (bitmapPath != null) {
                            obj.mBitmapPath = bitmapPath;
                        }
                        objects.add(obj);
                    } else if (mksDrawItem instanceof MksDrawText) {
                        obj.mDrawObjectType = 1;
                        MksDrawText mksDrawText = (MksDrawText) mksDrawItem;
                        // 更新 obj 的 width 和 height 为边界矩形的宽高，确保与加载后的一致
                        obj.mWidth = mksDrawText.getBounds().width();
                        obj.mHeight = mksDrawText.getBounds().height();
                        obj.mText = mksDrawText.getText();
                        obj.mFontFamily = mksDrawText.getFontFamily();
                        obj.mIsItalic = mksDrawText.getIsItalic();
                        obj.mIsMirrorHorizontal = mksDrawText.getMirrorHorizontal();
                        obj.mIsMirrorVertical = mksDrawText.getMirrorVertical();
                        // Enums are saved by their ordinal. Reordering TextStyleType or the
                        // alignment enum changes what old projects load as.
                        obj.mTextStyleType = mksDrawText.getTextStyleType().ordinal();
                        obj.mHorizontalAlign = mksDrawText.getHorizontalAlign().ordinal();
                        objects.add(obj);
                    }
                }
                // The project record is written only when a thumbnail file could be saved.
                String thumbnailPath = ToolUtil.saveBitmapToFile(this, bitmap);
                // Only after a successful write does the new project become the one the next save
                // replaces.
                if (thumbnailPath != null) {
                    ProjectInfo info = new ProjectInfo(projectName, thumbnailPath);
                    DrawProject project = new DrawProject(info, objects);
                    DrawStorage.saveProject(this, project);
                    currentProjectName = projectName;
                    loadedProject = project;
                }
            }
            // If the screen has been paused, the UI step waits for onResume.
            Runnable uiStep = () -> {
                // Runs on the UI thread. It closes the dialog and shows the saved toast in every
                // case, even when nothing was written.
                progressDialog.dismiss();
                Toast.makeText(NewDrawActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                if (next) {
                    // For next, the current canvas is also written as an image with quality
                    // argument 100. Its path, the project name and from = 0 go to
                    // NewSliceSettingsActivity. A null path stops here, and the project name is
                    // passed whether or not a record was written.
                    String savePath = ToolUtil.saveImage(this, mksDrawView.getBitmap(), 100);
                    if (savePath != null) {
                        Intent intent = new Intent(this, NewSliceSettingsActivity.class);
                        intent.putExtra("from", "0");
                        intent.putExtra("path", savePath);
                        intent.putExtra("projectName", projectName);
                        startActivity(intent);
                    }
                }
            };
            // Posted to the UI thread. If the screen is paused or destroyed by then, the step
            // waits in pendingSaveStep for onResume.
            runOnUiThread(() -> {
                if (isActive) {
                    uiStep.run();
                } else {
                    pendingSaveStep = uiStep;
                }
            });
        });
        executor.shutdown();
    }

    /**
     * Returns to the main toolbar by hiding every picture, text and edit sub-panel and the text
     * entry panel. The library and pen panels are left as they are.
     */
    private void clearAllEditLayout() {
        button_layout.setVisibility(View.VISIBLE);
        button_layout_bitmap_layout.setVisibility(View.GONE);
        button_layout_bitmap_fit.setVisibility(View.GONE);
        button_layout_bitmap_set.setVisibility(View.GONE);
        button_layout_bitmap_crop.setVisibility(View.GONE);
        button_layout_bitmap_layer.setVisibility(View.GONE);
        button_layout_bitmap.setVisibility(View.GONE);
        button_layout_edit_layout.setVisibility(View.GONE);
        button_layout_bitmap_edit_rotate.setVisibility(View.GONE);
        button_layout_bitmap_edit_pos.setVisibility(View.GONE);
        button_layout_bitmap_edit_size.setVisibility(View.GONE);
        button_layout_bitmap_edit_fontsize.setVisibility(View.GONE);
        button_layout_bitmap_edit.setVisibility(View.GONE);

        button_layout_text_layout.setVisibility(View.GONE);
        button_layout_text_grave_layout.setVisibility(View.GONE);
        button_layout_text_font_layout.setVisibility(View.GONE);
        button_layout_text_align_layout.setVisibility(View.GONE);
        layout_add_text.setVisibility(View.GONE);
    }

    /**
     * Dispatches every registered click by its view id.
     */
    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.lib_back_btn) {
            layout_add_lib.setVisibility(View.GONE);
        } else if (id == R.id.re_back_btn) {
            finish();
        } else if (id == R.id.save_btn) {
            save_project(false);
        } else if (id == R.id.clear_btn) {
            clearDraw();
        } else if (id == R.id.undo_btn) {
            // Undo and redo act on the main canvas, not on the pen canvas.
            mksDrawView.undo();
        } else if (id == R.id.redo_btn) {
            mksDrawView.redo(1);
        } else if (id == R.id.next_btn) {
            next_step();
        } else if (id == R.id.btn_add_photo) {
            // The add buttons keep the text, library and pen panels mutually exclusive; photo and
            // code additionally show a popup.
            layout_add_text.setVisibility(View.GONE);
            layout_add_lib.setVisibility(View.GONE);
            layout_pen_layout.setVisibility(View.GONE);
            if (drawAddPicPopupWindow != null) {
                drawAddPicPopupWindow.showPopupWindow(button_layout);
            }
        } else if (id == R.id.btn_add_text) {
            layout_add_text.setVisibility(View.VISIBLE);
            layout_add_lib.setVisibility(View.GONE);
            layout_pen_layout.setVisibility(View.GONE);
        } else if (id == R.id.btn_add_lib) {
            layout_add_text.setVisibility(View.GONE);
            layout_add_lib.setVisibility(View.VISIBLE);
            layout_pen_layout.setVisibility(View.GONE);
        } else if (id == R.id.btn_add_pen) {
            layout_add_text.setVisibility(View.GONE);
            layout_add_lib.setVisibility(View.GONE);
            // Opening the pen panel wipes the previous doodle, leaves edit mode, and resets to a
            // black freehand brush at the remembered size.
            layout_pen_layout.setVisibility(View.VISIBLE);
            // 清理画布
            mDoodle.clear();
            mDoodleView.setEditMode(false);
            mDoodle.setShape(HAND_WRITE);
            mDoodle.setPen(BRUSH);
            mDoodle.setSize(penIndex);
        } else if (id == R.id.btn_add_code) {
            layout_add_text.setVisibility(View.GONE);
            layout_add_lib.setVisibility(View.GONE);
            layout_pen_layout.setVisibility(View.GONE);
            if (newDrawAddCodePopupWindow != null) {
                newDrawAddCodePopupWindow.showPopupWindow(button_layout);
            }
        } else if (id == R.id.btn_bitmap_edit) {
            // Shows the edit sub-toolbar with no numeric panel or tab highlighted.
            button_layout_edit_layout.setVisibility(View.VISIBLE);
            button_layout_bitmap_edit.setVisibility(View.VISIBLE);
            button_layout_bitmap_fit.setVisibility(View.GONE);
            button_layout_bitmap_set.setVisibility(View.GONE);
            button_layout_bitmap_crop.setVisibility(View.GONE);
            button_layout_bitmap_layer.setVisibility(View.GONE);

            choose_layout_bitmap_edit_list(-1);
            choose_button_layout_bitmap_edit(-1);
            choose_button_layout_bitmap(0);
        } else if (id == R.id.btn_bitmap_fit) {
            button_layout_edit_layout.setVisibility(View.GONE);
            button_layout_bitmap_edit.setVisibility(View.GONE);
            button_layout_bitmap_fit.setVisibility(View.VISIBLE);
            button_layout_bitmap_set.setVisibility(View.GONE);
            button_layout_bitmap_crop.setVisibility(View.GONE);
            button_layout_bitmap_layer.setVisibility(View.GONE);
            choose_layout_bitmap_edit_list(-1);
            choose_button_layout_bitmap_edit(-1);
            choose_button_layout_bitmap(1);
        } else if (id == R.id.btn_bitmap_set) {
            button_layout_edit_layout.setVisibility(View.GONE);
            button_layout_bitmap_edit.setVisibility(View.GONE);
            button_layout_bitmap_fit.setVisibility(View.GONE);
            button_layout_bitmap_set.setVisibility(View.VISIBLE);
            button_layout_bitmap_crop.setVisibility(View.GONE);
            button_layout_bitmap_layer.setVisibility(View.GONE);
            choose_button_layout_bitmap(2);
            // The sliders are synced to the picture's stored values. When the value changes,
            // setProgress fires onProgressChanged, which updates the labels. It does not fire
            // onStopTrackingTouch, so the picture is not rebuilt.
            if (mSelectableItem != null) {
                if (mSelectableItem instanceof MksDrawBitmap) {
                    int brightness = ((MksDrawBitmap) mSelectableItem).getBrightness();
                    int contrast = ((MksDrawBitmap) mSelectableItem).getContrast();
                    seekBar_brightness_val.setText(brightness + "%");
                    seekBar_brightness.setProgress(brightness);
                    seekBar_contrast_val.setText(contrast + "%");
                    seekBar_contrast.setProgress(contrast);
                }
            }
        } else if (id == R.id.btn_bitmap_crop) {
            button_layout_edit_layout.setVisibility(View.GONE);
            button_layout_bitmap_edit.setVisibility(View.GONE);
            button_layout_bitmap_fit.setVisibility(View.GONE);
            button_layout_bitmap_set.setVisibility(View.GONE);
            button_layout_bitmap_crop.setVisibility(View.VISIBLE);
            button_layout_bitmap_layer.setVisibility(View.GONE);

            choose_button_layout_bitmap(3);
            try {
                if (mSelectableItem != null) {
                    if (mSelectableItem instanceof MksDrawBitmap) {
                        // Loads the displayed bitmap into the reset crop view with free-style
                        // cropping; output goes to the shared cache file.
                        Bitmap bitmap = ((MksDrawBitmap) mSelectableItem).getBitmap();
                        resetUCropView();
                        mGestureCropImageView.setImageBitmap(bitmap);
                        mGestureCropImageView.setImageOutputPath(Uri.fromFile(new File(getCacheDir(), SAMPLE_CROPPED_IMAGE_NAME)).getPath());
                        mOverlayView.setFreestyleCropEnabled(true);
                    }
                }
            } catch (Exception e) {
                // Any failure here is rethrown as an unchecked exception out of the click handler.
                throw new RuntimeException(e);
            }
        } else if (id == R.id.btn_bitmap_layer) {
            button_layout_edit_layout.setVisibility(View.GONE);
            button_layout_bitmap_edit.setVisibility(View.GONE);
            button_layout_bitmap_fit.setVisibility(View.GONE);
            button_layout_bitmap_set.setVisibility(View.GONE);
            button_layout_bitmap_crop.setVisibility(View.GONE);
            button_layout_bitmap_layer.setVisibility(View.VISIBLE);
            choose_button_layout_bitmap(4);
            try {
                if (mSelectableItem != null) {
                    if (mSelectableItem instanceof MksDrawBitmap) {
                        Bitmap bitmap = ((MksDrawBitmap) mSelectableItem).getBitmap();
                        resetUCropViewLayer();
                        mGestureCropImageView_layer.setImageBitmap(bitmap);
                        mGestureCropImageView_layer.setImageOutputPath(Uri.fromFile(new File(getCacheDir(), SAMPLE_CROPPED_IMAGE_NAME)).getPath());
                        mOverlayView_layer.setFreestyleCropEnabled(true);
                        // The shape crop hides the rectangular frame, so only the shape outline
                        // shows.
                        mOverlayView_layer.setShowCropFrame(false);
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else if (id == R.id.btn_bitmap_edit_size) {
            // The size tab opens the picture size panel (0) or the text font-size panel (3), but
            // it highlights tab 0 in both cases.
            if (mSelectableItem != null) {
                if (mSelectableItem instanceof MksDrawBitmap) {
                    choose_layout_bitmap_edit_list(0);
                } else if (mSelectableItem instanceof MksDrawText) {
                    choose_layout_bitmap_edit_list(3);
                }
            }

            choose_button_layout_bitmap_edit(0);
        } else if (id == R.id.btn_bitmap_edit_pos) {
            choose_layout_bitmap_edit_list(1);
            choose_button_layout_bitmap_edit(1);
        } else if (id == R.id.btn_bitmap_edit_rotate) {
            choose_layout_bitmap_edit_list(2);
            choose_button_layout_bitmap_edit(2);
        } else if (id == R.id.btn_bitmap_edit_rotate_clockwise) {
            if (mSelectableItem != null) {
                if (mSelectableItem instanceof MksDrawBitmap || mSelectableItem instanceof MksDrawText) {
                    // The new angle is the current angle truncated to an int plus the step in the
                    // rotation field, truncated again: 30.7 with a step of 15 gives 45. An empty
                    // field does nothing, and the angle is not wrapped here.
                    float itemRotate = mSelectableItem.getItemRotate();
                    int rotate_val = (int) itemRotate;
                    String rotate_val_txt = draw_bitmap_edit_rotate.getText().toString().trim();
                    if (rotate_val_txt.isEmpty()) {
                        return;
                    }
                    float newRotate = rotate_val + Float.parseFloat(rotate_val_txt);
                    rotate_val = (int) newRotate;
                    mSelectableItem.setItemRotate(rotate_val);
                }
            }
        } else if (id == R.id.btn_bitmap_edit_rotate_anticlockwise) {
            if (mSelectableItem != null) {
                if (mSelectableItem instanceof MksDrawBitmap || mSelectableItem instanceof MksDrawText) {
                    float itemRotate = mSelectableItem.getItemRotate();
                    int rotate_val = (int) itemRotate;
                    String rotate_val_txt = draw_bitmap_edit_rotate.getText().toString().trim();
                    if (rotate_val_txt.isEmpty()) {
                        return;
                    }
                    // Subtracts the step: 30 with a step of 15 gives 15, and 10 with a step of 15
                    // gives -5.
                    float newRotate = rotate_val - Float.parseFloat(rotate_val_txt);
                    rotate_val = (int) newRotate;
                    mSelectableItem.setItemRotate(rotate_val);
                }
            }
        } else if (id == R.id.btn_bitmap_edit_horizontal) {
            // A flip closes any open numeric panel.
            choose_layout_bitmap_edit_list(-1);
            choose_button_layout_bitmap_edit(-1);

            if (mSelectableItem != null) {
                if (mSelectableItem instanceof MksDrawBitmap) {
                    Bitmap bitmap = ((MksDrawBitmap) mSelectableItem).getBitmap();
                    // For a picture, the displayed bitmap is replaced with a mirrored copy; for
                    // text, the mirror flag is toggled.
                    bitmap = BitmapUtils.flipBitmapHorizontal(bitmap);
                    ((MksDrawBitmap) mSelectableItem).setBitmap(bitmap);
                } else if (mSelectableItem instanceof MksDrawText) {
                    boolean mirrorHorizontal = ((MksDrawText) mSelectableItem).getMirrorHorizontal();
                    ((MksDrawText) mSelectableItem).setMirrorHorizontal(!mirrorHorizontal);
                }
            }
        } else if (id == R.id.btn_bitmap_edit_vertical) {
            choose_layout_bitmap_edit_list(-1);
            choose_button_layout_bitmap_edit(-1);

            if (mSelectableItem != null) {
                if (mSelectableItem instanceof MksDrawBitmap) {
                    Bitmap bitmap = ((MksDrawBitmap) mSelectableItem).getBitmap();
                    bitmap = BitmapUtils.flipBitmapVertical(bitmap);
                    ((MksDrawBitmap) mSelectableItem).setBitmap(bitmap);
                } else if (mSelectableItem instanceof MksDrawText) {
                    boolean mirrorVertical = ((MksDrawText) mSelectableItem).getMirrorVertical();
                    ((MksDrawText) mSelectableItem).setMirrorVertical(!mirrorVertical);
                }
            }
        } else if (id == R.id.button_layout_bitmap_crop_cancel) {
            // Cancel only hides the panels; the picture stays unchanged.
            button_layout_bitmap_edit.setVisibility(View.GONE);
            button_layout_bitmap_fit.setVisibility(View.GONE);
            button_layout_bitmap_set.setVisibility(View.GONE);
            button_layout_bitmap_crop.setVisibility(View.GONE);
            button_layout_bitmap_layer.setVisibility(View.GONE);
        } else if (id == R.id.button_layout_bitmap_crop_ok) {
            button_layout_bitmap_edit.setVisibility(View.GONE);
            button_layout_bitmap_fit.setVisibility(View.GONE);
            button_layout_bitmap_set.setVisibility(View.GONE);
            button_layout_bitmap_crop.setVisibility(View.GONE);
            button_layout_bitmap_layer.setVisibility(View.GONE);

            if (mSelectableItem != null) {
                if (mSelectableItem instanceof MksDrawBitmap) {
                    Bitmap bitmap = ((MksDrawBitmap) mSelectableItem).getBitmap();
                    // Crops the displayed bitmap with the overlay's shape. The crop view answers
                    // either with a bitmap or with a file URI plus its bounds.
                    mGestureCropImageView.cropImage(bitmap, mOverlayView.getOverlayType(), new BitmapCropCallback() {
                        @Override
                        public void onBitmapCropped(Bitmap bitmap) {
                            if (bitmap != null) {
                                ((MksDrawBitmap) mSelectableItem).setBitmap(bitmap);
                                ((MksDrawBitmap) mSelectableItem).setSrcBitmap(bitmap);
                            }
                        }

                        @Override
                        public void onBitmapCropped(Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight) {
                            if (resultUri != null) {
                                try (InputStream inputStream = getContentResolver().openInputStream(resultUri)) {
                                    Bitmap mSrcbitmap = BitmapFactory.decodeStream(inputStream);
                                    if (mSrcbitmap != null) {
                                        ((MksDrawBitmap) mSelectableItem).setBitmap(mSrcbitmap);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(NewDrawActivity.this, R.string.optFail, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onCropFailure(Throwable t) {
                        }
                    });
                }
            }
        } else if (id == R.id.button_layout_bitmap_layer_cancel) {
            button_layout_bitmap_edit.setVisibility(View.GONE);
            button_layout_bitmap_fit.setVisibility(View.GONE);
            button_layout_bitmap_set.setVisibility(View.GONE);
            button_layout_bitmap_crop.setVisibility(View.GONE);
            button_layout_bitmap_layer.setVisibility(View.GONE);
        } else if (id == R.id.button_layout_bitmap_layer_ok) {
            button_layout_bitmap_edit.setVisibility(View.GONE);
            button_layout_bitmap_fit.setVisibility(View.GONE);
            button_layout_bitmap_set.setVisibility(View.GONE);
            button_layout_bitmap_crop.setVisibility(View.GONE);
            button_layout_bitmap_layer.setVisibility(View.GONE);

            if (mSelectableItem != null) {
                if (mSelectableItem instanceof MksDrawBitmap) {
                    Bitmap bitmap = ((MksDrawBitmap) mSelectableItem).getBitmap();
                    // Same as the free crop, but uses the shape chosen on the shape panel.
                    mGestureCropImageView_layer.cropImage(bitmap, mOverlayView_layer.getOverlayType(), new BitmapCropCallback() {
                        @Override
                        public void onBitmapCropped(Bitmap bitmap) {
                            if (bitmap != null) {
                                ((MksDrawBitmap) mSelectableItem).setBitmap(bitmap);
                                ((MksDrawBitmap) mSelectableItem).setSrcBitmap(bitmap);
                            }
                        }

                        @Override
                        public void onBitmapCropped(Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight) {
                            if (resultUri != null) {
                                try (InputStream inputStream = getContentResolver().openInputStream(resultUri)) {
                                    Bitmap mSrcbitmap = BitmapFactory.decodeStream(inputStream);
                                    if (mSrcbitmap != null) {
                                        ((MksDrawBitmap) mSelectableItem).setBitmap(mSrcbitmap);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(NewDrawActivity.this, R.string.optFail, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onCropFailure(Throwable t) {
                        }
                    });
                }
            }
        } else if (id == R.id.ucrop_layer_Rectangle) {
            choose_ucrop_layer_list(0);
            if (mSelectableItem != null) {
                if (mSelectableItem instanceof MksDrawBitmap) {
                    // The shape buttons change only the overlay; the picture itself changes on OK.
                    mOverlayView_layer.setOverlayType(OverlayView.OverlayType.Rectangle);
                }
            }
        } else if (id == R.id.ucrop_layer_Round) {
            choose_ucrop_layer_list(1);
            if (mSelectableItem != null) {
                if (mSelectableItem instanceof MksDrawBitmap) {
                    mOverlayView_layer.setOverlayType(OverlayView.OverlayType.Round);
                }
            }
        } else if (id == R.id.ucrop_layer_Triangle) {
            choose_ucrop_layer_list(2);
            if (mSelectableItem != null) {
                if (mSelectableItem instanceof MksDrawBitmap) {
                    mOverlayView_layer.setOverlayType(OverlayView.OverlayType.Triangle);
                }
            }
        } else if (id == R.id.ucrop_layer_Star) {
            choose_ucrop_layer_list(3);
            if (mSelectableItem != null) {
                if (mSelectableItem instanceof MksDrawBitmap) {
                    mOverlayView_layer.setOverlayType(OverlayView.OverlayType.Star);
                }
            }
        } else if (id == R.id.ucrop_layer_Heart) {
            choose_ucrop_layer_list(4);
            if (mSelectableItem != null) {
                if (mSelectableItem instanceof MksDrawBitmap) {
                    mOverlayView_layer.setOverlayType(OverlayView.OverlayType.Heart);
                }
            }
        } else if (id == R.id.button_text_cancel) {
            layout_add_text.setVisibility(View.GONE);
        } else if (id == R.id.button_text_ok) {
            // Trimmed, non-empty text becomes a black text item of size 120 at (100, 100), and
            // that item is selected right away.
            layout_add_text.setVisibility(View.GONE);
            String text = add_text_edittext.getText().toString().trim();
            if (!text.isEmpty()) {
                // handle text input
                Log.d("TAG", "onClick: text=" + text);
                MksDrawText textview = new MksDrawText(mksDrawView, text, 120, new DoodleColor(Color.BLACK), 100, 100);
                textview.setIsItalic(false);
                mksDrawView.addItem(textview);
                mTouchGestureListener.setSelectedItem(textview);
            }
            // Focus is dropped in both cases; the entered text stays in the field.
            add_text_edittext.clearFocus();
        } else if (id == R.id.btn_text_edit) {
            // Text uses the same edit sub-toolbar as pictures; its size tab leads to the font-size
            // panel.
            button_layout_edit_layout.setVisibility(View.VISIBLE);
            button_layout_bitmap_edit.setVisibility(View.VISIBLE);

            button_layout_text_grave_layout.setVisibility(View.GONE);
            button_layout_text_font_layout.setVisibility(View.GONE);
            button_layout_text_align_layout.setVisibility(View.GONE);
            choose_btn_text_edit_list(0);
        } else if (id == R.id.btn_text_grave) {
            button_layout_edit_layout.setVisibility(View.GONE);
            button_layout_bitmap_edit.setVisibility(View.GONE);
            button_layout_text_grave_layout.setVisibility(View.VISIBLE);
            button_layout_text_font_layout.setVisibility(View.GONE);
            button_layout_text_align_layout.setVisibility(View.GONE);
            choose_btn_text_edit_list(1);
            if (mSelectableItem != null) {
                if (mSelectableItem instanceof MksDrawText) {
                    // Highlights the style button that matches the text's current style. Any other
                    // style leaves the buttons as they were.
                    MksDrawText.TextStyleType textStyleType = ((MksDrawText) mSelectableItem).getTextStyleType();
                    if (textStyleType == MksDrawText.TextStyleType.STROKE_ONLY) {
                        choose_btn_text_grave_type_list(0);
                    } else if (textStyleType == MksDrawText.TextStyleType.FILL) {
                        choose_btn_text_grave_type_list(1);
                    } else if (textStyleType == MksDrawText.TextStyleType.HOLLOW_DASHED) {
                        choose_btn_text_grave_type_list(2);
                    }
                }
            }
        } else if (id == R.id.btn_text_font) {
            button_layout_edit_layout.setVisibility(View.GONE);
            button_layout_bitmap_edit.setVisibility(View.GONE);
            button_layout_text_grave_layout.setVisibility(View.GONE);
            button_layout_text_font_layout.setVisibility(View.VISIBLE);
            button_layout_text_align_layout.setVisibility(View.GONE);
            choose_btn_text_edit_list(2);
            if (mSelectableItem != null) {
                if (mSelectableItem instanceof MksDrawText) {
                    // Highlights the font row at the text's font family index.
                    mFontAdapter.setSelectedPosition(((MksDrawText) mSelectableItem).getFontFamily());
                    mFontAdapter.notifyDataSetChanged();
                }
            }
        } else if (id == R.id.btn_text_alignment) {
            button_layout_edit_layout.setVisibility(View.GONE);
            button_layout_bitmap_edit.setVisibility(View.GONE);
            button_layout_text_grave_layout.setVisibility(View.GONE);
            button_layout_text_font_layout.setVisibility(View.GONE);
            button_layout_text_align_layout.setVisibility(View.VISIBLE);
            choose_btn_text_edit_list(3);
        } else if (id == R.id.btn_text_edit_italic) {
            if (mSelectableItem != null) {
                if (mSelectableItem instanceof MksDrawText) {
                    // Toggles italic on the selected text.
                    boolean isItalic = ((MksDrawText) mSelectableItem).getIsItalic();
                    ((MksDrawText) mSelectableItem).setIsItalic(!isItalic);
                }
            }
        } else if (id == R.id.btn_text_grave_type0) {
            // The style buttons update the highlight even when no text is selected.
            choose_btn_text_grave_type_list(0);
            if (mSelectableItem != null) {
                if (mSelectableItem instanceof MksDrawText) {
                    ((MksDrawText) mSelectableItem).setTextStyleType(MksDrawText.TextStyleType.STROKE_ONLY);
                }
            }
        } else if (id == R.id.btn_text_grave_type1) {
            choose_btn_text_grave_type_list(1);
            if (mSelectableItem != null) {
                if (mSelectableItem instanceof MksDrawText) {
                    ((MksDrawText) mSelectableItem).setTextStyleType(MksDrawText.TextStyleType.FILL);

                }
            }
        } else if (id == R.id.btn_text_grave_type2) {
            choose_btn_text_grave_type_list(2);
            if (mSelectableItem != null) {
                if (mSelectableItem instanceof MksDrawText) {
                    ((MksDrawText) mSelectableItem).setTextStyleType(MksDrawText.TextStyleType.HOLLOW_DASHED);
                }
            }
        } else if (id == R.id.btn_text_align_type0) {
            // Alignment values 0, 1 and 2 go to the text unchanged. Opening the alignment panel
            // does not read the highlight back from the text.
            choose_btn_text_align_type_list(0);
            if (mSelectableItem != null) {
                if (mSelectableItem instanceof MksDrawText) {
                    ((MksDrawText) mSelectableItem).setHorizontalAlign(0);
                }
            }
        } else if (id == R.id.btn_text_align_type1) {
            choose_btn_text_align_type_list(1);
            if (mSelectableItem != null) {
                if (mSelectableItem instanceof MksDrawText) {
                    ((MksDrawText) mSelectableItem).setHorizontalAlign(1);
                }
            }
        } else if (id == R.id.btn_text_align_type2) {
            choose_btn_text_align_type_list(2);
            if (mSelectableItem != null) {
                if (mSelectableItem instanceof MksDrawText) {
                    ((MksDrawText) mSelectableItem).setHorizontalAlign(2);
                }
            }
        } else if (id == R.id.btn_pen_clean) {
            // Clears the pen canvas only.
            mDoodle.clear();
        } else if (id == R.id.btn_pen_cancel) {
            layout_pen_layout.setVisibility(View.GONE);
        } else if (id == R.id.btn_pen_ok) {
            // The panel is hidden before the empty check, so an empty doodle closes it with a
            // toast and adds nothing.
            layout_pen_layout.setVisibility(View.GONE);
            // 获取涂鸦视图的Bitmap
            Bitmap doodleBitmap = mDoodle.getDoodleBitmap();
            if (ToolUtil.isEmptyBitmap(doodleBitmap)) {
                Toast.makeText(NewDrawActivity.this, R.string.draw_first, Toast.LENGTH_SHORT).show();
                return;
            }
            // Trims the doodle to its drawn content and passes it through removeWhiteBackground.
            // The result is added as a picture 500 wide at (100, 100).
            Bitmap bitmap = ToolUtil.getContentBitmap(doodleBitmap);
            // 去除白色背景
            bitmap = ToolUtil.removeWhiteBackground(bitmap);
            if (bitmap != null) {
                MksDrawBitmap mksDrawBitmap = new MksDrawBitmap(mksDrawView, bitmap, 500, 100, 100, NORMAL);
                mksDrawView.addItem(mksDrawBitmap);
            }
        } else if (id == R.id.draw_bitmap_edit_wh_lock) {
            // Switching the lock off only clears the item's flag. For a picture with a non-empty
            // width field, switching it on also resizes the picture to that width, keeping the
            // bitmap's aspect ratio.
            if (draw_bitmap_edit_wh_lock.isSelected()) {
                draw_bitmap_edit_wh_lock.setSelected(false);
                mSelectableItem.setLockWH(false);
            } else {
                draw_bitmap_edit_wh_lock.setSelected(true);
                if (mSelectableItem != null) {
                    if (mSelectableItem instanceof MksDrawBitmap) {
                        mSelectableItem.setLockWH(true);
                        if (mSelectableItem.getLockWH()) {
                            String widthStr = draw_bitmap_edit_width.getText().toString().trim();
                            if (widthStr.isEmpty()) {
                                return;
                            }
                            if (widthStr.length() > 0) {
                                float width = Float.parseFloat(widthStr);
                                Bitmap bitmap = ((MksDrawBitmap) mSelectableItem).getBitmap();
                                // 高按照百分比缩放为height
                                // 原始宽度、原始高度
                                int original_width = bitmap.getWidth();
                                int original_height = bitmap.getHeight();
                                // 计算比例
                                int height = (int) (width * original_height / original_width);
                                // Here the field value is in display units: a width of 100 on an
                                // 800 x 600 bitmap puts 75 in the height field and sets the item
                                // to 400 x 300 drawing units.
                                isUpdatingEdit = true;
                                draw_bitmap_edit_height.setText(Integer.toString(height));
                                isUpdatingEdit = false;
                                // 输入框数值为显示单位，需乘以 4 换算为绘制尺寸
                                mSelectableItem.setWidthHeight(width * 4, height * 4);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Rebuilds the selected picture from its source bitmap: brightness and contrast first, then
     * the filter at position. The filter is recorded so the sliders can run it again. Positions
     * outside 0 to 4 leave the picture as it is.
     */
    private void filerImage(int position) {
        if (mSelectableItem == null) {
            return;
        }
        if (mSelectableItem instanceof MksDrawBitmap) {
            Bitmap bitmap = ((MksDrawBitmap) mSelectableItem).getSrcBitmap();
            // Brightness progress 100 maps to an offset of 0, and contrast 50 maps to a factor of
            // 1.0. Progress 150 gives +50, and contrast 25 gives 0.5.
            float bright = (((MksDrawBitmap) mSelectableItem).getBrightness()) - 100;
            float contrast = ((float) ((MksDrawBitmap) mSelectableItem).getContrast()) / 50F;
            bitmap = BeautyUtil.beautyImageTestb(bitmap, contrast, bright);
            // Position 0 keeps only the brightness and contrast adjustment.
            if (position == 0) { // 原图
                ((MksDrawBitmap) mSelectableItem).setBitmap(bitmap);
                ((MksDrawBitmap) mSelectableItem).setBitmapFilter(MksDrawBitmap.BitmapFilter.ORIGINALFILTER);
            } else if (position == 1) { // 灰白
                Bitmap nb = BeautyUtil.beautyImage(bitmap, "black");
                ((MksDrawBitmap) mSelectableItem).setBitmap(nb);
                ((MksDrawBitmap) mSelectableItem).setBitmapFilter(MksDrawBitmap.BitmapFilter.GRAYFILTER);
            } else if (position == 2) { // 黑白
                // Black and white using a threshold of 128 together with the same contrast and
                // brightness values.
                Bitmap nb = BeautyUtil.bwImage(bitmap, 128f, contrast, bright, false);
                ((MksDrawBitmap) mSelectableItem).setBitmap(nb);
                ((MksDrawBitmap) mSelectableItem).setBitmapFilter(MksDrawBitmap.BitmapFilter.BLACKFILTER);
            } else if (position == 3) { // 素描
                Bitmap nb = BeautyUtil.testGaussBlur(bitmap, 10, 10);
                ((MksDrawBitmap) mSelectableItem).setBitmap(nb);
                ((MksDrawBitmap) mSelectableItem).setBitmapFilter(MksDrawBitmap.BitmapFilter.GAUSSBLURFILTER);
            } else if (position == 4) {
                Bitmap nb = BeautyUtil.convertGreyImgByFloyd(bitmap);
                ((MksDrawBitmap) mSelectableItem).setBitmap(nb);
                ((MksDrawBitmap) mSelectableItem).setBitmapFilter(MksDrawBitmap.BitmapFilter.DITHERFILTER);
            }
        }
    }

    @Override
    public void onItemClick(String data, int position) {
        Log.d("TAG", "onItemClick: msg=" + data + ",position=" + position);
        if (mSelectableItem == null) {
            return;
        }
        if (mSelectableItem instanceof MksDrawBitmap) {
            filerImage(position);
        }
    }

    /**
     * Pen canvas view that keeps the brush black and clears the main canvas selection on undo,
     * clear and edit-mode changes.
     */
    private class DoodleViewWrapper extends DoodleView {
        public DoodleViewWrapper(Context context, boolean optimizeDrawing, IDoodleListener doodleListener) {
            super(context, optimizeDrawing, doodleListener);
        }

        @Override
        public void setPen(IDoodlePen pen) {
            super.setPen(pen);
            // Choosing the brush also resets the color to black; the eraser keeps whatever color
            // is set.
            if (pen == BRUSH) {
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
            mTouchGestureListener.setSelectedItem(null);
            return super.undo();
        }

        @Override
        public void clear() {
            super.clear();
            mTouchGestureListener.setSelectedItem(null);
        }

        @Override
        public void addItem(IDoodleItem item) {
            super.addItem(item);
        }


        @Override
        public void setEditMode(boolean isEditMode) {
            // Setting the same mode again does nothing and keeps the selection.
            if (isEditMode == this.isEditMode()) {
                return;
            }
            super.setEditMode(isEditMode);
            mTouchGestureListener.setSelectedItem(null);
        }
    }
}

/*
 * A pannable, zoomable drawing board that paints a grid and a stack of items, and keeps undo and
 * redo as two item lists. onDraw translates by the pan offset and then scales, so a drawing point
 * p appears at p*scaleFactor+offset. Touches forwarded to the touch detector are mapped back the
 * opposite way. Pinch gestures change scaleFactor, a two-finger drag changes the offset and a
 * double tap resets both, each time pushing the new transform to the two ruler views. getBitmap
 * renders only the items onto a white bitmap sized from the grid and the top ruler's base unit.
 */
package evbenor.com.mkslaser.views.mksdraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import evbenor.com.mkslaser.views.doodle.core.IDoodleTouchDetector;

public class MksDrawView extends View {
    /**
     * Grid size in units scaled by the top ruler's base unit divided by 10: 400 with base unit 10
     * gives 400 px, and with base unit 25 gives 1000 px.
     */
    private int gridWidth = 400;  // 网格宽度
    private int gridHeight = 400; // 网格高度
    private Paint paintGrid;
    private Paint paintRuler;

    private float scaleFactor = 1.0f;
    private float offsetX = 0f;
    private float offsetY = 0f;
    /**
     * True between onScaleBegin and onScaleEnd; while it is set, two-finger moves are not treated
     * as a pan.
     */
    private boolean isScaling = false;

    private RulerView topRulerView;
    private RulerView leftRulerView;
    private int mCenterWidth;
    private int mCenterHeight;
    private float mCentreTranX;
    private float mCentreTranY;
    private float mRotateTranX;
    private float mRotateTranY;
    private float mCenterScale;
    private float mRotateScale = 1;
    private float mScale = 1;
    private float mTransX = 0;
    private float mTransY = 0;
    private float mMinScale = MIN_SCALE;
    private float mMaxScale = MAX_SCALE;

    private IDoodleTouchDetector mDefaultTouchDetector;
    /**
     * Drawn in list order, so later items paint over earlier ones; undo takes items from the end.
     */
    private List<MksDrawItem> mItemStack = new ArrayList<>();
    /**
     * Undone items, with the next one to redo at index 0; cleared whenever addItem adds a new
     * item.
     */
    private List<MksDrawItem> mRedoItemStack = new ArrayList<>();

    private static final int FLAG_RESET_BACKGROUND = 1 << 1;
    private static final int FLAG_DRAW_PENDINGS_TO_BACKGROUND = 1 << 2;
    private static final int FLAG_REFRESH_BACKGROUND = 1 << 3;

    private static final float MIN_SCALE = 0.2f; // 最小缩放比例（20%）
    private static final float MAX_SCALE = 3.0f; // 最大缩放比例（300%）

    // 触摸事件检测器
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    // 调整灵敏度
    private static final float SCALE_SENSITIVITY = 0.5f; // 0.5f 表示减慢到原来的一半速度
    private float lastTouchX, lastTouchY;

    private int mFlags = 0;
    /**
     * Always true; isOptimizeDrawing reports it.
     */
    private final boolean mOptimizeDrawing = true;
    /**
     * Items marked through markItemToOptimizeDrawing and not yet reported finished.
     */
    private List<MksDrawItem> mItemStackOnViewCanvas = new ArrayList<>();

    //单位格
    private float mDoodleSizeUnit = 5.0f;

    private boolean mIsScrollingDoodle = false;

    private boolean mIsEditMode = true;
    
    // 标志位，用于在截图时不绘制网格
    private boolean mIsGettingBitmap = false;

    public MksDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paintGrid = new Paint();
        paintGrid.setColor(Color.DKGRAY);  // 网格颜色
        paintGrid.setStrokeWidth(1);

        paintRuler = new Paint();
        paintRuler.setColor(Color.RED);  // 标尺颜色
        paintRuler.setStrokeWidth(1);

        // 初始化触摸事件检测器
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        gestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    // 设置标尺视图
    public void setRulerViews(RulerView topRulerView, RulerView leftRulerView) {
        // Both rulers are dereferenced, so neither may be null; the left ruler takes the top
        // ruler's base unit, then both rulers are updated again.
        this.topRulerView = topRulerView;
        this.leftRulerView = leftRulerView;
        updateRuler();
        this.leftRulerView.setBaseUnit(this.topRulerView.getBaseUnit());
        updateRuler();
    }

    public void addItem(MksDrawItem item) {
        addItemInner(item);
        // A new item starts a new history, so anything undone can no longer be redone.
        mRedoItemStack.clear();
    }

    private void addItemInner(MksDrawItem item) {
        if (item==null) {
            Log.d("MksDrawItem", "addItemInner: item is null");
            return;
        }
        // A duplicate is only logged and is still added, so the same item can sit in the stack
        // twice.
        if (mItemStack.contains(item)) {
            Log.d("MksDrawItem", "addItemInner: the item has been added");
        }
        mItemStack.add(item);
        refresh();
    }

    public void removeItem(MksDrawItem item) {
        // Removing an item that is not in the stack does nothing; otherwise the item also leaves
        // the optimized-drawing list, gets onRemove, and the background-reset flag is set.
        if (!mItemStack.remove(item)) {
            return;
        }
        mItemStackOnViewCanvas.remove(item);
        item.onRemove();
        addFlag(FLAG_RESET_BACKGROUND);
        refresh();
    }

    public void refresh() {
        // postInvalidate schedules onDraw on the UI thread, so refresh may also be called from
        // other threads.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 保存当前Canvas状态
        canvas.save();

        // 应用缩放和偏移变换
        canvas.translate(offsetX, offsetY);
        // Translating before scaling keeps offsets in screen pixels while the grid and items stay
        // in drawing units: with scale 2 and offset 10, drawing x 5 appears at x 20.
        canvas.scale(scaleFactor, scaleFactor);

        // 绘制网格
        if (!mIsGettingBitmap) {
            drawGrid(canvas);
        }

        doDraw(canvas);

        // 恢复Canvas状态
        canvas.restore();
    }

    private void doDraw(Canvas canvas) {
        int layerId = canvas.save();
        final List<MksDrawItem> items = mItemStack;
        // Two passes draw every item's normal content first and then every item's top layer, so no
        // later item's body covers an earlier item's top layer.
        for (MksDrawItem item : items) {
            item.draw(canvas);
        }

        for (MksDrawItem item : items) {
            item.drawAtTheTop(canvas);
        }
        canvas.restoreToCount(layerId);
    }

    public void clear() {
        // The stack is copied before clearing, so onRemove can run afterwards from the last item
        // to the first.
        List<MksDrawItem> items = new ArrayList<>(mItemStack);
        mItemStack.clear();
        mRedoItemStack.clear();
        mItemStackOnViewCanvas.clear();
        for (int i = items.size() - 1; i >= 0; --i) {
            items.get(i).onRemove();
        }
        addFlag(FLAG_RESET_BACKGROUND);
        refresh();
    }

    public boolean undo(int stepCount) {
        if (mItemStack.size() > 0) {
            // The slice is copied because removeItem changes mItemStack while the loop runs. It
            // takes the last min(size, stepCount) items, e.g. size 5 and stepCount 3 remove items
            // 2 to 4. stepCount must not be negative or subList throws; 0 removes nothing but
            // still returns true. The slice goes to the front of the redo list in stack order, so
            // redo brings back item 2 first.
            List<MksDrawItem> undoItems = new ArrayList<>(
                    mItemStack.subList(mItemStack.size() - Math.min(mItemStack.size(), stepCount), mItemStack.size()));
            for (MksDrawItem toBeUndoItem : undoItems) {
                removeItem(toBeUndoItem);
            }
            mRedoItemStack.addAll(0, undoItems);
            refresh();
            return true;
        }
        return false;
    }

    public boolean redo(int stepCount) {
        if (mRedoItemStack.isEmpty()) {
            return false;
        }
        // Items return from the front of the redo list one at a time through addItemInner, which
        // leaves the redo list intact. A stepCount larger than the list restores everything, and 0
        // restores nothing but still returns true.
        for (int i = 0; i < stepCount && !mRedoItemStack.isEmpty(); ++i) {
            addItemInner(mRedoItemStack.remove(0));
        }
        refresh();
        return true;
    }

    public boolean undo() {
        return undo(1);
    }

    /**
     * 获取当前的图纸为Bitmap
     */
    public Bitmap getBitmap() {
        // 设置位图的宽度和高度
        int width = gridWidth*topRulerView.getBaseUnit() / 10;
        int height = gridHeight*topRulerView.getBaseUnit() / 10;
        Log.d("TAG", "getBitmap: width=" + width + ",height=" + height);

        // 创建一个透明的位图
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // 创建画布
        Canvas canvas = new Canvas(bitmap);

        // 设置白色背景
        canvas.drawColor(Color.WHITE);

        // 设置标志位，防止绘制网格
        mIsGettingBitmap = true;

        // 调用doDraw方法
        doDraw(canvas);

        // 恢复标志位
        mIsGettingBitmap = false;

        // 返回位图
        return bitmap;
    }

    private void drawGrid(Canvas canvas) {
        // 绘制垂直网格线（100单位）
        int width =  gridWidth*topRulerView.getBaseUnit() / 10;
        int height =  gridHeight*topRulerView.getBaseUnit() / 10;
        // Lines every 100 drawing units from 0 up to and including the edge: width 400 gives lines
        // at 0, 100, 200, 300 and 400.
        for (int x = 0; x <= width; x += 100) {
            canvas.drawLine(x, 0, x, height, paintGrid);
        }

        // 绘制水平网格线（100单位）
        for (int y = 0; y <= height; y += 100) {
            canvas.drawLine(0, y, width, y, paintGrid);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event before the pan and forwarding logic, so pinch and double
        // tap work alongside it.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN ||
                event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Log.d("TAG", "onTouchEvent: ACTION_DOWN x=" + event.getX() + ",y=" + event.getY());
            // Recording on ACTION_POINTER_DOWN as well makes the first two-finger move measure
            // from the moment the second finger touched down.
            lastTouchX = event.getX();
            lastTouchY = event.getY();
        }

        // 两手指操作，就移动View
        if (!isScaling && event.getPointerCount() == 2) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                Log.d("TAG", "onTouchEvent: ACTION_MOVE x=" + event.getX() + ",y=" + event.getY());
                // The pan follows the first pointer only, by its movement since the last recorded
                // position.
                float deltaX = event.getX() - lastTouchX;
                float deltaY = event.getY() - lastTouchY;
                offsetX += deltaX;
                offsetY += deltaY;
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                updateRuler();  // 更新标尺
                invalidate();  // 重绘View
            }
        } else {
            // 其他操作，就交给当前选择的Item处理
            if (mDefaultTouchDetector != null) {
                // 通过缩放因子调整触摸坐标
                MotionEvent transformedEvent = MotionEvent.obtain(event);
                // Inverse of the onDraw transform: with offset 10 and scale 2, a touch at x 110
                // becomes drawing x 50. The copy is recycled after use and the original event is
                // left untouched.
                transformedEvent.setLocation(
                        (event.getX() - offsetX) / scaleFactor,
                        (event.getY() - offsetY) / scaleFactor);
                // Single-finger touches, and any touch during a pinch, reach the detector; without
                // a detector the event is still reported as consumed.
                boolean handled = mDefaultTouchDetector.onTouchEvent(transformedEvent);
                transformedEvent.recycle();
                return handled;
            }
        }

        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * The frame-to-frame factor is added at half strength and the result is clamped to 0.2 to
         * 3.0: at scale 1.0 a factor of 1.2 gives 1.1, while at 2.9 a factor of 1.4 would give 3.1
         * and is held at 3.0.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // 获取当前缩放因子
            float gestureScaleFactor = detector.getScaleFactor();

            // 调整缩放因子，使缩放变化更平滑
            float adjustedScaleFactor = scaleFactor + (gestureScaleFactor - 1) * SCALE_SENSITIVITY;

            // 限制缩放因子在合理范围内
            scaleFactor = Math.max(MIN_SCALE, Math.min(adjustedScaleFactor, MAX_SCALE));

            updateRuler();  // 更新标尺
            invalidate();  // 重绘View
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Marks a pinch, so onTouchEvent stops panning until onScaleEnd.
            isScaling = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            isScaling = false;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * A double tap returns to scale 1 with no offset.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // 重置缩放和位置
            scaleFactor = 1.0f;
            offsetX = 0f;
            offsetY = 0f;
            updateRuler();  // 更新标尺
            invalidate();
            return true;
        }
    }

    private void updateRuler() {
        // Each ruler is optional here, so the transform can change before setRulerViews is called.
        if (topRulerView!=null) {
            topRulerView.updateRuler(scaleFactor, offsetX, offsetY);
        }
        if (leftRulerView!=null) {
            leftRulerView.updateRuler(scaleFactor, offsetX, offsetY);
        }
    }


    private boolean hasFlag(int flag) {
        // Bit tests on mFlags: FLAG_RESET_BACKGROUND is 2, FLAG_DRAW_PENDINGS_TO_BACKGROUND is 4
        // and FLAG_REFRESH_BACKGROUND is 8, so each can be set and cleared independently.
        return (flag & mFlags) != 0;
    }

    private void addFlag(int flag) {
        mFlags = mFlags | flag;
    }

    private void clearFlag(int flag) {
        mFlags = mFlags & (~flag);
    }

    public int getGridHeight() {
        return gridHeight;
    }
    //--------------------------------------------------------------------------
    // base unit calc
    //--------------------------------------------------------------------------
    public float getAllScale() {
        return scaleFactor;
    }

    public float getAllTranX() {
        // Sum of all translation parts, including the pan offset; toX and toY undo it, and
        // toTouchX and toTouchY apply it.
        return mCentreTranX + mRotateTranX + mTransX + offsetX;
    }

    public float getAllTranY() {
        return mCentreTranY + mRotateTranY + mTransY+ offsetY;
    }

    public final float toX(float fingerX) {
        // Maps a screen coordinate into drawing space: with a total translation of 10 and scale 2,
        // finger x 30 gives 10, and toTouchX(10) returns 30.
        return (fingerX - getAllTranX()) / getAllScale();
    }

    public final float toY(float fingerY) {
        return (fingerY - getAllTranY()) / getAllScale();
    }

    public final float toTouchX(float pointX) {
        return pointX * getAllScale() + getAllTranX();
    }

    public final float toTouchY(float pointY) {
        return pointY * getAllScale() + getAllTranY();
    }

    public final float toTransX(float toX, float pointX) {
        // Returns toX minus the scaled point and the centre and rotate shifts, e.g. point 5, scale
        // 2, target 30 and no shifts give 20.
        return -pointX * getAllScale() + toX - mCentreTranX - mRotateTranX;
    }

    public final float toTransY(float toY, float pointY) {
        return -pointY * getAllScale() + toY - mCentreTranY - mRotateTranY;
    }

    public float getUnitSize() {
        return mDoodleSizeUnit;
    }

    public float getDoodleScale() {
        return mScale;
    }
    //--------------------------------------------------------------------------
    // public method api
    //--------------------------------------------------------------------------

    public List<MksDrawItem> getAllItem() {
        // Returns a copy, so callers can change the list without touching the stack.
        return new ArrayList<>(mItemStack);
    }

    private void refreshWithBackground() {
        addFlag(FLAG_REFRESH_BACKGROUND);
        refresh();
    }


    public void setDoodleTranslationX(float translationX) {
        mTransX = translationX;
        refreshWithBackground();
    }

    public float getDoodleTranslationX() {
        return mTransX;
    }

    public void setDoodleTranslationY(float translationY) {
        mTransY = translationY;
        refreshWithBackground();
    }

    public float getDoodleTranslationY() {
        return mTransY;
    }

    public void markItemToOptimizeDrawing(MksDrawItem item) {
        // Marking an item twice throws; if the item is already in the stack, the background-reset
        // flag is set as well.
        if (mItemStackOnViewCanvas.contains(item)) {
            throw new RuntimeException("The item has been added");
        }
        mItemStackOnViewCanvas.add(item);
        if (mItemStack.contains(item)) {
            addFlag(FLAG_RESET_BACKGROUND);
        }
        refresh();
    }

    public void notifyItemFinishedDrawing(MksDrawItem item) {
        // Only marked items are handled: one already in the stack sets a background reset, and any
        // other is added through addItem, which clears the redo list.
        if (mItemStackOnViewCanvas.remove(item)) {
            if (mItemStack.contains(item)) {
                addFlag(FLAG_RESET_BACKGROUND);
            } else {
                addItem(item);
            }
        }
        refresh();
    }

    public boolean isScrollingDoodle() {
        return mIsScrollingDoodle;
    }

    public void setScrollingDoodle(boolean scrollingDoodle) {
        mIsScrollingDoodle = scrollingDoodle;
        refresh();
    }

    public boolean isEditMode() {
        return mIsEditMode;
    }

    public void setEditMode(boolean editMode) {
        mIsEditMode = editMode;
        refresh();
    }

    public void setDefaultTouchDetector(IDoodleTouchDetector detector) {
        mDefaultTouchDetector = detector;
    }

    public boolean isOptimizeDrawing() {
        return mOptimizeDrawing;
    }
}

package evbenor.com.mkslaser.views.doodle;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import evbenor.com.mkslaser.views.doodle.core.IDoodle;
import evbenor.com.mkslaser.views.doodle.core.IDoodleShape;

/**
 * A stroke: a freehand path, or a line, rectangle or circle from Sxy to Dxy. It starts with the
 * board's pen, shape, size (the stroke width) and colour, and its path is kept in board units at
 * location (0, 0).
 */
public class DoodlePath extends DoodleItemBase {
    private final Path mPath = new Path();
    private final Paint mPaint = new Paint();
    private final PointF mSxy = new PointF();
    private final PointF mDxy = new PointF();
    private int mCornerRadius;

    public DoodlePath(IDoodle doodle) {
        super(doodle, 0, 0, 0);
        setPen(doodle.getPen());
        setShape(doodle.getShape());
        setSize(doodle.getSize());
        setColor(doodle.getColor());
    }

    public Path getPath() {
        return mPath;
    }

    /** Takes a copy of path (a freehand stroke) and centres the pivot on it. */
    public void updatePath(Path path) {
        mPath.set(path);
        centrePivot();
    }

    public PointF getSxy() {
        return new PointF(mSxy.x, mSxy.y);
    }

    public void setSxy(PointF sxy) {
        mSxy.set(sxy);
        rebuild();
    }

    public PointF getDxy() {
        return new PointF(mDxy.x, mDxy.y);
    }

    public void setDxy(PointF dxy) {
        mDxy.set(dxy);
        rebuild();
    }

    public int getCornerRadius() {
        return mCornerRadius;
    }

    /** Rounds a rectangle's corners. */
    public void setCornerRadius(int cornerRadius) {
        mCornerRadius = cornerRadius;
        rebuild();
    }

    @Override
    public void setShape(IDoodleShape shape) {
        super.setShape(shape);
        rebuild();
    }

    /** Makes the path of a line, rectangle or circle from Sxy and Dxy; a freehand path is kept. */
    private void rebuild() {
        IDoodleShape shape = getShape();
        if (shape == null || shape == DoodleShape.HAND_WRITE) {
            return;
        }
        mPath.reset();
        if (shape == DoodleShape.LINE) {
            mPath.moveTo(mSxy.x, mSxy.y);
            mPath.lineTo(mDxy.x, mDxy.y);
        } else if (shape == DoodleShape.HOLLOW_RECT || shape == DoodleShape.FILL_RECT) {
            RectF rect = new RectF(Math.min(mSxy.x, mDxy.x), Math.min(mSxy.y, mDxy.y),
                    Math.max(mSxy.x, mDxy.x), Math.max(mSxy.y, mDxy.y));
            mPath.addRoundRect(rect, mCornerRadius, mCornerRadius, Path.Direction.CW);
        } else {
            float radius = (float) Math.hypot(mDxy.x - mSxy.x, mDxy.y - mSxy.y);
            mPath.addCircle(mSxy.x, mSxy.y, radius, Path.Direction.CW);
        }
        centrePivot();
    }

    /** Eraser strokes are not things to pick. */
    @Override
    public boolean contains(float x, float y) {
        return getPen() != DoodlePen.ERASER && super.contains(x, y);
    }

    @Override
    protected void resetBounds(Rect rect) {
        RectF bounds = new RectF();
        mPath.computeBounds(bounds, true);
        float half = getSize() / 2;
        bounds.inset(-half, -half);
        bounds.roundOut(rect);
    }

    @Override
    protected void doDraw(Canvas canvas) {
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(getSize());
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        getColor().config(mPaint);
        getShape().config(mPaint);
        getPen().config(mPaint);
        canvas.drawPath(mPath, mPaint);
    }
}

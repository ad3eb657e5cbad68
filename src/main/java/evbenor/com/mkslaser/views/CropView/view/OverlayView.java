package evbenor.com.mkslaser.views.CropView.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import java.util.Arrays;

/**
 * Crop frame over the image, with the outline of the shape the crop is masked to. The shapes
 * stretch to the frame, which the user may resize when freestyle crop is on.
 */
public class OverlayView extends com.yalantis.ucrop.view.OverlayView {

    /** Mask shapes; Rectangle keeps the whole frame. */
    public enum OverlayType { Rectangle, Round, Triangle, Star, Heart }

    private OverlayType mOverlayType = OverlayType.Rectangle;
    private final Paint mShapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mShapePath = new Path();

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The library's default frame, grid and dim colours.
        TypedArray a = context.obtainStyledAttributes(attrs, com.yalantis.ucrop.R.styleable.ucrop_UCropView);
        processStyledAttributes(a);
        a.recycle();
        mShapePaint.setStyle(Paint.Style.STROKE);
        mShapePaint.setColor(Color.WHITE);
        mShapePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public OverlayType getOverlayType() {
        return mOverlayType;
    }

    public void setOverlayType(OverlayType overlayType) {
        mOverlayType = overlayType;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF frame = getCropViewRect();
        float[] points = getShapePoints(mOverlayType);
        mShapePath.rewind();
        for (int i = 0; i < points.length; i += 2) {
            float x = frame.left + points[i] * frame.width();
            float y = frame.top + points[i + 1] * frame.height();
            if (i == 0) {
                mShapePath.moveTo(x, y);
            } else {
                mShapePath.lineTo(x, y);
            }
        }
        mShapePath.close();
        canvas.drawPath(mShapePath, mShapePaint);
    }

    /**
     * The outline of a shape as a closed polygon (x0, y0, x1, y1, ...) in the unit square, y
     * downwards; curves are flattened.
     */
    static float[] getShapePoints(OverlayType type) {
        switch (type) {
            case Round: {
                float[] p = new float[128];
                for (int i = 0; i < 64; i++) {
                    double a = i * Math.PI / 32;
                    p[2 * i] = (float) (0.5 + 0.5 * Math.cos(a));
                    p[2 * i + 1] = (float) (0.5 + 0.5 * Math.sin(a));
                }
                return p;
            }
            case Triangle:
                return new float[]{0.5f, 0f, 1f, 1f, 0f, 1f};
            case Star: {
                // Five points on the circle, the inner corners at 0.38 of its radius.
                float[] p = new float[20];
                for (int i = 0; i < 10; i++) {
                    double a = -Math.PI / 2 + i * Math.PI / 5;
                    double r = i % 2 == 0 ? 0.5 : 0.19;
                    p[2 * i] = (float) (0.5 + r * Math.cos(a));
                    p[2 * i + 1] = (float) (0.5 + r * Math.sin(a));
                }
                return p;
            }
            case Heart: {
                // Four cubic curves from the top notch round the left lobe to the bottom tip and
                // back round the right lobe: start, control 1, control 2, end.
                float[][] curves = {
                        {0.5f, 0.25f, 0.5f, 0f, 0f, 0f, 0f, 0.3f},
                        {0f, 0.3f, 0f, 0.6f, 0.5f, 0.8f, 0.5f, 1f},
                        {0.5f, 1f, 0.5f, 0.8f, 1f, 0.6f, 1f, 0.3f},
                        {1f, 0.3f, 1f, 0f, 0.5f, 0f, 0.5f, 0.25f}};
                float[] p = new float[curves.length * 16 * 2];
                int n = 0;
                for (float[] c : curves) {
                    for (int s = 0; s < 16; s++) {
                        float t = s / 16f;
                        float u = 1 - t;
                        float startWeight = u * u * u, control1Weight = 3 * u * u * t, control2Weight = 3 * u * t * t, endWeight = t * t * t;
                        p[n++] = startWeight * c[0] + control1Weight * c[2] + control2Weight * c[4] + endWeight * c[6];
                        p[n++] = startWeight * c[1] + control1Weight * c[3] + control2Weight * c[5] + endWeight * c[7];
                    }
                }
                return p;
            }
            default:
                return new float[]{0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f};
        }
    }

    /**
     * Where the horizontal line at y crosses the polygon, sorted: the even-odd inside is between
     * entries 0 and 1, 2 and 3, and so on.
     */
    static float[] getCrossings(float[] points, float y) {
        int count = points.length / 2;
        float[] xs = new float[count];
        int n = 0;
        for (int i = 0; i < count; i++) {
            float x1 = points[2 * i], y1 = points[2 * i + 1];
            float x2 = points[(2 * i + 2) % points.length], y2 = points[(2 * i + 3) % points.length];
            if ((y1 <= y) != (y2 <= y)) {
                xs[n++] = x1 + (y - y1) * (x2 - x1) / (y2 - y1);
            }
        }
        xs = Arrays.copyOf(xs, n);
        Arrays.sort(xs);
        return xs;
    }
}

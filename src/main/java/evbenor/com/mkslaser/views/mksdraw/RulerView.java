/*
 * Draws a ruler that can be zoomed and panned, either along the bottom edge (horizontal) or along
 * the right edge (vertical), as chosen by setOrientation. A caller passes the drawing's zoom and
 * pan to updateRuler, which stores them and requests a redraw. onDraw then maps each unscaled
 * position i to i*scaleFactor+offset. Ticks fall every baseUnit unscaled units, each step is worth
 * 10 on the printed scale, and they are mirrored on both sides of the origin.
 */
package evbenor.com.mkslaser.views.mksdraw;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

public class RulerView extends View {
    private Paint linePaint;
    private Paint textPaint;
    private float scaleFactor = 1.0f;
    private float offsetX = 0;
    private float offsetY = 0;

    /**
     * Unscaled spacing between adjacent ticks. It is the loop step in both draw methods, so it
     * must be positive for those loops to end.
     */
    private int baseUnit = 40;

    /**
     * Half-extent in unscaled units: the axis line spans -MAX_WH to MAX_WH, and ticks are
     * generated for every i below MAX_WH on each side.
     */
    private int MAX_WH = 5000;
    private boolean isHorizontal = true;
    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    private void init() {
        linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(2);

        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(30);
    }

    public int getBaseUnit() {
        return baseUnit;
    }

    /**
     * The new spacing is only used at the next redraw, because this setter does not call
     * invalidate.
     */
    public void setBaseUnit(int baseUnit) {
        Log.d("TAG", "setBaseUnit: "+baseUnit);
        this.baseUnit = baseUnit;
    }

    public void setOrientation(boolean isHorizontal) {
        this.isHorizontal = isHorizontal;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        if (isHorizontal) {
            drawTopRuler(canvas);
        } else {
            drawLeftRuler(canvas);
        }

        canvas.restore();
    }

    private void drawTopRuler(Canvas canvas) {
        int wid = getWidth();
        Log.d("TAG", "drawTopRuler: baseUnit="+baseUnit+",width="+wid);

        // 绘制刻度尺
        // 绘制水平线,由于图总是变换，若从（0,1）绘制，当图变换到一定程度的时候，上面的刻度线就会不可见。
        canvas.drawLine(-MAX_WH, getHeight() - 1, MAX_WH, getHeight() - 1, linePaint);

        // Printed value of the tick at i, rising by 10 per tick. With baseUnit 40, the tick at
        // i=400 has mm_value 100, so it gets the labels 100 and -100 and the full length of 40. A
        // value of 50 gives length 30, and other multiples of 10 give 20.
        int mm_value = 0;
        // 绘制刻度线和文字
        for (int i = 0; i < MAX_WH; i += baseUnit) {
            int lineLength = 40;
            if (i == 0){
                // Labels sit 45 px above the bottom edge, just over the longest 40 px tick, and 5
                // unscaled units right of their tick.
                canvas.drawText(String.valueOf(0), (i + 5) * scaleFactor + offsetX, getHeight() - 45, textPaint);
            }else if (mm_value % 100 == 0) {
                canvas.drawText(String.valueOf(mm_value), (i + 5) * scaleFactor + offsetX, getHeight() - 45, textPaint);
                canvas.drawText(String.valueOf(-mm_value), -(i + 5) * scaleFactor + offsetX, getHeight() - 45, textPaint);
            } else if (mm_value % 50 == 0) {
                lineLength = 30;
            } else if (mm_value % 10 == 0) {
                lineLength = 20;
            }
            else {
                continue;
            }
            canvas.drawLine(i * scaleFactor + 0 + offsetX, getHeight() - lineLength, i * scaleFactor+0 + offsetX, getHeight(), linePaint);
            canvas.drawLine(-i * scaleFactor + 0 + offsetX, getHeight() - lineLength, -i * scaleFactor + 0 + offsetX, getHeight(), linePaint);
            mm_value += 10;
        }
    }

    private void drawLeftRuler(Canvas canvas) {
        int ht = getHeight();
        float layout_offset = dp2px(40); // 包围布局的偏移距离，固定为40dp
        Log.d("TAG", "drawLeftRuler: baseUnit="+baseUnit+",layout_offset="+layout_offset);
        // 绘制垂直线
        canvas.drawLine(getWidth() - 1, -MAX_WH, getWidth() - 1, MAX_WH, linePaint);

        // The vertical scale counts down from 400 going down the screen and up from 400 going up.
        // After k ticks, mm_value is 400-10k and mm_value_rev is 400+10k. Both have the same
        // remainder mod 100, so the ticks above and below the origin are labelled together.
        int mm_value = 400;
        int mm_value_rev = 400;
        // 绘制刻度线和文字
        for (int i = 0; i < MAX_WH; i += baseUnit) {
            int lineLength = 40;

            if (i == 0) {
                canvas.drawText(String.valueOf(400), 20.0f, (i + 5) * scaleFactor + offsetY + layout_offset, textPaint);
            } else if (mm_value % 100 == 0) {
                canvas.drawText(String.valueOf(mm_value), 20.0f, (i + 5) * scaleFactor + offsetY + layout_offset, textPaint);
                canvas.drawText(String.valueOf(mm_value_rev), 20.0f, -(i + 5) * scaleFactor + offsetY + layout_offset, textPaint);
            } else if (mm_value % 50 == 0) {
                lineLength = 30;
            } else if (mm_value % 10 == 0) {
                lineLength = 20;
            } else {
                continue;
            }
            canvas.drawLine(getWidth() - lineLength, i * scaleFactor + offsetY + layout_offset,
                    getWidth(), i * scaleFactor + offsetY + layout_offset, linePaint);
            canvas.drawLine(getWidth() - lineLength, -i * scaleFactor + offsetY + layout_offset,
                    getWidth(), -i * scaleFactor + offsetY + layout_offset, linePaint);

            mm_value -= 10;
            mm_value_rev += 10;
        }
    }

    /**
     * Converts dp to pixels using the system display metrics rather than this view's context.
     */
    private float dp2px(float dp) {
        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp, metrics);
    }

    /**
     * The caller supplies the drawing's current zoom and pan, so the tick positions follow the
     * drawing.
     */
    public void updateRuler(float scaleFactor, float offsetX, float offsetY) {
        this.scaleFactor = scaleFactor;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        invalidate();
    }

}

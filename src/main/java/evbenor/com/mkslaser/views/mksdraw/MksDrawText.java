/*
 * A rotatable drawing item that renders multi-line text with a font family, optional italic, a
 * fill, stroke or dashed-outline style, horizontal alignment and mirroring. Each setter stores its
 * value, re-measures the unscaled text box through resetBounds and asks the view to redraw.
 * setText also recentres the pivot and rescales the item bounds. resetBounds and drawCustomText
 * split the text on newlines the same way. The box is therefore as wide as the widest line and as
 * tall as the line count times the font's top-to-bottom height. doDraw mirrors the canvas inside
 * the item bounds, then draws every line from the origin.
 */
package evbenor.com.mkslaser.views.mksdraw;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;

import evbenor.com.mkslaser.views.doodle.core.IDoodleColor;

public class MksDrawText extends MksDrawRotatableItemBase {
    /**
     * Unscaled text box with its origin at 0,0, filled by resetBounds; setText derives the pivot
     * from it.
     */
    private Rect mRect = new Rect();
    private final Paint mPaint = new Paint();
    private String mText;
    private TextStyleType mTextStyleType = TextStyleType.FILL;
    private int mFontFamily;
    private boolean mIsItalic;
    private boolean mIsMirrorHorizontal;
    private boolean mIsMirrorVertical;
    private Typeface mTypefaceFont = Typeface.DEFAULT; // 将 mFontFamily 转为 Typeface
    /**
     * Style bits, Typeface.ITALIC or Typeface.NORMAL, that resetBounds ORs with the family
     * typeface's own style.
     */
    private int mTypefaceItalic;

    private HorizontalAlign mHorizontalAlign = HorizontalAlign.LEFT;

    public MksDrawText(MksDrawView mksDrawView, String text, float textSize, IDoodleColor doodleColor,
                       float x, float y) {
        // Bounds are measured only after the paint is configured and the size and location are
        // set, because resetBounds reads getSize() and mPaint.
        super(mksDrawView, 0, x, y);
        mText = text;
        doodleColor.config(mPaint);
        setSize(textSize);
        setLocation(x, y);
        resetBounds(mRect);
        // 初始化扩展属性
        this.mFontFamily = 0;
        this.mIsItalic = false;
        this.mIsMirrorHorizontal = false;
        this.mIsMirrorVertical = false;
        this.mTypefaceFont = Typeface.DEFAULT;
        this.mTypefaceItalic = Typeface.NORMAL;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
        resetBounds(mRect);
        // The pivot is the centre of the new box in view coordinates; width()/2 is integer
        // division, so a box 101 px wide gives an offset of 50.
        setPivotX(getLocation().x + mRect.width() / 2);
        setPivotY(getLocation().y + mRect.height() / 2);
        // Updates the item's scaled bounds from the freshly measured box and the new pivot.
        resetBoundsScaled(getBounds());
        refresh();
    }

    /**
     * 设置字体
     *
     * @param familyType 字体类型 0 - 默认字体 1 - 加粗字体 2 - Monospace字体 3 - Serif字体
     */
    public void setFontFamily(int familyType) {
        mFontFamily = familyType;
        if (mFontFamily==0) {
            mTypefaceFont = Typeface.DEFAULT;
        } else if (mFontFamily==1) {
            mTypefaceFont = Typeface.DEFAULT_BOLD;
        } else if (mFontFamily==2) {
            mTypefaceFont = Typeface.MONOSPACE;
        } else if (mFontFamily==3) {
            mTypefaceFont = Typeface.SERIF;
        } else {
            // Any other code falls back to family 0, so getFontFamily only ever returns 0 to 3.
            mFontFamily = 0;
            mTypefaceFont = Typeface.DEFAULT;
        }
        resetBounds(mRect);
        refresh();
    }

    // 获取字体类型
    public int getFontFamily() {
        return mFontFamily;
    }

    public Typeface getTypefaceFont() {
        return mTypefaceFont;
    }

    // 设置是否斜体
    public void setIsItalic(boolean isItalic) {
        mIsItalic = isItalic;
        if (isItalic) {
            mTypefaceItalic = Typeface.ITALIC;
        } else {
            mTypefaceItalic = Typeface.NORMAL;
        }
        resetBounds(mRect);
        refresh();
    }

    // 获取是否斜体
    public boolean getIsItalic() {
        return mIsItalic;
    }

    public void setMirrorHorizontal(boolean mirrorHorizontal) {
        mIsMirrorHorizontal = mirrorHorizontal;
        refresh();
    }

    public boolean getMirrorHorizontal() {
        return mIsMirrorHorizontal;
    }

    public void setMirrorVertical(boolean mirrorVertical) {
        mIsMirrorVertical = mirrorVertical;
        refresh();
    }

    public boolean getMirrorVertical() {
        return mIsMirrorVertical;
    }

    /**
     * 设置文字绘制样式
     *
     * @param textStyleType 文字绘制样式类型
     */
    public void setTextStyleType(TextStyleType textStyleType) {
        mTextStyleType = textStyleType;
        resetBounds(mRect);
        refresh();
    }

    /**
     * 设置文字绘制样式
     *
     * @param textStyleType 文字绘制样式类型 0 - 空心文字 1 - 实心文字 2 - 虚线空心文字
     */
    public void setTextStyleType(int textStyleType) {
        // Codes other than 0, 1 and 2 leave the style unchanged, though the box is still
        // re-measured and redrawn.
        if (textStyleType==0) {
            mTextStyleType = TextStyleType.STROKE_ONLY;
        } else if (textStyleType==1) {
            mTextStyleType = TextStyleType.FILL;
        } else if (textStyleType==2) {
            mTextStyleType = TextStyleType.HOLLOW_DASHED;
        }
        resetBounds(mRect);
        refresh();
    }

    public TextStyleType getTextStyleType() {
        return mTextStyleType;
    }

    // 水平对齐控制函数 0 - 左对齐 1 - 居中 2 - 右对齐
    public void setHorizontalAlign(int align) {
        // Same rule: an unknown code keeps the current alignment but still re-measures and
        // redraws.
        if (align==0) {
            mHorizontalAlign = HorizontalAlign.LEFT;
        } else if (align==1) {
            mHorizontalAlign = HorizontalAlign.CENTER;
        } else if (align==2) {
            mHorizontalAlign = HorizontalAlign.RIGHT;
        }
        resetBounds(mRect);
        refresh();
    }

    public HorizontalAlign getHorizontalAlign() {
        return mHorizontalAlign;
    }

    @Override
    public void resetBounds(Rect rect) {
        // With null or empty text the rect is left as it was, so an item created with empty text
        // keeps an all-zero mRect.
        if (TextUtils.isEmpty(mText)) {
            return;
        }
        mPaint.setTextSize(getSize());
        // ORing the family's style with the italic bits keeps bold when italic is added:
        // DEFAULT_BOLD carries BOLD, and adding ITALIC gives BOLD_ITALIC.
        mPaint.setTypeface(Typeface.create(mTypefaceFont, mTypefaceFont.getStyle() | mTypefaceItalic));
        Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
        float lineHeight = fontMetrics.bottom - fontMetrics.top;
        // split drops trailing empty strings, so "ab\n" counts as one line while "a\n\nb" counts
        // as three.
        String[] lines = mText.split("\n");
        float textWidth = 0;
        for (String line : lines) {
            float width = mPaint.measureText(line);
            if (width > textWidth) {
                textWidth = width;
            }
        }
        float textHeight = lineHeight * lines.length;
        // Both sides are rounded up: a widest line of 120.3 px and two lines of 27.9 px give a box
        // of 121 by 56.
        rect.set(0, 0, (int) Math.ceil(textWidth), (int) Math.ceil(textHeight));
    }

    @Override
    public void doDraw(Canvas canvas) {
        canvas.save();
        // Scaling by -1 flips about the canvas origin, and the translate by minus the bounds size
        // moves the flipped text back into the item box: with width 100, x 0 lands at 100 and x
        // 100 at 0.
        if (mIsMirrorHorizontal && mIsMirrorVertical) {
            canvas.scale(-1, -1);
            canvas.translate(-getBounds().width(), -getBounds().height());
        } else if (mIsMirrorHorizontal) {
            canvas.scale(-1, 1);
            canvas.translate(-getBounds().width(), 0);
        } else if (mIsMirrorVertical) {
            canvas.scale(1, -1);
            canvas.translate(0, -getBounds().height());
        }
        // Text is drawn from 0,0 in item space, matching the box measured in resetBounds.
        drawCustomText(canvas, mText, 0, 0, mPaint, mTextStyleType, mTypefaceFont, mIsItalic, mHorizontalAlign);
        canvas.restore();
    }

    // 按样式、字体、斜体与水平对齐逐行绘制文字
    public void drawCustomText(Canvas canvas, String text, float x, float y,
                               Paint paint, TextStyleType textStyleType, Typeface typeface, boolean isItalic,
                               HorizontalAlign horizontalAlign) {
        // 设置 Typeface（字体与斜体）
        paint.setTypeface(Typeface.create(typeface, typeface.getStyle() | (isItalic ? Typeface.ITALIC : Typeface.NORMAL)));
        // Italic text gets both the italic typeface and a horizontal skew of -0.25; non-italic
        // text resets the skew to 0 because the paint is reused across calls.
        paint.setTextSkewX(isItalic ? -0.25f : 0f);
        paint.setAntiAlias(true);
        String[] lines = text.split("\n");

        Paint.FontMetrics fm = paint.getFontMetrics();
        float lineHeight = fm.bottom - fm.top;
        // ascent is negative, so subtracting it puts the first baseline that far below y; later
        // baselines step down by lineHeight, e.g. ascent -20 and lineHeight 28 give baselines at
        // 20, 48 and 76.
        float startY = y - fm.ascent; // 第一行基线

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // 计算当前行的水平位置
            float lineWidth = mPaint.measureText(line);
            float currentX = 0;
            switch (horizontalAlign) {
                case CENTER:
                    // Alignment is measured against the item's bounds width: a 60 px line in
                    // bounds 100 px wide starts at 20 when centred and at 40 when right-aligned,
                    // while LEFT keeps 0.
                    currentX = (getBounds().width() - lineWidth) / 2;
                    break;
                case RIGHT:
                    currentX = getBounds().width() - lineWidth;
                    break;
            }
            float lineY = startY + i * lineHeight;
            switch (textStyleType) {
                case STROKE_ONLY:
                    // Style, stroke width and path effect are set for every line because the paint
                    // is shared, and a previous style would otherwise carry over.
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2.0f);
                    paint.setPathEffect(null);
                    canvas.drawText(line, currentX, lineY, paint);
                    break;
                case FILL:
                    paint.setStyle(Paint.Style.FILL);
                    paint.setPathEffect(null);
                    canvas.drawText(line, currentX, lineY, paint);
                    break;
                case HOLLOW_DASHED:
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2.0f);
                    float intervals[] = new float[]{12.0f, 6.0f};
                    DashPathEffect dashPathEffect = new DashPathEffect(intervals, 0.0f);
                    paint.setPathEffect(dashPathEffect);
                    Path path = new Path();
                    // The glyph outlines become a Path, so the 12-on, 6-off dash runs along each
                    // letter's contour when the path is stroked.
                    paint.getTextPath(line, 0, line.length(), currentX, lineY, path);
                    canvas.drawPath(path, paint);
                    break;

            }
        }
    }

    /**
     * Styles chosen by setTextStyleType; the int codes 0, 1 and 2 map to these in declared order.
     */
    public enum TextStyleType {
        STROKE_ONLY, FILL, HOLLOW_DASHED
    }

    /**
     * Alignment codes 0, 1 and 2 in setHorizontalAlign map to these in order.
     */
    public enum HorizontalAlign {LEFT, CENTER, RIGHT}

}

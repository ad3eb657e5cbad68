/*
 * Lays out text as lines split on newlines and measures them with the same paint setup that draws
 * them, so contains and the selection frame match what is drawn. Bounds are the widest line by the
 * font's line height times the line count, with origin at the item's location. The constructor
 * sets pen, colour and size, then centres the pivot on the measured text, which needs mText set
 * first. Font family and italic change only the paint and re-measure the bounds.
 */
package evbenor.com.mkslaser.views.doodle;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;

import evbenor.com.mkslaser.views.doodle.core.IDoodle;
import evbenor.com.mkslaser.views.doodle.core.IDoodleColor;

/**
 * A text item of one or more lines; size is the font size. Pen TEXT.
 */
public class DoodleText extends DoodleItemBase {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mText;
    private int mFontFamily;
    private boolean mIsItalic;
    private Typeface mTypefaceFont = Typeface.DEFAULT;

    public DoodleText(IDoodle doodle, String text, float size, IDoodleColor color, float x, float y) {
        super(doodle, 0, x, y);
        mText = text;
        setPen(DoodlePen.TEXT);
        setColor(color);
        setSize(size);
        centrePivot();
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
        // Moves the pivot to the centre of the new text, so a rotated item may shift on screen
        // when its text changes.
        centrePivot();
    }

    /**
     * @param familyType 0 default, 1 bold, 2 monospace, 3 serif; any other value counts as 0
     */
    public void setFontFamily(int familyType) {
        Typeface[] fonts = {Typeface.DEFAULT, Typeface.DEFAULT_BOLD, Typeface.MONOSPACE, Typeface.SERIF};
        // Out-of-range values fall back to 0; for example 5 gives DEFAULT and 2 gives MONOSPACE.
        mFontFamily = familyType >= 0 && familyType < fonts.length ? familyType : 0;
        mTypefaceFont = fonts[mFontFamily];
        // Re-measures the bounds but leaves the pivot where it was, unlike setText.
        refresh();
    }

    public int getFontFamily() {
        return mFontFamily;
    }

    public Typeface getTypefaceFont() {
        return mTypefaceFont;
    }

    public void setIsItalic(boolean isItalic) {
        mIsItalic = isItalic;
        refresh();
    }

    public boolean getIsItalic() {
        return mIsItalic;
    }

    private void setupPaint() {
        mPaint.setTextSize(getSize());
        mPaint.setTypeface(Typeface.create(mTypefaceFont, mIsItalic ? Typeface.ITALIC : Typeface.NORMAL));
        // A negative skew slants glyphs to the right, on top of asking the typeface for its ITALIC
        // style.
        mPaint.setTextSkewX(mIsItalic ? -0.25f : 0);
    }

    @Override
    protected void resetBounds(Rect rect) {
        // Null or empty text leaves rect as it was, which is the empty rect before any text has
        // been measured.
        if (TextUtils.isEmpty(mText)) {
            return;
        }
        setupPaint();
        float width = 0;
        // split drops trailing empty strings, so "a\n" counts as one line and adds no height.
        String[] lines = mText.split("\n");
        for (String line : lines) {
            width = Math.max(width, mPaint.measureText(line));
        }
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // For example, with top -30 and bottom 8, two lines give a height of ceil(38 * 2) = 76.
        rect.set(0, 0, (int) Math.ceil(width), (int) Math.ceil((fm.bottom - fm.top) * lines.length));
    }

    @Override
    protected void doDraw(Canvas canvas) {
        setupPaint();
        getColor().config(mPaint);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        String[] lines = mText.split("\n");
        for (int i = 0; i < lines.length; i++) {
            // Adding -ascent puts the first line's glyph tops near local y 0; with ascent -28 and
            // line height 38 the baselines are 28 and 66.
            canvas.drawText(lines[i], 0, -fm.ascent + i * (fm.bottom - fm.top), mPaint);
        }
    }
}

/*
 * Shrinks a TextView's text size until the text fits its bounds. Changes of text or view size call
 * fitText, which searches between an 8 px floor and maxTextSize for the largest size that fits()
 * accepts, then applies it in pixels. maxTextSize follows every size set from outside, and the
 * fitting flag keeps fitText's own size change from replacing it.
 */
package com.galnono.common.common;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that lowers its text size until its text fits in its bounds. The size set on it (in the
 * layout or by setTextSize) is the largest one used.
 */
public class AutoFitTextView extends TextView {

    /** Smallest size tried, in pixels. */
    private static final float MIN_TEXT_SIZE = 8f;

    /**
     * Upper bound of the search, in pixels, read from getTextSize once the superclass has applied
     * the layout attributes.
     */
    private float maxTextSize;
    /**
     * Set only while fitText applies its result, so the setTextSize override does not record the
     * fitted size as the new maximum.
     */
    private boolean fitting = false;

    public AutoFitTextView(Context context) {
        super(context);
        maxTextSize = getTextSize();
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    public AutoFitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        if (!fitting) {
            maxTextSize = getTextSize();
            requestLayout();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            fitText(w, h);
        }
    }

    /** Largest size (halving search, to half a pixel) at which the text fits in width x height. */
    private void fitText(int width, int height) {
        int availWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int availHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
        CharSequence text = getText();
        // Before the view is measured, its size is zero and the current size is kept;
        // onSizeChanged runs the fit again once the size is known.
        if (availWidth <= 0 || availHeight <= 0 || text == null || text.length() == 0 || maxTextSize <= 0) {
            return;
        }

        TextPaint paint = new TextPaint(getPaint());
        // The floor is clamped to the maximum, so a maximum of 6 px gives the range 6 to 6 rather
        // than raising the text to 8.
        float low = Math.min(MIN_TEXT_SIZE, maxTextSize);
        float high = maxTextSize;
        // When not even the floor fits, the floor is still used.
        float best = low;
        // Text that fits at full size skips the search. Otherwise, with 8 to 20 where 14 fits and
        // 17 does not, the search tries 14, 17, 15.5 and so on until the bounds are within half a
        // pixel.
        if (fits(text, paint, high, availWidth, availHeight)) {
            best = high;
        } else {
            while (high - low > 0.5f) {
                float mid = (low + high) / 2;
                if (fits(text, paint, mid, availWidth, availHeight)) {
                    best = mid;
                    low = mid;
                } else {
                    high = mid;
                }
            }
        }

        if (best != getTextSize()) {
            fitting = true;
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, best);
            fitting = false;
        }
    }

    private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        int maxLines = getMaxLines();
        if (maxLines == 1) {
            // A single line is checked by its width and one line of font spacing, without building
            // a wrapped layout.
            return paint.measureText(text, 0, text.length()) <= width && paint.getFontSpacing() <= height;
        }
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        // A non-positive maxLines adds no line limit.
        if (maxLines > 0 && layout.getLineCount() > maxLines) {
            return false;
        }
        // A word wider than the view never fits, whatever the lines
        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineWidth(i) > width) {
                return false;
            }
        }
        return layout.getHeight() <= height;
    }
}

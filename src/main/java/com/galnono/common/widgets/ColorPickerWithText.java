/*
 * Extends the holo ColorPicker with an optional string drawn after the picker itself. Each draw
 * first sizes the text to about 70% of mCenterRectangle's height, then computes a baseline offset,
 * then draws the text centered horizontally. setTextToDraw only stores the string and does not
 * redraw, so it shows on the next draw; null draws nothing.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.larswerkman.holocolorpicker.ColorPicker;

/**
 * Similar to a color picker, but also adds a centered text on top.
 */
public class ColorPickerWithText extends ColorPicker {

    private Paint textPaint;
    private String textToDraw;
    private float mTextBaseline;

    public ColorPickerWithText(Context context) {
        super(context);
    }

    public ColorPickerWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPickerWithText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void adjustTextScale(String text) {
        textPaint.setTextScaleX(1.f);
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);

        int textHeight = bounds.bottom - bounds.top;

        // The offset is the glyphs' extent below the baseline plus half the leftover height; for
        // example, bottom 10, rectangle 200 and text height 140 give 10 + 30 = 40, which onDraw
        // doubles to 80 below the center.
        mTextBaseline = bounds.bottom + (mCenterRectangle.height() - textHeight) / 2.0f;
    }

    private void adjustTextSize(String text) {

        // Measures at a reference size of 100 and scales linearly: text 50 px tall at size 100 in
        // a 200 px rectangle targets 140 px, giving size 140 / 50 * 100 = 280.
        textPaint.setTextSize(100.0f);
        textPaint.setTextScaleX(1.f);
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);

        int textHeight = bounds.bottom - bounds.top;

        float desiredTextHeight = mCenterRectangle.height() * 0.7f;

        float desiredTextSize = desiredTextHeight / textHeight * 100.0f;

        textPaint.setTextSize(desiredTextSize);
    }

    @Override
    protected void init(AttributeSet attrs, int defStyle) {
        super.init(attrs, defStyle);

        // Left alignment lets onDraw center the text itself by subtracting half the measured
        // width.
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        if (textToDraw != null) {
            // Size and baseline are recomputed on every draw, and size must come first because the
            // baseline is measured with the new size.
            adjustTextSize(textToDraw);
            adjustTextScale(textToDraw);
            canvas.drawText(textToDraw, mCenterRectangle.centerX() - textPaint.measureText(textToDraw) / 2.0f, mCenterRectangle.centerY() + mTextBaseline * 2.0f, textPaint);
        }
    }

    public void setTextToDraw(String textToDraw) {
        this.textToDraw = textToDraw;
    }
}

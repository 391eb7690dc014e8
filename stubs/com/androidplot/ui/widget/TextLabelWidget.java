/* Stand-in for androidplot's TextLabelWidget: a one-line label, horizontal or read bottom to top. */
package com.androidplot.ui.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.androidplot.ui.SizeMetrics;

public class TextLabelWidget extends Widget {

    private String text;
    private final boolean vertical;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SizeMetrics size;

    public TextLabelWidget(String text, boolean vertical, float textSize) {
        this.text = text;
        this.vertical = vertical;
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean hasText() {
        return text != null && text.length() > 0;
    }

    /** Label paint. */
    public void a(Paint paint) {
        this.paint = paint;
    }

    /** Size: the height is across the text line, the width along it. */
    public void a(SizeMetrics size) {
        this.size = size;
    }

    /** Extent across the text line. */
    public float thickness(float parentExtent) {
        return size != null ? size.height(parentExtent) : paint.getTextSize() * 1.5f;
    }

    /** Extent along the text line. */
    public float length(float parentExtent) {
        return size != null ? size.width(parentExtent) : parentExtent;
    }

    @Override
    public void draw(Canvas canvas, RectF rect) {
        if (!hasText()) {
            return;
        }
        Paint.Align align = paint.getTextAlign();
        paint.setTextAlign(Paint.Align.CENTER);
        float offset = -(paint.ascent() + paint.descent()) / 2f;
        if (vertical) {
            canvas.save();
            canvas.rotate(-90f, rect.centerX(), rect.centerY());
            canvas.drawText(text, rect.centerX(), rect.centerY() + offset, paint);
            canvas.restore();
        } else {
            canvas.drawText(text, rect.centerX(), rect.centerY() + offset, paint);
        }
        paint.setTextAlign(align);
    }
}

/*
 * Stand-in for androidplot's Plot: the view base of XYPlot. Paints the background, the title and
 * the border; XYPlot lays out and draws the rest.
 */
package com.androidplot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.androidplot.ui.widget.TextLabelWidget;
import com.androidplot.ui.widget.Widget;

public abstract class Plot extends View {

    public enum BorderStyle {
        SQUARE
    }

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markupPaint = new Paint();
    private BorderStyle borderStyle = BorderStyle.SQUARE;
    private boolean markupEnabled;
    protected final TextLabelWidget titleWidget;

    public Plot(Context context, String title) {
        super(context);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.GRAY);
        borderPaint.setStrokeWidth(2f);
        markupPaint.setStyle(Paint.Style.STROKE);
        markupPaint.setColor(Color.YELLOW);
        float density = context.getResources().getDisplayMetrics().density;
        titleWidget = new TextLabelWidget(title, false, 14 * density);
    }

    public Paint getBackgroundPaint() {
        return backgroundPaint;
    }

    public Paint getBorderPaint() {
        return borderPaint;
    }

    /** Only the square border exists here, so the corner radii are not used. */
    public void setBorderStyle(BorderStyle style, Float radiusX, Float radiusY) {
        borderStyle = style;
        invalidate();
    }

    public void setTitle(String title) {
        titleWidget.setText(title);
        invalidate();
    }

    /** Outlines every widget, to check the layout. */
    public void setMarkupEnabled(boolean enabled) {
        markupEnabled = enabled;
        invalidate();
    }

    /** Lays out and draws the plot's widgets within the area. */
    protected abstract void drawContent(Canvas canvas, RectF area);

    protected void drawWidget(Widget widget, Canvas canvas, RectF rect) {
        widget.draw(canvas, rect);
        if (markupEnabled) {
            canvas.drawRect(rect, markupPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF all = new RectF(0, 0, getWidth(), getHeight());
        canvas.drawRect(all, backgroundPaint);
        RectF area = new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        drawContent(canvas, area);
        if (borderStyle == BorderStyle.SQUARE) {
            float half = borderPaint.getStrokeWidth() / 2f;
            canvas.drawRect(half, half, getWidth() - half, getHeight() - half, borderPaint);
        }
    }
}

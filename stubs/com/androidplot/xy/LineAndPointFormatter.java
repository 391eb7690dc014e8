/* Stand-in for androidplot's LineAndPointFormatter: the paints of a series' line, points and fill. */
package com.androidplot.xy;

import android.graphics.Paint;

public class LineAndPointFormatter {

    protected Paint linePaint;
    protected Paint vertexPaint;
    protected Paint fillPaint;

    /** A null colour leaves that part undrawn. */
    public LineAndPointFormatter(Integer lineColor, Integer vertexColor, Integer fillColor,
                                 PointLabelFormatter pointLabelFormatter) {
        if (lineColor != null) {
            linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeJoin(Paint.Join.ROUND);
            linePaint.setStrokeWidth(3f);
            linePaint.setColor(lineColor);
        }
        if (vertexColor != null) {
            vertexPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            vertexPaint.setStyle(Paint.Style.STROKE);
            vertexPaint.setStrokeCap(Paint.Cap.ROUND);
            vertexPaint.setStrokeWidth(6f);
            vertexPaint.setColor(vertexColor);
        }
        if (fillColor != null) {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(fillColor);
        }
    }

    /** Line paint. */
    public Paint c() {
        return linePaint;
    }

    /** Sets the line paint. */
    public void a(Paint paint) {
        linePaint = paint;
    }
}

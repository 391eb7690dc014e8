/*
 * Stand-in for androidplot's XYGraphWidget: the grid with its labels and the series drawn over it,
 * inside margins around the grid.
 */
package com.androidplot.xy;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.androidplot.ui.widget.Widget;

import java.text.Format;
import java.util.List;

public class XYGraphWidget extends Widget {

    private XYPlot plot;
    private final Paint backgroundPaint = new Paint();
    private final Paint gridBackgroundPaint = new Paint();
    private final Paint gridLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint domainLabelPaint;
    private Paint rangeLabelPaint;
    private Paint domainOriginLabelPaint;
    private Paint rangeOriginLabelPaint;
    private float marginLeft, marginTop, marginRight, marginBottom;
    /** Whether series are clipped to the grid. */
    protected boolean clipToGrid = true;

    protected XYGraphWidget() {
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.WHITE);
        gridBackgroundPaint.setStyle(Paint.Style.FILL);
        gridBackgroundPaint.setColor(Color.WHITE);
        gridLinePaint.setStyle(Paint.Style.STROKE);
        gridLinePaint.setColor(Color.LTGRAY);
        gridLinePaint.setStrokeWidth(1f);
    }

    void attach(XYPlot plot, float textSize) {
        this.plot = plot;
        domainLabelPaint = labelPaint(textSize, Paint.Align.CENTER);
        domainOriginLabelPaint = labelPaint(textSize, Paint.Align.CENTER);
        rangeLabelPaint = labelPaint(textSize, Paint.Align.RIGHT);
        rangeOriginLabelPaint = labelPaint(textSize, Paint.Align.RIGHT);
        marginLeft = textSize * 3f;
        marginBottom = textSize * 1.6f;
        marginTop = textSize / 2f;
        marginRight = textSize / 2f;
    }

    private static Paint labelPaint(float textSize, Paint.Align align) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.GRAY);
        p.setTextSize(textSize);
        p.setTextAlign(align);
        return p;
    }

    /** Grid background paint. */
    public Paint g() {
        return gridBackgroundPaint;
    }

    /** Background paint of the whole widget. */
    public Paint d() {
        return backgroundPaint;
    }

    /** Grid line paint. */
    public Paint k() {
        return gridLinePaint;
    }

    /** Margins around the grid: c left, d right, e bottom, f top. */
    public void c(float left) {
        marginLeft = left;
    }

    public void d(float right) {
        marginRight = right;
    }

    public void e(float bottom) {
        marginBottom = bottom;
    }

    public void f(float top) {
        marginTop = top;
    }

    /** Domain (x) label paint. */
    public void a(Paint paint) {
        domainLabelPaint = paint;
    }

    /** Range (y) label paint. */
    public void c(Paint paint) {
        rangeLabelPaint = paint;
    }

    /** Paint of the first domain label. */
    public void d(Paint paint) {
        domainOriginLabelPaint = paint;
    }

    /** Paint of the first range label. */
    public void e(Paint paint) {
        rangeOriginLabelPaint = paint;
    }

    /** Rectangle of this widget: by default what the plot's other widgets leave free. */
    protected RectF place(RectF plotArea, RectF free) {
        return free;
    }

    @Override
    public void draw(Canvas canvas, RectF rect) {
        canvas.drawRect(rect, backgroundPaint);
        RectF grid = new RectF(rect.left + marginLeft, rect.top + marginTop, rect.right - marginRight,
                rect.bottom - marginBottom);
        if (grid.width() <= 0 || grid.height() <= 0) {
            return;
        }
        canvas.drawRect(grid, gridBackgroundPaint);
        double[] dom = plot.domainBounds();
        double[] ran = plot.rangeBounds();
        if (dom == null || ran == null) {
            return;
        }

        List<Double> xTicks = plot.domainTicks(dom);
        for (int i = 0; i < xTicks.size(); i++) {
            double x = xTicks.get(i);
            float px = toX(x, dom, grid);
            canvas.drawLine(px, grid.top, px, grid.bottom, gridLinePaint);
            Paint p = i == 0 ? domainOriginLabelPaint : domainLabelPaint;
            canvas.drawText(label(plot.domainFormat(), x), px, grid.bottom + p.getTextSize() * 1.2f, p);
        }

        int parts = (int) Math.max(2, Math.min(10, grid.height() / (rangeLabelPaint.getTextSize() * 2.5f)));
        for (int i = 0; i <= parts; i++) {
            double y = ran[0] + (ran[1] - ran[0]) * i / parts;
            float py = toY(y, ran, grid);
            canvas.drawLine(grid.left, py, grid.right, py, gridLinePaint);
            Paint p = i == 0 ? rangeOriginLabelPaint : rangeLabelPaint;
            float baseline = py - (p.ascent() + p.descent()) / 2f;
            canvas.drawText(label(plot.rangeFormat(), y), grid.left - p.getTextSize() / 3f, baseline, p);
        }

        canvas.save();
        if (clipToGrid) {
            canvas.clipRect(grid);
        }
        List<XYSeries> series = plot.seriesList();
        List<LineAndPointFormatter> formats = plot.formatterList();
        for (int s = 0; s < series.size(); s++) {
            drawSeries(canvas, grid, dom, ran, series.get(s), formats.get(s));
        }
        canvas.restore();
    }

    private void drawSeries(Canvas canvas, RectF grid, double[] dom, double[] ran, XYSeries series,
                            LineAndPointFormatter f) {
        Path line = new Path();
        float firstX = 0f, lastX = 0f;
        boolean started = false;
        int n = series.b();
        float[] points = new float[n * 2];
        int count = 0;
        for (int i = 0; i < n; i++) {
            Number x = series.a(i);
            Number y = series.getY(i);
            if (x == null || y == null) {
                continue;
            }
            float px = toX(x.doubleValue(), dom, grid);
            float py = toY(y.doubleValue(), ran, grid);
            if (!started) {
                line.moveTo(px, py);
                firstX = px;
                started = true;
            } else {
                line.lineTo(px, py);
            }
            lastX = px;
            points[count++] = px;
            points[count++] = py;
        }
        if (!started) {
            return;
        }
        if (f.fillPaint != null) {
            Path fill = new Path(line);
            fill.lineTo(lastX, grid.bottom);
            fill.lineTo(firstX, grid.bottom);
            fill.close();
            canvas.drawPath(fill, f.fillPaint);
        }
        if (f.linePaint != null) {
            canvas.drawPath(line, f.linePaint);
        }
        if (f.vertexPaint != null) {
            canvas.drawPoints(points, 0, count, f.vertexPaint);
        }
    }

    private static float toX(double x, double[] dom, RectF grid) {
        return grid.left + (float) ((x - dom[0]) / (dom[1] - dom[0]) * grid.width());
    }

    private static float toY(double y, double[] ran, RectF grid) {
        return grid.bottom - (float) ((y - ran[0]) / (ran[1] - ran[0]) * grid.height());
    }

    private static String label(Format format, double value) {
        return format != null ? format.format(value) : String.valueOf(Math.round(value * 100) / 100d);
    }
}

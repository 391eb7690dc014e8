/*
 * Stand-in for androidplot's XYPlot: a view that keeps series with their formatters and draws
 * them on a grid, with a title, domain and range labels and a legend around it.
 */
package com.androidplot.xy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.androidplot.Plot;
import com.androidplot.ui.widget.TextLabelWidget;

import java.text.Format;
import java.util.ArrayList;
import java.util.List;

public class XYPlot extends Plot {

    private final List<XYSeries> series = new ArrayList<>();
    private final List<LineAndPointFormatter> formatters = new ArrayList<>();
    protected final XYGraphWidget graphWidget;
    protected final XYLegendWidget legendWidget;
    protected final TextLabelWidget domainLabelWidget;
    protected final TextLabelWidget rangeLabelWidget;

    private XYStepMode domainStepMode = XYStepMode.SUBDIVIDE;
    private double domainStepValue = 10;
    private Number domainMin, domainMax, rangeMin, rangeMax;
    private Number calculatedMinY, calculatedMaxY;
    private Format domainFormat, rangeFormat;

    public XYPlot(Context context, String title) {
        super(context, title);
        float textSize = 12 * context.getResources().getDisplayMetrics().density;
        graphWidget = createGraphWidget();
        graphWidget.attach(this, textSize);
        legendWidget = new XYLegendWidget(this, textSize);
        domainLabelWidget = new TextLabelWidget("", false, textSize);
        rangeLabelWidget = new TextLabelWidget("", true, textSize);
    }

    protected XYGraphWidget createGraphWidget() {
        return new XYGraphWidget();
    }

    public XYGraphWidget getGraphWidget() {
        return graphWidget;
    }

    public XYLegendWidget getLegendWidget() {
        return legendWidget;
    }

    public TextLabelWidget getRangeLabelWidget() {
        return rangeLabelWidget;
    }

    /** Adds a series drawn with the formatter's paints. */
    public void a(XYSeries s, LineAndPointFormatter formatter) {
        series.add(s);
        formatters.add(formatter);
        invalidate();
    }

    /** Domain grid step. */
    public void a(XYStepMode mode, double value) {
        domainStepMode = mode;
        domainStepValue = value;
        invalidate();
    }

    /** Domain (x) boundaries. */
    public void a(Number min, Number max, BoundaryMode mode) {
        domainMin = min;
        domainMax = max;
        invalidate();
    }

    /** Range (y) boundaries. */
    public void b(Number min, Number max, BoundaryMode mode) {
        rangeMin = min;
        rangeMax = max;
        invalidate();
    }

    /** Redraws the plot. */
    public void d() {
        postInvalidate();
    }

    /** Calculates the smallest and largest y of all series. */
    public void e() {
        Double min = null, max = null;
        for (XYSeries s : series) {
            for (int i = 0; i < s.b(); i++) {
                Number y = s.getY(i);
                if (y == null) {
                    continue;
                }
                double v = y.doubleValue();
                if (min == null || v < min) min = v;
                if (max == null || v > max) max = v;
            }
        }
        calculatedMinY = min;
        calculatedMaxY = max;
    }

    public Number getCalculatedMinY() {
        return calculatedMinY;
    }

    public Number getCalculatedMaxY() {
        return calculatedMaxY;
    }

    public void setDomainLabel(String label) {
        domainLabelWidget.setText(label);
        invalidate();
    }

    public void setRangeLabel(String label) {
        rangeLabelWidget.setText(label);
        invalidate();
    }

    public void setDomainValueFormat(Format format) {
        domainFormat = format;
        invalidate();
    }

    public void setRangeValueFormat(Format format) {
        rangeFormat = format;
        invalidate();
    }

    List<XYSeries> seriesList() {
        return series;
    }

    List<LineAndPointFormatter> formatterList() {
        return formatters;
    }

    Format domainFormat() {
        return domainFormat;
    }

    Format rangeFormat() {
        return rangeFormat;
    }

    /** Fixed domain boundaries, else the span of the data; null without either. */
    double[] domainBounds() {
        return bounds(domainMin, domainMax, true);
    }

    double[] rangeBounds() {
        return bounds(rangeMin, rangeMax, false);
    }

    private double[] bounds(Number fixedMin, Number fixedMax, boolean xAxis) {
        double min, max;
        if (fixedMin != null && fixedMax != null) {
            min = fixedMin.doubleValue();
            max = fixedMax.doubleValue();
        } else {
            Double lo = null, hi = null;
            for (XYSeries s : series) {
                for (int i = 0; i < s.b(); i++) {
                    Number v = xAxis ? s.a(i) : s.getY(i);
                    if (v == null) {
                        continue;
                    }
                    double d = v.doubleValue();
                    if (lo == null || d < lo) lo = d;
                    if (hi == null || d > hi) hi = d;
                }
            }
            if (lo == null) {
                return null;
            }
            min = fixedMin != null ? fixedMin.doubleValue() : lo;
            max = fixedMax != null ? fixedMax.doubleValue() : hi;
        }
        if (max <= min) {
            // A flat span still gets a visible band around its value.
            double pad = Math.abs(min) > 0 ? Math.abs(min) * 0.1 : 1;
            return new double[]{min - pad, max + pad};
        }
        return new double[]{min, max};
    }

    /** X values of the vertical grid lines. */
    List<Double> domainTicks(double[] dom) {
        List<Double> ticks = new ArrayList<>();
        double span = dom[1] - dom[0];
        double step;
        if (domainStepMode == XYStepMode.INCREMENT_BY_VAL) {
            step = domainStepValue;
        } else {
            step = span / Math.max(1, domainStepValue);
        }
        if (step <= 0 || span / step > 200) {
            step = span / 10;
        }
        for (double x = dom[0]; x <= dom[1] + step * 1e-6; x += step) {
            ticks.add(x);
        }
        return ticks;
    }

    @Override
    protected void drawContent(Canvas canvas, RectF area) {
        RectF free = new RectF(area);
        if (titleWidget.isVisible() && titleWidget.hasText()) {
            float h = titleWidget.thickness(area.height());
            drawWidget(titleWidget, canvas, new RectF(area.left, free.top, area.right, free.top + h));
            free.top += h;
        }
        if (legendWidget.isVisible() && !series.isEmpty()) {
            float h = legendWidget.height(area.height());
            float w = legendWidget.width(area.width());
            float left = area.centerX() - w / 2f;
            drawWidget(legendWidget, canvas, new RectF(left, free.bottom - h, left + w, free.bottom));
            free.bottom -= h;
        }
        if (domainLabelWidget.isVisible() && domainLabelWidget.hasText()) {
            float h = domainLabelWidget.thickness(area.height());
            float w = domainLabelWidget.length(area.width());
            drawWidget(domainLabelWidget, canvas, new RectF(free.centerX() - w / 2f, free.bottom - h,
                    free.centerX() + w / 2f, free.bottom));
            free.bottom -= h;
        }
        if (rangeLabelWidget.isVisible() && rangeLabelWidget.hasText()) {
            float w = rangeLabelWidget.thickness(area.width());
            float h = rangeLabelWidget.length(area.height());
            drawWidget(rangeLabelWidget, canvas, new RectF(free.left, free.centerY() - h / 2f,
                    free.left + w, free.centerY() + h / 2f));
            free.left += w;
        }
        if (graphWidget.isVisible()) {
            drawWidget(graphWidget, canvas, graphWidget.place(area, free));
        }
    }
}

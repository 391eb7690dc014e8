/*
 * Stand-in for the plot library's XY plot under its shortened name: androidplot's XYPlot (stubbed in
 * com.androidplot.xy) with the members called through the shortened names.
 */
package com.b.d;

import android.content.Context;
import android.graphics.RectF;

import com.androidplot.ui.widget.TextLabelWidget;
import com.androidplot.ui.widget.Widget;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.b.b.m;
import com.b.b.q;
import com.b.b.s;

public class p extends XYPlot {

    private final LayoutManager layoutManager = new LayoutManager();

    public p(Context context, String title) {
        super(context, title);
    }

    @Override
    protected XYGraphWidget createGraphWidget() {
        return new GraphWidget();
    }

    @Override
    public GraphWidget getGraphWidget() {
        return (GraphWidget) graphWidget;
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public TextLabelWidget getTitleWidget() {
        return titleWidget;
    }

    public TextLabelWidget getDomainLabelWidget() {
        return domainLabelWidget;
    }

    /** Border style; only the square border exists, so the radii are not used. */
    public void a(com.b.b_2.a_2 style, Float radiusX, Float radiusY) {
        setBorderStyle(BorderStyle.valueOf(style.name()), radiusX, radiusY);
    }

    /** Domain grid step. */
    public void a(w mode, double value) {
        a(XYStepMode.valueOf(mode.name()), value);
    }

    /** Domain (x) boundaries. */
    public void a(Number min, Number max, b_2 mode) {
        a(min, max, BoundaryMode.valueOf(mode.name()));
    }

    /** Range (y) boundaries. */
    public void b(Number min, Number max, b_2 mode) {
        b(min, max, BoundaryMode.valueOf(mode.name()));
    }

    /** Takes widgets off the plot. */
    public class LayoutManager {
        public void remove(Widget widget) {
            widget.setVisible(false);
            invalidate();
        }
    }

    /** Graph widget that can also be placed and sized explicitly within the plot. */
    public static class GraphWidget extends XYGraphWidget {
        private boolean positioned;
        private float x, y;
        private m size;

        /** Whether series are clipped to the grid. */
        public void a(boolean clip) {
            clipToGrid = clip;
        }

        /** Position of the widget's left top corner, in pixels from the plot's left top. */
        public void a(float x, q xType, float y, s yType, com.b.b.a_2 anchor) {
            this.x = x;
            this.y = y;
            positioned = true;
        }

        public void a(m size) {
            this.size = size;
        }

        @Override
        protected RectF place(RectF plotArea, RectF free) {
            if (!positioned && size == null) {
                return free;
            }
            float left = positioned ? plotArea.left + x : free.left;
            float top = positioned ? plotArea.top + y : free.top;
            float w = size != null ? size.width(plotArea.width()) : free.right - left;
            float h = size != null ? size.height(plotArea.height()) : free.bottom - top;
            return new RectF(left, top, left + w, top + h);
        }
    }
}

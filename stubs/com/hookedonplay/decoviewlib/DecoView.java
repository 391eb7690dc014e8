/*
 * Stand-in for DecoView (arc gauge view): draws each added series as a ring arc from the top,
 * clockwise, filled in proportion to its value within its range. Events jump straight to their
 * end state (no animation).
 */
package com.hookedonplay.decoviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;

import java.util.ArrayList;
import java.util.List;

public class DecoView extends View {

    private final List<SeriesItem> series = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public DecoView(Context context) {
        super(context);
        init();
    }

    public DecoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DecoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Adds a series and returns its index, which events use to address it. */
    public int addSeries(SeriesItem item) {
        series.add(item);
        invalidate();
        return series.size() - 1;
    }

    /** Moves the event's series to the event's position and shows it. */
    public void addEvent(DecoEvent event) {
        Integer index = event.getIndex();
        if (index == null || index < 0 || index >= series.size()) {
            return;
        }
        SeriesItem item = series.get(index);
        item.position = event.getPosition();
        item.visible = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        // The common radius leaves room for the series reaching furthest out.
        float reach = 0f;
        for (SeriesItem item : series) {
            reach = Math.max(reach, item.lineWidth / 2f - item.inset.x);
        }
        float radius = Math.min(w, h) / 2f - reach;
        for (SeriesItem item : series) {
            if (!item.visible) {
                continue;
            }
            float span = item.max - item.min;
            float fraction = span == 0f ? 0f : (item.position - item.min) / span;
            fraction = Math.max(0f, Math.min(1f, fraction));
            if (fraction <= 0f) {
                continue;
            }
            float rx = radius - item.inset.x;
            float ry = radius - item.inset.y;
            if (rx <= 0f || ry <= 0f) {
                continue;
            }
            oval.set(cx - rx, cy - ry, cx + rx, cy + ry);
            paint.setColor(item.color);
            paint.setStrokeWidth(item.lineWidth);
            paint.setStrokeCap(fraction >= 1f ? Paint.Cap.BUTT : Paint.Cap.ROUND);
            canvas.drawArc(oval, -90f, 360f * fraction, false, paint);
        }
    }
}

/* Stand-in for androidplot's XYLegendWidget: one cell per series with a line sample and its title. */
package com.androidplot.xy;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.androidplot.ui.DynamicTableModel;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.ui.widget.Widget;

import java.util.List;

public class XYLegendWidget extends Widget {

    private final XYPlot plot;
    private DynamicTableModel table;
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SizeMetrics size;
    private SizeMetrics iconSize;

    XYLegendWidget(XYPlot plot, float textSize) {
        this.plot = plot;
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(textSize);
    }

    public void setTableModel(DynamicTableModel table) {
        this.table = table;
    }

    /** Title paint. */
    public void a(Paint paint) {
        textPaint = paint;
    }

    /** Size of the whole legend. */
    public void a(SizeMetrics size) {
        this.size = size;
    }

    /** Size of each series' sample icon. */
    public void b(SizeMetrics iconSize) {
        this.iconSize = iconSize;
    }

    private int columns(int count) {
        return table != null ? table.getColumns() : Math.max(1, count);
    }

    private int rows(int count) {
        return table != null ? table.getRows() : 1;
    }

    float height(float parentHeight) {
        if (size != null) {
            return size.height(parentHeight);
        }
        return rows(plot.seriesList().size()) * textPaint.getTextSize() * 1.6f;
    }

    float width(float parentWidth) {
        return size != null ? size.width(parentWidth) : parentWidth;
    }

    @Override
    public void draw(Canvas canvas, RectF rect) {
        List<XYSeries> series = plot.seriesList();
        List<LineAndPointFormatter> formats = plot.formatterList();
        int count = series.size();
        if (count == 0) {
            return;
        }
        int cols = columns(count);
        int rows = rows(count);
        float cellW = rect.width() / cols;
        float cellH = rect.height() / rows;
        float iconH = iconSize != null ? iconSize.height(cellH) : textPaint.getTextSize();
        float iconW = iconSize != null ? iconSize.width(cellW) : textPaint.getTextSize();
        Paint.Align align = textPaint.getTextAlign();
        textPaint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < count && i < cols * rows; i++) {
            float left = rect.left + (i % cols) * cellW;
            float cy = rect.top + (i / cols) * cellH + cellH / 2f;
            LineAndPointFormatter f = formats.get(i);
            RectF icon = new RectF(left, cy - iconH / 2f, left + iconW, cy + iconH / 2f);
            if (f.fillPaint != null) {
                canvas.drawRect(icon, f.fillPaint);
            }
            if (f.linePaint != null) {
                canvas.drawLine(icon.left, cy, icon.right, cy, f.linePaint);
            }
            if (f.vertexPaint != null) {
                canvas.drawPoint(icon.centerX(), cy, f.vertexPaint);
            }
            String title = series.get(i).getTitle();
            if (title != null) {
                float baseline = cy - (textPaint.ascent() + textPaint.descent()) / 2f;
                canvas.drawText(title, icon.right + iconW / 3f, baseline, textPaint);
            }
        }
        textPaint.setTextAlign(align);
    }
}

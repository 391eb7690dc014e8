/* Stand-in for the plot library's line-and-point formatter under its shortened name (androidplot's LineAndPointFormatter). */
package com.b.d;

import android.graphics.Paint;

import com.androidplot.xy.LineAndPointFormatter;

public class d_2 extends LineAndPointFormatter {

    public d_2(Integer lineColor, Integer vertexColor, Integer fillColor, f pointLabelFormatter) {
        super(lineColor, vertexColor, fillColor, pointLabelFormatter);
    }

    /** Fill paint. */
    public Paint e() {
        return fillPaint;
    }

    /** Sets the fill paint. */
    public void b(Paint paint) {
        fillPaint = paint;
    }
}

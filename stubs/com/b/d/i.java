/* Stand-in for the plot library's simple XY series under its shortened name (androidplot's SimpleXYSeries). */
package com.b.d;

import com.androidplot.xy.SimpleXYSeries;

import java.util.List;

public class i extends SimpleXYSeries {

    public i(List<? extends Number> xVals, List<? extends Number> yVals, String title) {
        super(xVals, yVals, title);
    }
}

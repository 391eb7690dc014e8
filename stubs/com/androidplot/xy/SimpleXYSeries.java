/* Stand-in for androidplot's SimpleXYSeries: a series over two lists of x and y values. */
package com.androidplot.xy;

import java.util.ArrayList;
import java.util.List;

public class SimpleXYSeries implements XYSeries {

    private final List<Number> xs;
    private final List<Number> ys;
    private final String title;

    public SimpleXYSeries(List<? extends Number> xVals, List<? extends Number> yVals, String title) {
        this.xs = new ArrayList<Number>(xVals);
        this.ys = new ArrayList<Number>(yVals);
        this.title = title;
    }

    @Override
    public Number a(int index) {
        return xs.get(index);
    }

    @Override
    public int b() {
        return Math.min(xs.size(), ys.size());
    }

    @Override
    public Number getY(int index) {
        return ys.get(index);
    }

    @Override
    public String getTitle() {
        return title;
    }
}

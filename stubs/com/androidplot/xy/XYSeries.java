/* Stand-in for androidplot's XYSeries: an ordered list of x/y points with a title. */
package com.androidplot.xy;

public interface XYSeries {

    /** X value of a point. */
    Number a(int index);

    /** Number of points. */
    int b();

    Number getY(int index);

    String getTitle();
}

/* Stand-in for the plot library's point label formatter under its shortened name (only passed as null; not drawn). */
package com.b.d;

import com.androidplot.xy.PointLabelFormatter;

public class f extends PointLabelFormatter {
}

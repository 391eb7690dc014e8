/* Stand-in for androidplot's PointLabelFormatter (only passed as null here; point labels are not drawn). */
package com.androidplot.xy;

public class PointLabelFormatter {
}

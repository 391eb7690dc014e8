/* Stand-in for androidplot's XYStepMode: grid lines every given value, or a given number of equal parts. */
package com.androidplot.xy;

public enum XYStepMode {
    INCREMENT_BY_VAL,
    SUBDIVIDE
}

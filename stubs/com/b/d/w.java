/* Stand-in for the plot library's step mode under its shortened name (androidplot's XYStepMode). */
package com.b.d;

public enum w {
    INCREMENT_BY_VAL,
    SUBDIVIDE
}

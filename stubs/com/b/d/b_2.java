/* Stand-in for the plot library's boundary mode under its shortened name (androidplot's BoundaryMode). */
package com.b.d;

public enum b_2 {
    FIXED
}

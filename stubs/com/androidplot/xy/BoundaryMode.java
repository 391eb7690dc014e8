/* Stand-in for androidplot's BoundaryMode: FIXED boundaries stay as given. */
package com.androidplot.xy;

public enum BoundaryMode {
    FIXED
}

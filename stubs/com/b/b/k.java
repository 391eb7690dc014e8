/* Stand-in for the plot library's size layout type under its shortened name: FILL is the parent's size less the value. */
package com.b.b;

public enum k {
    FILL
}

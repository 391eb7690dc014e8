/* Stand-in for the plot library's horizontal position type under its shortened name: pixels from the left. */
package com.b.b;

public enum q {
    ABSOLUTE_FROM_LEFT
}

/* Stand-in for the plot library's vertical position type under its shortened name: pixels from the top. */
package com.b.b;

public enum s {
    ABSOLUTE_FROM_TOP
}

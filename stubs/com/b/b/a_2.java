/* Stand-in for the plot library's anchor position under its shortened name: the left top corner. */
package com.b.b;

public enum a_2 {
    LEFT_TOP
}

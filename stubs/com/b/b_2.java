/* Stand-in for the plot library's plot base under its shortened name; holds the border style. */
package com.b;

public final class b_2 {

    private b_2() {
    }

    /** Border style (the same as androidplot's Plot.BorderStyle). */
    public enum a_2 {
        SQUARE
    }
}

/* Stand-in for androidplot's SizeLayoutType: how a size value is read (pixels or share of the parent). */
package com.androidplot.ui;

public enum SizeLayoutType {
    ABSOLUTE,
    RELATIVE
}

/* Stand-in for androidplot's SizeMetrics: a widget's height and width, each in pixels or as a share of the parent. */
package com.androidplot.ui;

public class SizeMetrics {

    private final float height;
    private final SizeLayoutType heightType;
    private final float width;
    private final SizeLayoutType widthType;

    public SizeMetrics(float height, SizeLayoutType heightType, float width, SizeLayoutType widthType) {
        this.height = height;
        this.heightType = heightType;
        this.width = width;
        this.widthType = widthType;
    }

    public float height(float parentHeight) {
        return heightType == SizeLayoutType.RELATIVE ? height * parentHeight : height;
    }

    public float width(float parentWidth) {
        return widthType == SizeLayoutType.RELATIVE ? width * parentWidth : width;
    }
}

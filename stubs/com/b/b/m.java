/* Stand-in for the plot library's size metrics under its shortened name: a height and a width in the parent. */
package com.b.b;

public class m {

    private final float height;
    private final float width;

    public m(float height, k heightType, float width, k widthType) {
        this.height = height;
        this.width = width;
    }

    /** The only layout type is FILL: the parent's extent less the value. */
    public float height(float parentHeight) {
        return parentHeight - height;
    }

    public float width(float parentWidth) {
        return parentWidth - width;
    }
}

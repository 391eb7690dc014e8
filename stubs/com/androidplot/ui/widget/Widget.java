/* Stand-in for androidplot's Widget: a part of a plot drawn in the rectangle the plot gives it. */
package com.androidplot.ui.widget;

import android.graphics.Canvas;
import android.graphics.RectF;

public abstract class Widget {

    private boolean visible = true;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public abstract void draw(Canvas canvas, RectF rect);
}

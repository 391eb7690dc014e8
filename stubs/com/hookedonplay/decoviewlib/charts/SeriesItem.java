/* Stand-in for DecoView's SeriesItem: one ring of the gauge (colour, range, position, width, inset). */
package com.hookedonplay.decoviewlib.charts;

import android.graphics.PointF;

public class SeriesItem {

    public final int color;
    public final float min;
    public final float max;
    public final float lineWidth;
    public final PointF inset;
    /** Current value, moved by events. */
    public float position;
    /** A series stays hidden until its first event unless built as initially visible. */
    public boolean visible;

    protected SeriesItem(int color, float min, float max, float initial, boolean visible, float lineWidth,
                         PointF inset) {
        this.color = color;
        this.min = min;
        this.max = max;
        this.position = initial;
        this.visible = visible;
        this.lineWidth = lineWidth;
        this.inset = inset != null ? inset : new PointF(0f, 0f);
    }

    public static class Builder {
        private final int color;
        private float min = 0f;
        private float max = 100f;
        private float initial = 0f;
        private boolean visible;
        private float lineWidth = 30f;
        private PointF inset;

        public Builder(int color) {
            this.color = color;
        }

        public Builder setRange(float min, float max, float initial) {
            this.min = min;
            this.max = max;
            this.initial = initial;
            return this;
        }

        /** Whether the series shows before any event. */
        public Builder setInitialVisibility(boolean initiallyVisible) {
            this.visible = initiallyVisible;
            return this;
        }

        /** Ring width in pixels. */
        public Builder setLineWidth(float width) {
            this.lineWidth = width;
            return this;
        }

        /** Moves the ring inwards (positive) or outwards (negative) from the common radius. */
        public Builder setInset(PointF inset) {
            this.inset = inset;
            return this;
        }

        public SeriesItem build() {
            return new SeriesItem(color, min, max, initial, visible, lineWidth, inset);
        }
    }
}

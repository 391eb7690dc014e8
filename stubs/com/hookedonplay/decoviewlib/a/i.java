/* Stand-in for DecoView's series item under its shortened name, with its shortened builder. */
package com.hookedonplay.decoviewlib.a;


import com.hookedonplay.decoviewlib.charts.SeriesItem;

public class i extends SeriesItem {

    i(int color, float min, float max, float initial, boolean visible, float lineWidth) {
        super(color, min, max, initial, visible, lineWidth, null);
    }

    public static class a_2 {
        private final int color;
        private float min = 0f;
        private float max = 100f;
        private float initial = 0f;
        private boolean visible;
        private float lineWidth = 30f;

        public a_2(int color) {
            this.color = color;
        }

        /** Range and initial position. */
        public a_2 a(float min, float max, float initial) {
            this.min = min;
            this.max = max;
            this.initial = initial;
            return this;
        }

        /** Whether the series shows before any event. */
        public a_2 a(boolean initiallyVisible) {
            this.visible = initiallyVisible;
            return this;
        }

        /** Ring width in pixels. */
        public a_2 a(float width) {
            this.lineWidth = width;
            return this;
        }

        public i a() {
            return new i(color, min, max, initial, visible, lineWidth);
        }
    }
}

/* Stand-in for DecoView's event under its shortened name, with its shortened builder. */
package com.hookedonplay.decoviewlib.b;

import com.hookedonplay.decoviewlib.events.DecoEvent;

public class a_2 extends DecoEvent {

    a_2(float position, Integer index) {
        super(position, index);
    }

    public static class a_3 {
        private final float position;
        private Integer index;

        public a_3(float position) {
            this.position = position;
        }

        /** Index of the series to move. */
        public a_3 a(int index) {
            this.index = index;
            return this;
        }

        public a_2 a() {
            return new a_2(position, index);
        }
    }
}

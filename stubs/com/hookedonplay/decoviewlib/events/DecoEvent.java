/* Stand-in for DecoView's DecoEvent: moves one series (by index) to a new position. */
package com.hookedonplay.decoviewlib.events;

public class DecoEvent {

    private final float position;
    private final Integer index;

    protected DecoEvent(float position, Integer index) {
        this.position = position;
        this.index = index;
    }

    public float getPosition() {
        return position;
    }

    public Integer getIndex() {
        return index;
    }

    public static class Builder {
        private final float position;
        private Integer index;

        public Builder(float position) {
            this.position = position;
        }

        public Builder setIndex(int index) {
            this.index = index;
            return this;
        }

        /**
         * As setIndex(int), but a null index leaves the event without a series, and DecoView
         * drops it.
         */
        public Builder setIndex(Integer index) {
            this.index = index;
            return this;
        }

        public DecoEvent build() {
            return new DecoEvent(position, index);
        }
    }
}

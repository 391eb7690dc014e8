// Stand-in for Play services analytics' HitBuilders: build hits as parameter maps (the trackers
// here drop them).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Keys here are plain names such as type and category, while Play services keys hits by
 * Measurement Protocol parameters like &t and &ec.
 */
public final class HitBuilders {
    private HitBuilders() {
    }

    public static final class ScreenViewBuilder {
        private final Map<String, String> params = new HashMap<String, String>();

        public ScreenViewBuilder() {
            params.put("type", "screenview");
        }

        public ScreenViewBuilder setCustomDimension(int index, String value) {
            params.put("cd" + index, value);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }

    public static final class EventBuilder {
        private final Map<String, String> params = new HashMap<String, String>();

        public EventBuilder() {
            params.put("type", "event");
        }

        public EventBuilder setCategory(String category) {
            params.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            params.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            params.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            params.put("value", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }
}

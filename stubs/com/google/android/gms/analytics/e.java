// Stand-in for the obfuscated Play services analytics HitBuilders: build hits as parameter maps
// (the trackers here drop them).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class e {
    private e() {
    }

    /** Screen-view hit builder. */
    public static final class a_2 {
        private final Map<String, String> params = new HashMap<String, String>();

        public a_2() {
            params.put("type", "screenview");
        }

        /** Set a custom dimension. */
        public a_2 a(int index, String value) {
            params.put("cd" + index, value);
            return this;
        }

        /** Build. */
        public Map<String, String> a() {
            return new HashMap<String, String>(params);
        }
    }

    /** Event hit builder. */
    public static final class b_2 {
        private final Map<String, String> params = new HashMap<String, String>();

        public b_2() {
            params.put("type", "event");
        }

        /** Set the category. */
        public b_2 a(String category) {
            params.put("category", category);
            return this;
        }

        /** Set the action. */
        public b_2 b(String action) {
            params.put("action", action);
            return this;
        }

        /** Set the label. */
        public b_2 c(String label) {
            params.put("label", label);
            return this;
        }

        /** Set the value. */
        public b_2 a(long value) {
            params.put("value", Long.toString(value));
            return this;
        }

        /** Build. */
        public Map<String, String> a() {
            return new HashMap<String, String>(params);
        }
    }
}

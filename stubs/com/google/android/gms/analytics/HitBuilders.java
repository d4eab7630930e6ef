// Stand-in for Google Analytics v4 (com.google.android.gms.analytics.HitBuilders, play-services-analytics-impl,
// not served). Written from this project's calls: EventBuilder (category/action/label/value, set, setCustomDimension), ScreenViewBuilder, build().
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /** Collects the parameters of one hit; build() returns them as the map Tracker.send takes. */
    public static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> values = new HashMap<>();

        @SuppressWarnings("unchecked")
        public final T set(String key, String value) {
            if (key != null) {
                values.put(key, value);
            }
            return (T) this;
        }

        /** Custom dimension index (1-based) sent as "&cd<index>". */
        public T setCustomDimension(int index, String dimension) {
            return set("&cd" + index, dimension);
        }

        public Map<String, String> build() {
            return new HashMap<>(values);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder(String category, String action) {
            this();
            setCategory(category);
            setAction(action);
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }
}

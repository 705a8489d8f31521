/* Stand-in for Google Analytics v3's MapBuilder: builds hit parameters under their Measurement Protocol names. */
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects hit parameters in insertion order; put skips null values, and build returns a copy of
 * the map.
 */
public class MapBuilder {
    private final Map<String, String> map = new LinkedHashMap<String, String>();

    private MapBuilder() {
    }

    public static MapBuilder createAppView() {
        return new MapBuilder().put("&t", "appview");
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder()
                .put("&t", "event")
                .put("&ec", category)
                .put("&ea", action)
                .put("&el", label)
                .put("&ev", value != null ? value.toString() : null);
    }

    public Map<String, String> build() {
        return new LinkedHashMap<String, String>(map);
    }

    private MapBuilder put(String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
        return this;
    }
}

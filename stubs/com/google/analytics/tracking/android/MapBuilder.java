// Stand-in for the Google Analytics v3 SDK: builds a hit's fields.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects hit parameters as strings, skipping null values; build returns a copy of them.
 */
public class MapBuilder {

	private final Map<String, String> map = new HashMap<String, String>();

	private MapBuilder set(String key, Object value) {
		if (value != null) {
			map.put(key, value.toString());
		}
		return this;
	}

	public static MapBuilder createAppView() {
		return new MapBuilder().set("&t", "appview");
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action)
				.set("&el", label).set("&ev", value);
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(map);
	}
}

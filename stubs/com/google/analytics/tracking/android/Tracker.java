// Stand-in for the Google Analytics v3 SDK: send writes the hit to the log instead of sending it.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

	private final Map<String, String> fields = new TreeMap<String, String>();

	Tracker(String trackingId) {
		fields.put("&tid", trackingId);
	}

	public void set(String key, String value) {
		fields.put(key, value);
	}

	public void send(Map<String, String> hit) {
		Map<String, String> all = new TreeMap<String, String>(fields);
		all.putAll(hit);
		Log.i("GoogleAnalytics", "send " + all);
	}
}

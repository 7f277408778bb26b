// Stand-in for the Google Analytics v3 SDK, which no registry here serves: it only hands out trackers.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

	private static final GoogleAnalytics instance = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context) {
		return instance;
	}

	public Tracker getTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}

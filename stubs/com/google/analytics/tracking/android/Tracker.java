// Stand-in for Google Analytics v2 (an analytics service; not rebuilt, no network): a hit is logged with its tracker's id.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void sendEvent(String category, String action, String label, Long value) {
		hit("event", category + "/" + action + "/" + label + "/" + value);
	}

	public void sendView(String appScreen) {
		hit("appview", appScreen);
	}

	void hit(String type, String detail) {
		Log.i("GAV2", trackingId + " " + type + ": " + detail);
	}
}

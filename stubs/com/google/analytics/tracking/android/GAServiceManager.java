// Stand-in for Google Analytics v2 (an analytics service; not rebuilt, no network): a hit is logged with its tracker's id.
package com.google.analytics.tracking.android;

/** Sends the hits; the stand-in logs each at once, so there is nothing to dispatch. */
public class GAServiceManager {
	private static final GAServiceManager instance = new GAServiceManager();

	public static GAServiceManager getInstance() {
		return instance;
	}
}

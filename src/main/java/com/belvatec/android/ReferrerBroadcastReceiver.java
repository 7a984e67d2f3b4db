package com.belvatec.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives com.android.vending.INSTALL_REFERRER and keeps its query for
 * GooglePlay.getInstallSourceReferrer.
 */
public class ReferrerBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = ProjectData.LOG_TAG;

	/** The "referrer" extra, e.g. "utm_source=ads&utm_medium=cpc"; null until one arrives. */
	public static String referrer_query;

	@Override
	public void onReceive(Context context, Intent intent) {
		referrer_query = intent.getStringExtra("referrer");
		Log.d(TAG, "install referrer: " + referrer_query);
	}
}

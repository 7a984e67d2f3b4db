// Stand-in for the Facebook Android SDK 3 (a sign-in service; not rebuilt, no network): called members only.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class Settings {
	private static boolean autoPublishInstall = true;

	public static void setShouldAutoPublishInstall(boolean shouldAutoPublishInstall) {
		autoPublishInstall = shouldAutoPublishInstall;
	}

	/** Logs the install that the SDK would report for the app id. */
	public static void publishInstallAsync(Context context, String applicationId) {
		Log.i("FacebookSDK", "publishInstall: " + context.getPackageName() + " for app " + applicationId
				+ " (auto publish " + autoPublishInstall + ")");
	}
}

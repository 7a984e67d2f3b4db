// Stand-in for Google Play services (a device service; not rebuilt): the device has Play services.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static String getErrorString(int errorCode) {
		return errorCode == ConnectionResult.SUCCESS ? "SUCCESS" : "UNKNOWN_ERROR_CODE(" + errorCode + ")";
	}

	/** No error can be fixed by the user here. */
	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}
}

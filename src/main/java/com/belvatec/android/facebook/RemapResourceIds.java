package com.belvatec.android.facebook;

import android.content.Context;

import com.belvatec.android.R;
import com.belvatec.android.util.Utils;

/**
 * Points the library's string ids at the app's own resources, as Initialize does for every type.
 */
public class RemapResourceIds {
	public RemapResourceIds(Context context) {
		// the app's R is looked up under ProjectData.APP_ID, which getFunctions sets from this
		// context's package name before it gets here
		Utils.RemapResourceIds(R.string.class);
	}
}

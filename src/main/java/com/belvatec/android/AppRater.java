/*
 * Shows a three-button rating dialog unless a private preference flag says it was already
 * answered. Rating or refusing sets that flag, so every later call returns without showing
 * anything, while the remind button only closes the dialog. Rating also opens the URL that
 * ExtensionContext.backend gives for rating the app.
 */
package com.belvatec.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app until they rate it or refuse; "remind" asks again at the next try.
 */
public class AppRater {
	private static final String PREFS_NAME = "apprater";
	private static final String KEY_DONT_SHOW_AGAIN = "dontshowagain";

	public static void tryToShow(final Activity activity, String title, String text, String btn_rate, String btn_remind, String btn_no) {
		final SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The flag defaults to false, so a first run or cleared preferences show the dialog.
		if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false))
			return;

		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(text)
				.setPositiveButton(btn_rate, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int which) {
						prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).commit();
						// The flag is committed first, so it stays set even if no activity can
						// handle the view intent.
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ExtensionContext.backend.applicationRateUrl())));
					}
				})
				.setNeutralButton(btn_remind, null)
				.setNegativeButton(btn_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int which) {
						prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).commit();
					}
				})
				.show();
	}
}

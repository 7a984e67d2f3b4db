/*
 * Turns incoming GCM data messages into a system notification, but only while the app is not in
 * the foreground. onHandleIntent runs on the IntentService worker thread, keeps only regular
 * messages with non-empty extras, and passes the extras to sendNotification. sendNotification
 * needs a "text" key, a class named package + ".AppEntry" and a drawable named "notify", and gives
 * up silently or with a log line if any is missing. Every notification is posted under the one
 * NOTIFICATION_ID, so a new message replaces the previous one instead of stacking.
 */
package com.belvatec.android.platforms;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.belvatec.android.ProjectData;
import com.belvatec.android.util.Utils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;

public class GcmIntentService extends IntentService
{
	/**
	 * Fixed id passed to notify(), so each posted message overwrites the last one shown.
	 */
	public static final int NOTIFICATION_ID = 1;
	private static final String TAG = ProjectData.LOG_TAG;
	NotificationCompat.Builder builder;

	public GcmIntentService()
	{
		// The name is given to the IntentService worker thread that runs onHandleIntent.
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// Classifies the intent so only normal data messages go on to notification.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty())
		{
			// send errors and deleted-message notices are ignored
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
			{
				Log.i(TAG, "GCM received: " + extras.toString());
				sendNotification(extras);
			}
		}
		// Reached after the checks whatever their outcome, so the intent is handed back to
		// GcmBroadcastReceiver even when nothing is shown.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(Bundle notification)
	{
		Context app_context = getApplicationContext();

		//do nothing while the app is in the foreground
		if (appInForeground(app_context))
			return;

		// A message without "text" is dropped, while a missing "title" only leaves the title
		// unset.
		String text = notification.getString("text");

		if (text == null)
			return;

		String title = notification.getString("title");
		// Stored in the field declared at the end of the class.
		mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		if (mNotificationManager == null)
			return;

		// For a package com.example.game this resolves to com.example.game.AppEntry, the activity
		// opened when the notification is tapped.
		String air_main_classname = app_context.getPackageName() + ".AppEntry";

		Class<?> air_main_activity;
		try
		{
			air_main_activity = Class.forName(air_main_classname);
		}
		catch (ClassNotFoundException e1)
		{
			Log.e(TAG, "sendNotification: cannot find class " + air_main_classname);
			return;
		}

		int icon_id = Utils.GetResourceIdByName(app_context.getPackageName(), "drawable", "notify");
		// A negative id means the "notify" drawable was not found, and no notification is built
		// without an icon.
		if (icon_id < 0)
		{
			Log.e(TAG, "sendNotification: cannot find icon");
			return;
		}

		// Request code 0 and no flags, so each notification reuses the same pending intent target.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, air_main_activity), 0);

		// BigTextStyle shows the full text when expanded, and setContentText supplies the
		// collapsed single-line form.
		NotificationCompat.Builder mBuilder =
			new NotificationCompat.Builder(this)
				.setSmallIcon(icon_id)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setContentText(text);

		if (title != null)
			mBuilder.setContentTitle(title);

		mBuilder.setContentIntent(contentIntent);

		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	private boolean appInForeground(Context context)
	{
		// Counts as foreground only when a running process named exactly like the package has
		// foreground importance, so processes with other names never match.
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> services = activityManager.getRunningAppProcesses();
		// getRunningAppProcesses can return null, which is treated as not in foreground.
		if (services != null)
		{
			String package_name = context.getPackageName();
			for (ActivityManager.RunningAppProcessInfo process : services)
			{
				if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.processName.equals(package_name))
				{
					return true;
				}
			}
		}
		return false;
	}
	private NotificationManager mNotificationManager;
}

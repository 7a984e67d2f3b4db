/*
 * Covers the OK login and requests, the GA analytics hits, the push registration id and the
 * handling of incoming push messages. Three of the five tests call Initialize, so OK_DATA and
 * GA_ID come from the base class's config. Results are read from events, from the log under the
 * GAV2 tag and from Robolectric's notification manager.
 */
package com.belvatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belvatec.android.platforms.GooglePlay;
import com.belvatec.android.platforms.KnownBackend;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class OkAnalyticsPushTest extends AppTestBase {
	@Test
	public void okLoginDecryptsOkDataAndAsksAgainOnASecondCall() throws Exception {
		start(null);
		// An OK_DATA value that the login cannot use makes the call send no event at all.
		ProjectData.OK_DATA = "bm90IGVuY3J5cHRlZA==";
		host.call("OK_login");
		assertTrue(host.events.isEmpty());

		initialize("http://127.0.0.1:9/", "");
		// Each login asks again rather than reusing the first, so two different event codes arrive
		// and the second is okLoggedIn.
		host.call("OK_login");
		host.call("OK_login");
		assertEquals(2, host.eventCodes().size());
		assertEquals("okLoggedIn", host.events.get(1)[0]);
	}

	@Test
	public void okRequestAnswersAsAnEventNamedByItsId() throws Exception {
		start(null);
		initialize("http://127.0.0.1:9/", "");
		String early = host.call("OK_request", "method", "users.getInfo", "format", "XML").getAsString();
		assertNull(host.awaitEvent(early)); // not logged in: an answer with no data

		host.call("OK_login");
		String id = host.call("OK_request", "method", "users.getInfo", "uids", "1").getAsString();
		JSONObject answer = new JSONObject(host.awaitEvent(id));
		assertEquals("512345", answer.getString("application_id"));
		assertEquals("users.getInfo", answer.getString("method"));
		// The answer echoes the request: the app id from OK_DATA, the method, and the params,
		// where format is JSON even though this call gave no format.
		assertEquals("{\"uids\":\"1\",\"format\":\"JSON\"}", answer.getJSONObject("params").toString());
	}

	@Test
	public void analyticsHitsReachTheTrackerOfGaId() throws Exception {
		start(null);
		initialize("http://127.0.0.1:9/", "");
		// A null label and value are logged as null and 0; the string "99" is logged as the value
		// 99.
		host.call("GA_TrackEvent", "store", "open", null, null);
		host.call("GA_TrackEvent", "store", "buy", "coins", "99");
		host.call("GA_PageView", "/store");
		StringBuilder hits = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAV2"))
			hits.append(item.msg).append('\n');
		// Each hit is logged with the GA_ID of the tracker it went to in front.
		assertEquals("UA-00000000-1 event: store/open/null/0\nUA-00000000-1 event: store/buy/coins/99\nUA-00000000-1 appview: /store\n", hits.toString());
	}

	@Test
	public void pushRegistrationIdIsKeptForTheNextStart() throws Exception {
		start(null);
		String id = host.call("GetPushNotificationID").getAsString();
		assertNotNull(id);
		// A new backend and host, as after a restart; the same id must come back, so it cannot
		// come from the old backend object.
		KnownBackend.GOOGLEPLAY.backend = new GooglePlay();
		start(null);
		assertEquals(id, host.call("GetPushNotificationID").getAsString());
	}

	@Test
	public void gcmMessageBecomesANotificationOnlyInTheBackground() throws Exception {
		start(null);
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The app's process is reported as foreground, so the first message, which arrives while
		// the app is in front, makes no notification.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(host.app.getPackageName(), 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		host.broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("text", "in front"));
		// After leaving the app, a message without text makes no notification, and one with both
		// title and text makes one.
		host.leaveApp();
		host.broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "no text"));
		host.broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "New film").putExtra("text", "Tonight"));

		List<Notification> shown = shadowOf(nm).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("New film", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Tonight", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification uses the app's notify icon and opens the app's entry activity.
		assertEquals(air.com.belvatec.movies.R.drawable.notify, shown.get(0).getSmallIcon().getResId());
		assertEquals("air.com.belvatec.movies.AppEntry", shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
	}
}

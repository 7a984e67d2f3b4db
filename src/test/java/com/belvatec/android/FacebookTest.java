/*
 * Exercises the Facebook functions through a host: login and logout of the active session, a token
 * kept in the activity's preferences, the ui dialog, the Graph API call and the failure callbacks.
 * Results arrive as named events, and the tests compare their text with the session's state or
 * with the values passed in.
 */
package com.belvatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.belvatec.android.facebook.FacebookLib;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;

import org.json.JSONObject;
import org.junit.Test;

public class FacebookTest extends AppTestBase {
	@Test
	public void loginOpensTheSessionAndLogoutClosesIt() throws Exception {
		start(null);
		host.call("FB_login");
		// A first login goes through a started activity, which is finishing by the time the event
		// arrives, and its event is empty; a login on an already open session instead carries the
		// expiry date.
		assertEquals("", host.awaitEvent("fbLoggedIn"));
		assertTrue(Session.getActiveSession().isOpened());
		assertTrue(host.started.get(0).isFinishing());

		host.events.clear();
		host.call("FB_login");
		assertEquals(Session.getActiveSession().getExpirationDate().toString(), host.awaitEvent("fbLoggedIn"));

		host.call("FB_logout");
		assertFalse(Session.getActiveSession().isOpened());
	}

	@Test
	public void loginUsesTheTokenKeptInThePreferencesOnce() throws Exception {
		start(null);
		// A token and expiry saved under these preference keys are used for the next login and
		// then removed, so they serve one login only.
		host.activity.getPreferences(Context.MODE_PRIVATE).edit().putString("FBAccessTokenKey", "kept-token")
				.putLong("FBExpirationDateKey", 4102444800000L).commit();
		host.call("FB_login");
		host.awaitEvent("fbLoggedIn");
		assertEquals("kept-token", Session.getActiveSession().getAccessToken());
		assertFalse(host.activity.getPreferences(Context.MODE_PRIVATE).contains("FBAccessTokenKey"));
	}

	@Test
	public void uiCompletesWithTheValuesAsAnFbconnectUrl() throws Exception {
		start(null);
		host.call("FB_login");
		// Arguments alternate between names and values; the result is URL-encoded, so & becomes
		// %26 and a space becomes +.
		host.call("FB_ui", "method", "apprequests", "message", "Come & see");
		assertEquals("fbconnect://success?method=apprequests&message=Come+%26+see", host.awaitEvent("fbDialogComplete"));
	}

	@Test
	public void apiReturnsAnIdAndTheGraphAnswerComesAsThatEvent() throws Exception {
		start(null);
		host.call("FB_login");
		// FB_api returns an id at once, and the graph answer is sent later as an event named by
		// that id.
		String id = host.call("FB_api", "post", "me/feed", "message", "hi").getAsString();
		JSONObject answer = new JSONObject(host.awaitEvent(id));
		assertEquals("me/feed", answer.getString("path"));
		assertEquals("POST", answer.getString("method"));
		assertEquals("hi", answer.getJSONObject("parameters").getString("message"));
	}

	@Test
	public void failedLoginsAndCancelledDialogsAreReported() throws Exception {
		start(null);
		host.call("FB_login");
		// The static callbacks are called directly with a cancellation; a failed login sends an
		// empty fbLoggedFailed event.
		FacebookLib.sessionStatusCallback.call(Session.getActiveSession(), SessionState.CLOSED_LOGIN_FAILED,
				new FacebookOperationCanceledException("cancelled"));
		assertEquals("", host.awaitEvent("fbLoggedFailed"));

		Bundle values = new Bundle();
		values.putString("to", "7");
		// A failed dialog still reports its values as an fbconnect URL, under fbDialogFailed.
		FacebookLib.dialogCompleteCallback.onComplete(values, new FacebookOperationCanceledException("cancelled"));
		assertEquals("fbconnect://success?to=7", host.awaitEvent("fbDialogFailed"));
	}
}

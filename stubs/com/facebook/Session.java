// Stand-in for the Facebook Android SDK 3 (a sign-in service; not rebuilt, no network): called members only.
// A session opens at once, as if the user approved, with a new token that expires in 60 days.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Date;
import java.util.UUID;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;

	private final StatusCallback callback;
	private SessionState state = SessionState.CREATED;
	private AccessToken token;

	private Session(StatusCallback callback) {
		this.callback = callback;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Opens a new active session with a new token. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		return open(new AccessToken(UUID.randomUUID().toString(), new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000)), callback);
	}

	/** Opens a new active session with a token that the app kept. */
	public static Session openActiveSessionWithAccessToken(Context context, AccessToken accessToken, StatusCallback callback) {
		return open(accessToken, callback);
	}

	private static Session open(AccessToken accessToken, StatusCallback callback) {
		Session session = new Session(callback);
		activeSession = session;
		session.change(SessionState.OPENING);
		session.token = accessToken;
		session.change(SessionState.OPENED);
		return session;
	}

	private void change(SessionState newState) {
		state = newState;
		if (callback != null)
			callback.call(this, newState, null);
	}

	/** No login screen is shown, so there is never a result to take. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public String getAccessToken() {
		return token == null ? null : token.token;
	}

	public Date getExpirationDate() {
		return token == null ? null : token.expires;
	}

	public void closeAndClearTokenInformation() {
		token = null;
		change(SessionState.CLOSED);
	}
}

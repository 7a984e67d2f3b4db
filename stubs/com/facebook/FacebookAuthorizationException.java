// Stand-in for the Facebook Android SDK 3 (a sign-in service; not rebuilt, no network): called members only.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
	public FacebookAuthorizationException(String message) {
		super(message);
	}
}

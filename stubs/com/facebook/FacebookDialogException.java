// Stand-in for the Facebook Android SDK 3 (a sign-in service; not rebuilt, no network): called members only.
package com.facebook;

/** A web dialog that failed to load: the error code and the URL that failed. */
public class FacebookDialogException extends FacebookException {
	private final int errorCode;
	private final String failingUrl;

	public FacebookDialogException(String message, int errorCode, String failingUrl) {
		super(message);
		this.errorCode = errorCode;
		this.failingUrl = failingUrl;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getFailingUrl() {
		return failingUrl;
	}
}

// Stand-in for the Facebook Android SDK 3 (a sign-in service; not rebuilt, no network): called members only.
package com.facebook;

import java.util.Date;
import java.util.List;

/** A token and the date it expires. */
public class AccessToken {
	final String token;
	final Date expires;

	AccessToken(String token, Date expires) {
		this.token = token;
		this.expires = expires;
	}

	/** The source and the permissions are not kept. */
	public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime, Date lastRefreshTime,
			Object accessTokenSource, List<String> permissions) {
		return new AccessToken(accessToken, expirationTime);
	}
}

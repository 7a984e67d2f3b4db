// Stand-in for the Odnoklassniki Android SDK (a sign-in service; not rebuilt, no network): sign-in
// grants a new token at once, and a request answers JSON made from its method and parameters.
package ru.ok.android.sdk;

import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Odnoklassniki {
	private static Odnoklassniki instance;

	private final String appId;
	private OkTokenRequestListener listener;
	private volatile String accessToken;

	private Odnoklassniki(String appId) {
		this.appId = appId;
	}

	public static Odnoklassniki createInstance(Context context, String appId, String appSecret, String appKey) {
		instance = new Odnoklassniki(appId);
		return instance;
	}

	public void setTokenRequestListener(OkTokenRequestListener listener) {
		this.listener = listener;
	}

	/** Grants a new token, as if the user approved the scopes. */
	public void requestAuthorization(Context context, boolean oauthOnly, String... scopes) {
		accessToken = UUID.randomUUID().toString();
		if (listener != null)
			listener.onSuccess(accessToken);
	}

	/** Blocking, as the SDK's; throws IOException while no token was granted. */
	public String request(String method, Map<String, String> params, String httpMethod) throws IOException {
		if (accessToken == null)
			throw new IOException("not authorized");
		try {
			return new JSONObject().put("application_id", appId).put("method", method).put("http_method", httpMethod)
					.put("params", new JSONObject(params)).toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}

// Stand-in for the Facebook Android SDK 3 (a sign-in service; not rebuilt, no network): called members only.
// No Graph server is asked: the answer is JSON made from the request (path, method, parameters),
// or no graph object where the session is not open.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	/** Answers the callback on the main thread. */
	public void executeAsync() {
		final Response response = new Response(answer());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null)
					callback.onCompleted(response);
			}
		});
	}

	private GraphObject answer() {
		if (session == null || !session.isOpened())
			return null;
		try {
			JSONObject params = new JSONObject();
			if (parameters != null)
				for (String key : parameters.keySet())
					params.put(key, parameters.get(key));
			return new GraphObject(new JSONObject().put("path", graphPath).put("method", httpMethod.name()).put("parameters", params));
		} catch (JSONException e) {
			return null;
		}
	}
}

// Stand-in for the Facebook Android SDK 3 (a sign-in service; not rebuilt, no network): called members only.
package com.facebook;

import com.facebook.model.GraphObject;

/** A Graph answer: a graph object, or none where the request failed. */
public class Response {
	private final GraphObject graphObject;

	Response(GraphObject graphObject) {
		this.graphObject = graphObject;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}
}

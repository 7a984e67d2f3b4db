// Stand-in for the Adobe AIR runtime's extension API (com.adobe.fre): the host attaches the app's
// activity and receives the status events; nothing is sent to ActionScript.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {
	/** The host's side of status events. */
	public interface StatusEventListener {
		void onStatusEvent(String code, String level);
	}

	private Activity activity;
	private StatusEventListener listener;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity() {
		return activity;
	}

	/** Host side: the activity that the runtime runs the app in. */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/** Host side: where the events go. */
	public void setStatusEventListener(StatusEventListener listener) {
		this.listener = listener;
	}

	/** May be called from any thread; the event is handed to the host's listener at once. */
	public void dispatchStatusEventAsync(String code, String level) {
		StatusEventListener l = listener;
		if (l != null)
			l.onStatusEvent(code, level);
	}
}

// Stand-in for the Facebook Android SDK 3 (a sign-in service; not rebuilt, no network): called members only.
// The dialog shows, and completes at once with the values it was given, as if the user sent it.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private final Bundle parameters;
	private OnCompleteListener listener;

	private WebDialog(Context context, Bundle parameters) {
		super(context);
		this.parameters = parameters;
	}

	@Override
	public void show() {
		super.show();
		dismiss();
		if (listener != null)
			listener.onComplete(new Bundle(parameters), null);
	}

	public static class Builder {
		private final Context context;
		private final String action;
		private final Bundle parameters;
		private OnCompleteListener listener;

		/** The session is what the dialog acts for; the stand-in reads nothing from it. */
		public Builder(Context context, Session session, String action, Bundle parameters) {
			this.context = context;
			this.action = action;
			this.parameters = parameters == null ? new Bundle() : parameters;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			WebDialog dialog = new WebDialog(context, parameters);
			dialog.setTitle(action);
			dialog.listener = listener;
			return dialog;
		}
	}
}

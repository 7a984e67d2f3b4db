package com.belvatec.android.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

/**
 * Started by FacebookLib: without extras it logs in, with "method" and "params" it shows that
 * dialog. It finishes once the session is opened or closed, or once the dialog completes.
 */
public class CustomActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String method = getIntent().getStringExtra("method");
		Log.d(FacebookLib.TAG, "CustomActivity: " + (method == null ? "login" : method));
		if(method == null) {
			Session.StatusCallback callback = new Session.StatusCallback() {
				public void call(Session session, SessionState state, Exception exception) {
					FacebookLib.sessionStatusCallback.call(session, state, exception);
					if(state.isOpened() || state.isClosed())
						finish();
				}
			};
			// A token that init imported from the preferences opens the session without asking.
			if(FacebookLib.oldAccessToken != null)
				Session.openActiveSessionWithAccessToken(this, FacebookLib.oldAccessToken, callback);
			else
				Session.openActiveSession(this, true, callback);
		} else {
			Bundle params = getIntent().getBundleExtra("params");
			new WebDialog.Builder(this, Session.getActiveSession(), method, params)
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						FacebookLib.dialogCompleteCallback.onComplete(values, error);
						finish();
					}
				})
				.build()
				.show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		if(session != null)
			session.onActivityResult(this, requestCode, resultCode, data);
	}
}

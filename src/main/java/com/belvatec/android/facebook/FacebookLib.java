/*
 * Bridges the Facebook Android SDK to the extension context. init stores the context, builds one
 * session-status callback and one web-dialog callback that turn SDK results into dispatched
 * events, and moves any token saved in the activity's preferences into oldAccessToken before
 * deleting those keys. login and ui hand work to CustomActivity through an intent, while api sends
 * an asynchronous Graph request and returns a random id that later serves as the event name for
 * its response. init must run first, because every other method that dispatches or starts an
 * activity reads the static context.
 */
package com.belvatec.android.facebook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookDialogException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.widget.WebDialog;
import com.belvatec.android.ExtensionContext;
import com.belvatec.android.ProjectData;

import java.net.URLEncoder;
import java.util.Date;
import java.util.UUID;

import junit.framework.Assert;

import org.json.JSONObject;

public class FacebookLib {
	
	/**
	 * Set once by init; the event dispatches and activity starts below all dereference it, so init
	 * must run before them.
	 */
	public static ExtensionContext context = null;
	public static final String TAG = ProjectData.LOG_TAG;
	
	public static Session.StatusCallback sessionStatusCallback;
	public static WebDialog.OnCompleteListener dialogCompleteCallback;
	
	/**
	 * Holds a token rebuilt by init from values saved in preferences; it stays null when no token
	 * was stored.
	 */
	public static AccessToken oldAccessToken;
	
	public static void publishInstall(Context cxt) {
		Settings.publishInstallAsync(cxt, ProjectData.FB_APP_ID);
	}

	public static void fixStringResources(Context c) {
		// The constructed object is discarded, so whatever remapping happens is done inside the
		// RemapResourceIds constructor.
		@SuppressWarnings("unused")
		RemapResourceIds remap = new RemapResourceIds(c);
	}
	
	@SuppressWarnings("deprecation")
	public static void init(ExtensionContext c) {
		// Only initialize once
		if(context != null)
			return;

		Log.d(TAG, "FacebookLib::init");
		context = c;
						
		sessionStatusCallback = new Session.StatusCallback() {
		    public void call(final Session session, SessionState state, Exception exception) {
		    	Log.d(TAG, "Session.StatusCallback: " + session.isOpened() + ", " + state + exception);
		    	// Cancelled or denied logins show an alert first, and the state checks below still
		    	// run, so a CLOSED_LOGIN_FAILED state also dispatches the failure event.
		    	if(exception instanceof FacebookOperationCanceledException|| exception instanceof FacebookAuthorizationException) {
		    		new AlertDialog.Builder(context.getActivity())
		    		.setTitle("Error occured")
		    		.setMessage("Permission not granted: " + exception)
		    		.setPositiveButton("OK", null)
		    		.show();
		    	}
		    	// Only three states produce events: CLOSED_LOGIN_FAILED gives the failure event,
		    	// and OPENED or OPENED_TOKEN_UPDATED give the logged-in event with an empty
		    	// payload; any other state is only logged.
		    	if(state == SessionState.CLOSED_LOGIN_FAILED) {
	                context.dispatchEvent(ProjectData.EVENT_FB_LOGIN_FAILED, "");
		    	} else if(state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
		    		Log.d(TAG, "TOKEN received");
	                context.dispatchEvent(ProjectData.EVENT_FB_LOGGED_IN, "");
		    	}
		    }
		};
			
		dialogCompleteCallback = new WebDialog.OnCompleteListener() {
    		@Override
            public void onComplete(Bundle values, FacebookException error) {
                if(error == null) {
        			String url = encodeBundle(values);
        			context.dispatchEvent(ProjectData.EVENT_FB_DIALOG_COMPLETE, url);
                } else if(error instanceof FacebookOperationCanceledException) {
        			String url = encodeBundle(values);
        			context.dispatchEvent(ProjectData.EVENT_FB_DIALOG_FAILED, url); 
                } else if(error instanceof FacebookDialogException) {
        			FacebookDialogException de = (FacebookDialogException)error;
        			Log.d(TAG, "FacebookDialogException (" + de.getMessage() + ", " + de.getErrorCode() + ", " + de.getFailingUrl() + ")");
        			String url = encodeBundle(values);        			
        			Log.d(TAG, "FacebookDialogException values " + url);
        			context.dispatchEvent(ProjectData.EVENT_FB_DIALOG_FAILED, url);
                	
                } else {
        			Log.d(TAG, "FacebookException error = " + error.toString());
	    			String url = encodeBundle(values);
        			context.dispatchEvent(ProjectData.EVENT_FB_DIALOG_FAILED, url); 
                }
            }
        };

        // Automatic install publishing is switched off, so publishInstall is the only path in this
        // class that publishes the install.
        Settings.setShouldAutoPublishInstall(false);
        
		// Values are read from the activity's private preferences. A missing date defaults to 0,
		// which becomes the epoch when wrapped in a Date.
		SharedPreferences flsp = context.getActivity().getPreferences(Context.MODE_PRIVATE);
		String old_access_token = flsp.getString("FBAccessTokenKey", null);
		long old_expiration_date = flsp.getLong("FBExpirationDateKey", 0);
		long old_last_access_token_update = flsp.getLong("FBLastAccessUpdate", 0);
		
		if (old_access_token != null) {
			Log.d(TAG, "FacebookLib.init: old access token found");
			oldAccessToken = AccessToken.createFromExistingAccessToken(old_access_token, new Date(old_expiration_date), new Date(old_last_access_token_update), null, null);
			
			// Clear stored access token information
			SharedPreferences.Editor ed = flsp.edit();
			ed.remove("FBAccessTokenKey");
			ed.remove("FBExpirationDateKey");
			ed.remove("FBLastAccessUpdate");
			ed.commit();					
		}
	}
	
	public static String getAccessToken() {
		if (isSessionValid()) {
			return Session.getActiveSession().getAccessToken();
		} else {
			return null;
		}
	}

	public static Date getExpirationDate() {
		Date expirationDate = null;
		if (isSessionValid()) {
			expirationDate = Session.getActiveSession().getExpirationDate();
		}
		return expirationDate;
	}
	
	public static void login() {
		Log.d(TAG, "FacebookLib::login");
		
		Log.d(TAG, "FacebookLib::isSessionValid = " + isSessionValid());
		// With no open session the login activity is started and no event is sent here. Otherwise
		// the logged-in event fires immediately, carrying the expiration date's toString text
		// instead of the empty payload the session callback sends.
		if(isSessionValid() == false)
			startLoginActivity();
		else
            context.dispatchEvent(ProjectData.EVENT_FB_LOGGED_IN, getExpirationDate().toString());
	}
	
	private static void startLoginActivity() {		
		Intent intent = new Intent(context.getActivity(), CustomActivity.class);
		context.getActivity().startActivity(intent);
	}
	
	public static void logout() {
		Log.d(TAG, "FacebookLib.logout: isSessionValid: " + isSessionValid());
		// Nothing happens when no session is open.
		if(isSessionValid()) {
			// Clear stored access token information
			Session.getActiveSession().closeAndClearTokenInformation();
			Log.d(TAG, "FacebookLib.logout finally: isSessionValid: " + isSessionValid());
		}
	}
	
	public static boolean isSessionValid() {
		Session session = Session.getActiveSession();
		if (session != null) {
			return session.isOpened();
		} else {
			return false;
		}
	}
	
	public static void ui(Bundle params) {
		// The method value is put into the intent as its own extra, alongside the full bundle.
		final String method = params.getString("method");
		Intent intent = new Intent(context.getActivity(), CustomActivity.class);
		intent.putExtra("method", method);
		intent.putExtra("params", params);		
		context.getActivity().startActivity(intent);
	}
	
	public static String api(final String graph_path, final Bundle params, final String method_string) {
		// The random UUID is the caller's handle: the response is later dispatched with this UUID
		// as the event name.
		final String uuid = UUID.randomUUID().toString();
		
		final Session session = Session.getActiveSession();
		// Precondition: there is an active session and it is open. If getActiveSession returns
		// null, this call throws before any request is built.
		Assert.assertTrue(session.isOpened());
		{						
			Request.Callback callback = new Request.Callback() {
                  public void onCompleted(Response response) {
                	  // A response with a graph object dispatches its JSON text. A response
                	  // without one dispatches a null payload and clears the active session, so
                	  // isSessionValid returns false until a new login.
                	  if(response.getGraphObject() != null) {
  	                	JSONObject response_json = response.getGraphObject().getInnerJSONObject();
  	                	context.dispatchEvent(uuid, response_json.toString());
                	  } else {
                		  context.dispatchEvent(uuid, null);
                		  Session.setActiveSession(null);
                	  }
                  }
	            };
			// The method text is matched case-insensitively: "delete" picks DELETE, "post" picks
			// POST, and anything else stays GET. For example, "Post" gives POST.
			HttpMethod method = HttpMethod.GET;
			if(method_string.equalsIgnoreCase("delete") == true)
				method = HttpMethod.DELETE;
			if(method_string.equalsIgnoreCase("post") == true)
				method = HttpMethod.POST;
				
			Request request = new Request(session, graph_path, params, method, callback);
			request.executeAsync();			
		}
		
		return uuid;
	}
	
	private static String encodeBundle(Bundle params) {
		String url = "fbconnect://success";
		if(params != null) { 
    		url += "?";
            for (String key : params.keySet()) {
                String val = params.getString(key);
                key = URLEncoder.encode(key);
                val = URLEncoder.encode(val);
                if(url.endsWith("?") == false)
                	url += "&";
                url = url + key + "=" + val;
            }
		}
		return url;
	}
}

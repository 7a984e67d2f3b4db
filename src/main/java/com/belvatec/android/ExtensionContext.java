/*
 * Bridges an AIR application to Android services. getFunctions picks the store backend from
 * manifest metadata, installs a crash handler and returns the table of named functions
 * ActionScript can call. Each function object reads its FREObject arguments and calls the backend,
 * the Facebook or Odnoklassniki helpers, Google Analytics or plain Android APIs, and most of them
 * log failures and return null. Results that arrive later go back as status events through
 * dispatchEvent, named either by ProjectData event constants or by a generated callback id. Shared
 * state lives in static fields and in ProjectData, so Initialize has to run before any function
 * that reads its config values.
 */
package com.belvatec.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.belvatec.android.facebook.FacebookLib;
import com.belvatec.android.platforms.AbstractBackend;
import com.belvatec.android.platforms.KnownBackend;
import com.belvatec.android.util.Utils;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkTokenRequestListener;

public class ExtensionContext extends FREContext {
	private static final String TAG = ProjectData.LOG_TAG;
	
	/**
	 * Set in getFunctions and shared by every function object and context; purchase, platform id,
	 * referrer and push id calls all read it.
	 */
	public static AbstractBackend backend;
	/**
	 * Points at the most recent context whose getFunctions ran.
	 */
	public static ExtensionContext current; 
    /**
     * Created on the first OK_login call and reused afterwards; OK_request reads it without
     * checking, so requests made before a login fail inside the background task.
     */
    private static Odnoklassniki ok_backend;
    /**
     * Only ResetUIDSource_fn sets this, and nothing in this class clears it, so once set,
     * GetUIDSource returns a timestamp for the rest of the process.
     */
    private static boolean randomize_uidsource = false;

    /**
     * Both are created together on the first GA_init call and kept for the process lifetime.
     */
    private static GoogleAnalytics ga_instance;
    private static Tracker ga_tracker;
    
    /**
     * Logs the pair, then queues it as an AIR status event with evt as the code and data as the
     * level, so ActionScript receives it asynchronously.
     */
    public void dispatchEvent(final String evt, final String data) {
    	Log.d(ExtensionContext.TAG, evt + ": " + data);
    	dispatchStatusEventAsync(evt, data);
    }
    
	/**
	 * The null check makes this run once; later calls ignore a different id. The ExceptionReporter
	 * wraps whatever default handler is current at that moment, usually the one getFunctions
	 * installed, so both run on a crash.
	 */
	private static void GA_init(final String id, Context context, Activity activity) {
		if(ga_tracker == null) {
	        ga_instance = GoogleAnalytics.getInstance(context);
	        ga_tracker = ga_instance.getTracker(id);
	        	          
	        ExceptionReporter myHandler = new ExceptionReporter(
	        		ga_tracker,	                              
	        		GAServiceManager.getInstance(),  
	        		Thread.getDefaultUncaughtExceptionHandler(),  
	        		context);
	        	          
	        Thread.setDefaultUncaughtExceptionHandler(myHandler);
		}
    }
	
	@Override
	public Map<String, FREFunction> getFunctions() {
		// Must come first: OK_login derives its decryption key from APP_ID.
		ProjectData.APP_ID = getActivity().getPackageName();
        /*
    	Catch unhandled exceptions
    	*/
		final Thread.UncaughtExceptionHandler prior_handler = Thread.getDefaultUncaughtExceptionHandler();
    	// Replaces the process-wide default handler. A crash on the main thread is passed on to
    	// the previous handler, while crashes on other threads are only logged and shown as a
    	// toast, so those do not end the process here.
    	Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, final Throwable ex) {
				final String msg = String.format(
						"Thread '%1$s' [id:%2$d] threw an uncaught exception!", 
						thread.getName(), 
						thread.getId());
				Log.e(ExtensionContext.TAG, msg, ex);
				// The main looper has died with its thread, so no toast could show: the prior
				// handler ends the process.
				if(prior_handler != null && thread == Looper.getMainLooper().getThread()) {
					prior_handler.uncaughtException(thread, ex);
					return;
				}
				// The toast is posted to the main looper because the crashing thread may have no
				// looper of its own.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}					
				});
			}
		});
    	FacebookLib.fixStringResources(getActivity());
    	FacebookLib.publishInstall(getActivity());
        // Reads the "backend" meta-data value and maps it to a KnownBackend constant by exact
        // name. A missing bundle, a missing key or an unknown name all throw and fall back to
        // GOOGLEPLAY.
        try {
        	ApplicationInfo info;
        	info = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
        	String pid = info.metaData.getString("backend");
        	KnownBackend known_platform = KnownBackend.valueOf(pid);
        	ExtensionContext.backend = known_platform.backend;
        } catch(Exception ex) {
        	ExtensionContext.backend = KnownBackend.GOOGLEPLAY.backend;
        }
		Log.i(TAG, "backend detected: "+ExtensionContext.backend.id());
		// The backend is initialised before the function table exists, so no ActionScript call can
		// reach it uninitialised.
		ExtensionContext.backend.init(getActivity());
		current = this;
		// creating a map that will save and hold all functions that will be available to action script
		HashMap<String, FREFunction> functions = new HashMap<String, FREFunction>();
		// The keys are the names ActionScript passes to call. Each value is an inner class bound
		// to this context, so its dispatchEvent calls reach this instance.
		functions.put("Initialize", new Initialize_fn(this));
		functions.put("InitializeInappPurchaseSystem", new InitializeIAB_fn(this));
		functions.put("GetUIDSource", new GetUIDSource_fn(this));
		functions.put("GetPlatformID", new GetPlatformID_fn(this));
		functions.put("PurchaseItem", new PurchaseItem_fn(this));
		functions.put("RedirectUserToStore", new RedirectUserToStore_fn(this));
		functions.put("AlertDialog", new AlertDialog_fn(this));
		functions.put("FB_ui", new FB_ui_fn(this));
		functions.put("FB_api", new FB_api_fn(this));
		functions.put("FB_login", new FB_login_fn(this));
		functions.put("FB_logout", new FB_logout_fn(this));
		functions.put("OK_login", new OK_login_fn(this));
		functions.put("OK_request", new OK_request_fn(this));
		functions.put("GA_TrackEvent", new GA_TrackEvent_fn(this));
		functions.put("GA_PageView", new GA_PageView_fn(this));
		functions.put("FB_GetRequestIds", new FB_RequestIds_fn(this));
		functions.put("ResetUIDSource", new ResetUIDSource_fn(this));
		functions.put("GetInstallSourceReferrer", new GetInstallSourceReferrer_fn(this));
		functions.put("TryRateApp", new TryRateApp_fn(this));
		functions.put("GetPushNotificationID", new GetPushNotificationID_fn(this));
		functions.put("GetStartupQueryString", new GetStartupQueryString_fn(this));
		
		return functions;
	}

	@Override
	public void dispose() {
		// Releases the shared static backend, which every context uses.
		ExtensionContext.backend.dispose();
	}
	
	/**
	 * Copies the JSON config from ActionScript into ProjectData statics and then remaps the
	 * resource id classes.
	 */
	class Initialize_fn implements FREFunction {
		private ExtensionContext ext_context;

		private Initialize_fn(ExtensionContext context) {
			this.ext_context = context;
		}

		@Override
		public FREObject call(FREContext ctx, FREObject[] args) {
			try {
				final String json = args[0].getAsString();
				// getString throws on any missing key, so the keys are read in order. For example,
				// a config without GCM_SENDER_ID keeps FB_APP_ID, PAYMENT_GATEWAY and
				// GP_PUBLIC_KEY but skips OK_DATA, GA_ID, the SKU list and every remap call. The
				// error is only logged.
				JSONObject config = new JSONObject(json);

				ProjectData.FB_APP_ID = config.getString("FB_APP_ID");
				ProjectData.PAYMENT_GATEWAY = config.getString("PAYMENT_GATEWAY");
				ProjectData.GP_PUBLIC_KEY = config.getString("GP_PUBLIC_KEY");
				ProjectData.GCM_SENDER_ID = config.getString("GCM_SENDER_ID");
				ProjectData.OK_DATA = config.getString("OK_DATA");
				ProjectData.GA_ID = config.getString("GA_ID");
				
				JSONArray sku_ids = config.getJSONArray("IAB_SKU_IDS");
				// The array is sized from the JSON list, so an empty list gives an empty array,
				// not null.
				ProjectData.IAB_SKU_IDS = new String[sku_ids.length()];
				for(int i=0;i<sku_ids.length(); i++)
					ProjectData.IAB_SKU_IDS[i] = sku_ids.getString(i);

	        	// fixing resource ids
	        	Utils.RemapResourceIds(R.id.class);
	        	Utils.RemapResourceIds(R.string.class);
	        	Utils.RemapResourceIds(R.attr.class);
	        	Utils.RemapResourceIds(R.color.class);
	        	Utils.RemapResourceIds(R.dimen.class);
	        	Utils.RemapResourceIds(R.drawable.class);
	        	Utils.RemapResourceIds(R.layout.class);
	        	Utils.RemapResourceIds(R.style.class);
	        	Utils.RemapResourceIds(R.styleable.class);
			} catch(Exception ex) {
				Log.e(ExtensionContext.TAG,"Initialize_fn: " + ex.toString());
			}
			
			return null;
		}
	}
	
	class InitializeIAB_fn implements FREFunction {
		private ExtensionContext ext_context;

		@SuppressWarnings("unused")
		private InitializeIAB_fn(ExtensionContext context) {
			this.ext_context = context;
		}

		@Override
		public FREObject call(FREContext ctx, FREObject[] args) {
			// No result is returned; the backend reports the outcome itself, which PurchaseItem
			// later checks through inapp_initialized.
			backend.initializeInappPurchaseSystem();
			return null;
		}
	}
	
	class PurchaseItem_fn implements FREFunction {
		@SuppressWarnings("unused")
		private PurchaseItem_fn(ExtensionContext context) {
		}

		@Override
		public FREObject call(FREContext ctx, FREObject[] args) {
			try {
				// An uninitialised purchase system produces an error event rather than an attempt.
				// Any exception, including a missing argument, goes to the backend's failure
				// handler with a prefix.
				if(ExtensionContext.backend.inapp_initialized == false) {
					dispatchEvent(
							ProjectData.EVENT_IAB_PURCHASE_ERROR, 
							"Inapp purchase system was not successfully initialized");
				} else {
					String sku_id = args[0].getAsString();
					String payload = args[1].getAsString();
	
					Log.d(ExtensionContext.TAG, "Launching purchase flow for " + sku_id + ", payload: " + payload);
					ExtensionContext.backend.purchaseItem(sku_id, payload);
				}
			} catch(Exception ex) {
				ExtensionContext.backend.onInappPurchaseFailed("PurchaseItem_fn: " + ex.getMessage());
			}
			return null;
		}
	}
	
	class RedirectUserToStore_fn implements FREFunction {
		@SuppressWarnings("unused")
		private RedirectUserToStore_fn(ExtensionContext context) {}

		@Override
		public FREObject call(FREContext ctx, FREObject[] args) {
			try {
				// The string is handed straight to an ACTION_VIEW intent, so any URI the device
				// can open works, not only store links.
				final String url = args[0].getAsString();
				Uri marketUri = Uri.parse(url);
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
				ctx.getActivity().startActivity(marketIntent);
			} catch (Exception ex) {
				Log.e("ExtensionContext.RedirectUserToStore_fn", ex.getMessage());
			}
			return null;
		}
	}
	
	/**
	 * Shows a dialog with one or two buttons and reports the choice as an ALERTDIALOG_RESPONSE
	 * event: "0" for the first button, "1" for the optional second and "-1" for a cancel.
	 */
	class AlertDialog_fn implements FREFunction {
		@SuppressWarnings("unused")
		private AlertDialog_fn(ExtensionContext context) {}

		@Override
		public FREObject call(FREContext ctx, FREObject[] args) {
			try {
				final String title = args[0].getAsString();
				final String message = args[1].getAsString();
				final String btn1_caption = args[2].getAsString();
				final String btn2_caption;
				// A fourth argument is optional; leaving it out or passing null gives a
				// single-button dialog.
				if((args.length>3) && (args[3] != null))
					btn2_caption = args[3].getAsString();
				else
					btn2_caption = null;
				
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ctx.getActivity())
						.setTitle(title)
						.setMessage(message)
						.setNeutralButton(btn1_caption, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int which) {
								dispatchEvent(ProjectData.EVENT_ALERTDIALOG_RESPONSE, "0");
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface di) {
								dispatchEvent(ProjectData.EVENT_ALERTDIALOG_RESPONSE, "-1");
							}
						});
				
				if(btn2_caption != null)
					alertBuilder.setPositiveButton(btn2_caption, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int which) {
							dispatchEvent(ProjectData.EVENT_ALERTDIALOG_RESPONSE, "1");
						}
					});
								
				AlertDialog alertDialog = alertBuilder.create();
				// Touching outside cancels the dialog and so sends "-1", the same as the back key.
				alertDialog.setCanceledOnTouchOutside(true);
				alertDialog.show();
			} catch (Exception ex) {
				Log.e("ExtensionContext.AlertDialog_fn", ex.getMessage());
				return null;
			}

			// Returns true once the dialog is shown; any failure earlier returns null instead.
			try {
				return FREObject.newObject(true);
			} catch (FREWrongThreadException e) {
				return null;
			}
			
		}

		public void onClick(View view) {
		}

		public void onCancel(DialogInterface di) {
		}
	}
	
	class FB_ui_fn implements FREFunction {
		@SuppressWarnings("unused")
		private FB_ui_fn(ExtensionContext context) {}
		
		@Override
		public FREObject call(FREContext ctx, FREObject[] args) {
			try {
				Bundle params = new Bundle();
				// Arguments are key/value pairs starting at index 0. With an odd count, the last
				// key has no value, so the read past the end throws and the whole call is only
				// logged.
				for(int i=0;i<args.length;i+=2) {
					params.putString(
							args[i].getAsString(), 
							args[i+1].getAsString());
				}
				FacebookLib.init((ExtensionContext) ctx);
				FacebookLib.ui(params);
			} catch (Exception ex) {
				Log.e("ExtensionContext.FB_ui_fn", ex.getMessage());
			}
			return null;
		}
	}

	class FB_api_fn implements FREFunction {
		@SuppressWarnings("unused")
		private FB_api_fn(ExtensionContext context) {}

		@Override
		public FREObject call(FREContext ctx, FREObject[] args) {
			// The first two arguments are the HTTP method and the graph path; key/value pairs
			// start at index 2.
			try {
				String method = args[0].getAsString();
				String path = args[1].getAsString();
				Bundle params = new Bundle();
				for(int i=2;i<args.length;i+=2) {
					params.putString(
							args[i].getAsString(), 
							args[i+1].getAsString());
				}
				FacebookLib.init((ExtensionContext) ctx);
				// The id FacebookLib returns comes back to ActionScript, or null if none is
				// returned.
				String uuid = FacebookLib.api(path, params, method);
				return (uuid != null)?FREObject.newObject(uuid):null;
			} catch (Exception ex) {
				Log.e("ExtensionContext.FB_api_fn", ex.getMessage());
				return null;
			}
		}
	}
	
	class FB_login_fn implements FREFunction {
		@SuppressWarnings("unused")
		private FB_login_fn(ExtensionContext context) {}

		@Override
		public FREObject call(FREContext ctx, FREObject[] args) {
			try {
				FacebookLib.init((ExtensionContext) ctx);
				FacebookLib.login();
			} catch (Exception ex) {
				Log.e("ExtensionContext.FB_login_fn", ex.getMessage());
			}
			return null;
		}
	}
	
	class FB_logout_fn implements FREFunction {
		@SuppressWarnings("unused")
		private FB_logout_fn(ExtensionContext context) {}

		@Override
		public FREObject call(FREContext ctx, FREObject[] args) {
			try {
				FacebookLib.init((ExtensionContext) ctx);
				FacebookLib.logout();
			} catch (Exception ex) {
				Log.e("ExtensionContext.FB_logout_fn", ex.getMessage());
			}
			return null;
		}
	}
	
	class OK_login_fn implements FREFunction {
		private ExtensionContext ext_context;

		private OK_login_fn(ExtensionContext context) {
			this.ext_context = context;
		}

		@Override
		public FREObject call(FREContext ctx, FREObject[] args) {
			try {
				// The AES key is the first 16 bytes of the SHA-1 digest of the package name.
				// OK_DATA is Base64 text that decrypts to at least three semicolon-separated
				// fields, passed in order to createInstance.
				Cipher cipher = Cipher.getInstance("AES");
				MessageDigest sha = MessageDigest.getInstance("SHA-1");

				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(sha.digest(ProjectData.APP_ID.getBytes()), 16), "AES"));
				if(ok_backend == null) {
					byte[] data = cipher.doFinal(Base64.decode(ProjectData.OK_DATA, Base64.DEFAULT));
					// Cleared as soon as it is decrypted, so later logins reuse ok_backend instead
					// of decrypting again.
					ProjectData.OK_DATA = null;
					ok_backend = Odnoklassniki.createInstance(
							ctx.getActivity(), 
							new String(data).split(";")[0], 
							new String(data).split(";")[1],
							new String(data).split(";")[2]);
				}

				// Replaced on every call, so only the latest login's listener receives the token
				// or failure.
				ok_backend.setTokenRequestListener(
						new OkTokenRequestListener() {
							@Override
							public void onSuccess(String accessToken) {
								// sent without dispatchEvent so the token is not written to the log
								ext_context.dispatchStatusEventAsync(ProjectData.EVENT_OK_LOGGED_IN, accessToken);
							}

							@Override
							public void onCancel() {
								ext_context.dispatchEvent(ProjectData.EVENT_OK_LOGIN_FAILED, "cancel");
							}

							@Override
							public void onError() {
								ext_context.dispatchEvent(ProjectData.EVENT_OK_LOGIN_FAILED, "error");
							}
						});
				ok_backend.requestAuthorization(
						ext_context.getActivity(), 
						false, 
						"VALUABLE ACCESS", 
						"APP INVITE");
			} catch (Exception ex) {
				Log.e("ExtensionContext.OK_login_fn", ex.getMessage());
			}

			return null;
		}
	}
	
	class OK_request_fn implements FREFunction {
		private ExtensionContext ext_context;

		private OK_request_fn(ExtensionContext context) {
			this.ext_context = context;
		}

		@Override
		public FREObject call(FREContext ctx, FREObject[] args) {
			// The request runs off the UI thread; onPostExecute then dispatches the response on
			// the main thread as an event whose code is the callback id.
			AsyncTask<Object, Void, String[]> call_ok = new AsyncTask<Object, Void, String[]>() {
				@SuppressWarnings("unchecked")
				@Override
				protected String[] doInBackground(Object... params) {
					// params[0] is the argument map and params[1] the callback id, matching the
					// order given to execute below.
					Map<String, String> args = (Map<String, String>) params[0];
					String cbid = (String)params[1];
					final String method = args.get("method");

					// "method" selects the API method and is removed so it is not also sent as a
					// parameter.
					args.remove("method");
					try {
						return new String[] { cbid, ok_backend.request(method, args, "post") };
					} catch (Exception e) {
						// A failed request, or one before OK_login, answers the id with no data.
						return new String[] { cbid, null };
					}
				}

				@Override
				protected void onPostExecute(String[] result) {
					final String cbid = result[0];
					final String json_response = result[1];
					ext_context.dispatchEvent(cbid, json_response);
				}

			};

			Map<String, String> call_args = new HashMap<String, String>();
			// Arguments are key/value pairs. A failure while reading them returns null before any
			// task starts, so no callback event follows.
			for(int i=0;i<args.length;i+=2) {
				try {
					call_args.put(args[i].getAsString(), args[i+1].getAsString());
				} catch(Exception ex) {
					Log.e("ExtensionContext.OK_request_fn", ex.getMessage());
					return null;
				}
			}
			
			// Always forces a JSON response, overriding any "format" the caller passed.
			call_args.put("format", "JSON");
			// A random UUID ties this call to its later event. ActionScript receives it now and
			// matches it against the event code when the response arrives.
			String cbid = UUID.randomUUID().toString();
			call_ok.execute(call_args, cbid);
			try {
				return FREObject.newObject(cbid);
			} catch (FREWrongThreadException e) {
				return null;
			}
		}
	}
	
	class FB_RequestIds_fn implements FREFunction {
		@SuppressWarnings("unused")
		private FB_RequestIds_fn(ExtensionContext context) {}

		@Override
		public FREObject call(FREContext ctx, FREObject[] args) {
			try {
				// Reads request_ids from the data URI of the intent that started the activity.
				// Without a URI or that parameter, the result is null.
				Intent intent = ctx.getActivity().getIntent();
				Uri intentUri = intent.getData();
				if(intentUri != null) {
					String request_ids = intentUri.getQueryParameter("request_ids");
					if(request_ids != null)
						return FREObject.newObject(request_ids);
				}
			} catch (FREWrongThreadException e) {
				Log.e("ExtensionContext.FB_RequestIds_fn", e.getMessage());
			}
			
			return null;
		}
	}
	
	class ResetUIDSource_fn implements FREFunction {
		@SuppressWarnings("unused")
		private ResetUIDSource_fn(ExtensionContext context) {}

		@Override
		public FREObject call(FREContext ctx, FREObject[] args) {
			randomize_uidsource = true;
			return null;
		}
	}
	
	class GetUIDSource_fn implements FREFunction {
		@SuppressWarnings("unused")
		private GetUIDSource_fn(ExtensionContext context) {}

		/**
		 * Any failure, such as a missing WifiManager or connection info, yields null so the caller
		 * moves on to the next fallback.
		 */
		private String getWifiMacAddress(FREContext ctx) {
			String sourceName = null;
			try {
				WifiManager wifiMan = (WifiManager) ctx.getActivity().getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInf = wifiMan.getConnectionInfo();
				sourceName = wifiInf.getMacAddress();
			} catch(Exception e) {}
			
			return sourceName;
		}
		
		public FREObject call(FREContext ctx, FREObject[] args) {
			try {
				// After a reset, the current time in milliseconds is returned instead of a device
				// id, so each call can differ.
				if(randomize_uidsource) {
					return FREObject.newObject(
							String.valueOf(
									Calendar.getInstance().getTimeInMillis()));
				}

				String sourceName = android.provider.Settings.Secure.getString(ctx.getActivity().getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
				
				// The ANDROID_ID is used only if it is longer than 14 characters and is not this
				// one listed value; the prefix tells which source won. A 16-character id
				// "abcdef0123456789" gives "secure:abcdef0123456789", and a rejected id with a MAC
				// "aa:bb" gives "wifi:aa:bb".
				if((sourceName == null) || (sourceName.length()<=14) || sourceName.equals("9774d56d682e549c")) { // if android_id is not filled or corrupted, getting wifi mac
					sourceName = getWifiMacAddress(ctx);
					if(sourceName == null) { // if wifi mac is not filled, inventing 
						// As a last resort, fourteen Build fields are joined with "/", so devices
						// of the same build give the same string.
						sourceName = String.format(
								"adhoc:%s/%s/%s/%s/%s/%s/%s/%s/%s/%d/%s/%s/%s/%s", 
								android.os.Build.BRAND,
								android.os.Build.PRODUCT,
								android.os.Build.DEVICE,
								android.os.Build.BOARD,
								android.os.Build.VERSION.RELEASE,
								android.os.Build.ID,
								android.os.Build.VERSION.INCREMENTAL,
								android.os.Build.TYPE,
								android.os.Build.TAGS,
								android.os.Build.TIME,
								android.os.Build.DISPLAY,
								android.os.Build.HOST,
								android.os.Build.MANUFACTURER,
								android.os.Build.MODEL);
					} else
						sourceName = "wifi:" + sourceName;
				} else
					sourceName = "secure:" + sourceName;
				
				return FREObject.newObject(sourceName);
			} catch (Exception e) {
				Log.e("ExtensionContext.GetUIDSource_fn", e.getMessage());
				return null;
			}
		}
	}

	class GetPlatformID_fn implements FREFunction {
		@SuppressWarnings("unused")
		private GetPlatformID_fn(ExtensionContext context) {}

		public FREObject call(FREContext ctx, FREObject[] args) {
			try {
				// The id comes from the backend chosen in getFunctions, GOOGLEPLAY if the manifest
				// named none.
				return FREObject.newObject(ExtensionContext.backend.id());
			} catch (FREWrongThreadException ex) {
				Log.e("ExtensionContext.GetPlatformID_fn", ex.getMessage());
				return null;
			}
		}
	}
	
	class GetStartupQueryString_fn implements FREFunction {
		@SuppressWarnings("unused")
		private GetStartupQueryString_fn(ExtensionContext context) {}

		public FREObject call(FREContext ctx, FREObject[] args) {
			try {
				// Returns the complete data URI of the launching intent, not only its query part,
				// or null when there is none.
				String uristr = ctx.getActivity().getIntent().getDataString();
				Log.d(TAG, "GetStartupQueryString_fn: "+uristr);
				return (uristr != null) ? FREObject.newObject(uristr) : null;
			} catch (Exception ex) {
				Log.e("ExtensionContext.GetStartupQueryString_fn", ex.getMessage());
				return null;
			}
		}
	}
	
	class GetInstallSourceReferrer_fn implements FREFunction {
		@SuppressWarnings("unused")
		private GetInstallSourceReferrer_fn(ExtensionContext context) {}

		public FREObject call(FREContext ctx, FREObject[] args) {
			try {
				// Null from the backend becomes a null result rather than an empty string.
				String referrer = ExtensionContext.backend.getInstallSourceReferrer();
				if(referrer != null) {
					return FREObject.newObject(referrer);
				}
				return null;
			} catch (FREWrongThreadException ex) {
				Log.e("ExtensionContext.GetInstallSourceReferrer_fn", ex.getMessage());
				return null;
			}
		}
	}
	
	class GA_TrackEvent_fn implements FREFunction {
		@SuppressWarnings("unused")
		private GA_TrackEvent_fn(ExtensionContext context) {}

		public FREObject call(FREContext ctx, FREObject[] args) {
			try {
				String category = args[0].getAsString();
				String action = args[1].getAsString();
				// A null label is passed through; a null value becomes "0". A value that is not a
				// whole number makes parseLong throw, so no event is sent and the error is only
				// logged.
				String label = (args[2] != null) ? args[2].getAsString() : null;
				String value = (args[3] != null) ? args[3].getAsString() : "0";
				
				// The tracker is created lazily on the first tracking call, using the GA_ID that
				// Initialize stored.
				ExtensionContext.GA_init(
						ProjectData.GA_ID, 
						ctx.getActivity().getApplicationContext(),
						ctx.getActivity());
	            ExtensionContext.ga_tracker.sendEvent(
	                    category,
	                    action,
	                    label,				// Label
	                    Long.parseLong(value));		// Event value
			} catch (Exception ex) {
				Log.e("ExtensionContext.GA_TrackEvent_fn", ex.getMessage());
				ex.printStackTrace();
			}
			
			return null;
		}
	}
	
	class GA_PageView_fn implements FREFunction {
		@SuppressWarnings("unused")
		private GA_PageView_fn(ExtensionContext context) {}

		@Override
		public FREObject call(FREContext ctx, FREObject[] params) {
			try {
				String pagename = params[0].getAsString();

				ExtensionContext.GA_init(
						ProjectData.GA_ID, 
						ctx.getActivity().getApplicationContext(),
						ctx.getActivity());
				ExtensionContext.ga_tracker.sendView(pagename);
			} catch (Exception ex) {
				Log.e("ExtensionContext.GA_PageView_fn", ex.getMessage());
			}
			return null;
		}
	}
	
	class TryRateApp_fn implements FREFunction {
		@SuppressWarnings("unused")
		private TryRateApp_fn(ExtensionContext context) {}

		@Override
		public FREObject call(FREContext ctx, FREObject[] params) {
			try {
				// All five strings are required; with fewer arguments the read fails and nothing
				// is shown.
				String title = params[0].getAsString();
				String text = params[1].getAsString();
				String btn_rate = params[2].getAsString();
				String btn_remind = params[3].getAsString();
				String btn_no = params[4].getAsString();

				// The app context and all five strings go straight to AppRater.tryToShow, which
				// receives them as given.
				AppRater.tryToShow(ctx.getActivity(), title, text, btn_rate, btn_remind, btn_no);
			} catch (Exception ex) {
				Log.e("ExtensionContext.TryRateApp_fn", ex.getMessage());
			}
			return null;
		}
	}
	
	class GetPushNotificationID_fn implements FREFunction {
		@SuppressWarnings("unused")
		private GetPushNotificationID_fn(ExtensionContext context) {}

		public FREObject call(FREContext ctx, FREObject[] args) {
			try {
				// Null from the backend is returned as is, so ActionScript sees null.
				String reg_id = ExtensionContext.backend.pushNotificationRegID();
				if(reg_id == null)
					return null;
				return FREObject.newObject(reg_id);
			} catch (FREWrongThreadException ex) {
				Log.e("ExtensionContext.GetPushNotificationID_fn", ex.getMessage());
				return null;
			}
		}
	}
}

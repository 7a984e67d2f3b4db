/*
 * Google Play backend, identified by "gp", covering GCM registration, store links, install
 * referrer and in-app billing. init checks Play Services and then either reuses a registration id
 * cached in shared preferences or registers in an AsyncTask. initializeInappPurchaseSystem must
 * run before any purchase, because it creates the iabHelper that GooglePlayPurchaseActivity also
 * uses. Once inventory has been queried, it reports prices through onPricelistArrived and works
 * through owned purchases one at a time. commitTransactionAsync posts each purchase to
 * ProjectData.PAYMENT_GATEWAY on its own thread, and consumes the item only after the gateway
 * accepts it.
 */
package com.belvatec.android.platforms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.belvatec.android.ExtensionContext;
import com.belvatec.android.ProjectData;
import com.belvatec.android.ReferrerBroadcastReceiver;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class GooglePlay extends AbstractBackend
{
	@Override
	public String id()
	{
		return "gp";
	}

	private Activity activity;
	private Context context;

	//////////// GCM --->
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String PROPERTY_REG_ID = "registration_id";

	private static final String TAG = ProjectData.LOG_TAG;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private GoogleCloudMessaging gcm;
	/**
	 * Null until restored from preferences or set by background registration, and written from the
	 * AsyncTask thread.
	 */
	private String gcm_regid = null;

	private boolean playservices_available;

	private boolean checkPlayServices()
	{
		// Only logs the error code and whether it is user-recoverable; no resolution dialog is
		// started here.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS)
		{
			Log.e(TAG, "GooglePlay Services is not available: result code = " + resultCode + " (" + GooglePlayServicesUtil.getErrorString(resultCode) + ")" + ", recoverable: " + GooglePlayServicesUtil.isUserRecoverableError(resultCode));
			return false;
		}
		return true;
	}

	private static int getAppVersion(Context context)
	{
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// versionCode is saved next to the registration id so an app update can be detected.
			return packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private SharedPreferences getGcmPreferences(Context context)
	{
		// Preferences file named after ProjectData.APP_ID, private to the app.
		return context.getSharedPreferences(ProjectData.APP_ID, Context.MODE_PRIVATE);
	}

	private void storeRegistrationId(Context context, String regId)
	{
		final SharedPreferences prefs = getGcmPreferences(context);
		// The version stored here is what gcmGetStoredRegistrationId later compares against.
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit() writes synchronously, which is acceptable because the caller runs on the
		// AsyncTask background thread.
		editor.commit();
	}

	private String gcmGetStoredRegistrationId()
	{
		// The in-memory id wins over preferences, so preferences are read only while gcm_regid is
		// null.
		if (gcm_regid != null)
			return gcm_regid;
		final SharedPreferences prefs = getGcmPreferences(context);
		// An empty string default stands for "never stored".
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty())
		{
			Log.i(TAG, "Registration not found.");
			return null;
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		// A missing version reads as Integer.MIN_VALUE and never equals a real versionCode, so
		// that case also returns null and forces re-registration.
		if (registeredVersion != currentVersion)
		{
			Log.i(TAG, "App version changed.");
			return null;
		}
		return registrationId;
	}

	private void gcmRegisterInBackground()
	{
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... params)
			{
				String msg = "";
				try
				{
					// Created lazily on the background thread the first time registration runs.
					if (gcm == null)
					{
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					// register() blocks on the network, which is why it runs in doInBackground; if
					// it throws, gcm_regid keeps its previous value and the error is only logged.
					gcm_regid = gcm.register(ProjectData.GCM_SENDER_ID);
					msg = "Device registered, registration ID=" + gcm_regid;

					// Persist the regID - no need to register again.
					storeRegistrationId(context, gcm_regid);
				}
				catch (Exception ex)
				{
					msg = "gcmRegisterInBackground: Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg)
			{
				// Runs on the UI thread and only logs the outcome; callers learn the id through
				// pushNotificationRegID.
				Log.i(TAG, "registerInBackground.onPostExecute: " + msg);
			}
		}.execute(null, null, null);
	}

	//////////// <- GCM

	@Override
	public String pushNotificationRegID()
	{
		// May return null until background registration completes or when Play Services is
		// unavailable.
		return gcm_regid;
	}

	@Override
	public String applicationRateUrl()
	{
		return "market://details?id=" + ExtensionContext.current.getActivity().getPackageName();
	}

	@Override
	protected String initializeInappPurchaseFlow(String sku_id, String payload)
	{
		Intent intent = new Intent(ExtensionContext.current.getActivity(), GooglePlayPurchaseActivity.class);
		intent.putExtra("sku_id", sku_id);
		intent.putExtra("payload", payload);
		ExtensionContext.current.getActivity().startActivity(intent);
		// The returned token is the hash code of the launch intent.
		return String.valueOf(intent.hashCode());
	}

	/**
	 * Null until initializeInappPurchaseSystem runs, and read by GooglePlayPurchaseActivity
	 * through ExtensionContext.backend.
	 */
	public GooglePlayIabHelper iabHelper;

	@Override
	public void initializeInappPurchaseSystem()
	{
		Log.d(TAG, "Starting IAB setup.");
		iabHelper = new GooglePlayIabHelper(ExtensionContext.current.getActivity(), ProjectData.GP_PUBLIC_KEY);
		iabHelper.enableDebugLogging(true, TAG);
		iabHelper.startSetup(new GooglePlayIabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(GooglePlayIabResult result)
			{
				Log.d(TAG, "Setup finished.");
				if (!result.isSuccess())
				{
					// Oh noes, there was a problem.
					onInappPurchaseSystemInitializationFailed("Problem setting up in-app billing: " + result);
					return;
				}
				Log.d(TAG, "Setup successful. Querying inventory.");
				// Inventory is requested for the SKU ids in ProjectData.IAB_SKU_IDS, and its
				// result arrives in mGotInventoryListener.
				iabHelper.queryInventoryAsync(true, Arrays.asList(ProjectData.IAB_SKU_IDS), mGotInventoryListener);
			}
		});
	}
	//////// SKU
	List<GooglePlayPurchase> pending_items_to_consume = null;

	GooglePlayIabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new GooglePlayIabHelper.OnConsumeFinishedListener()
	{
		public void onConsumeFinished(GooglePlayPurchase purchase, GooglePlayIabResult result)
		{
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			if (result.isSuccess())
			{
				Log.d(TAG, "Consumption successful.");
			}
			Log.d(TAG, "End consumption flow.");
			// Moves on to the next pending item whether or not this consumption succeeded.
			consumeNextPendingPurchase();
		}
	};

	private void consumeNextPendingPurchase()
	{
		if (pending_items_to_consume != null && pending_items_to_consume.size() > 0)
		{
			GooglePlayPurchase pending_purchase = pending_items_to_consume.get(0);
			// The head is removed before committing, so an item that fails is not retried in the
			// same pass.
			pending_items_to_consume.remove(0);
			Log.d(TAG, "Consuming pending purchase: " + pending_purchase.getSku());
			// The chain continues only through mConsumeFinishedListener, so if the gateway rejects
			// an item or the request throws, the remaining items wait until the next inventory
			// query.
			commitTransactionAsync(pending_purchase, mConsumeFinishedListener);
		}
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	private GooglePlayIabHelper.QueryInventoryFinishedListener mGotInventoryListener = new GooglePlayIabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(GooglePlayIabResult result, GooglePlayInventory inventory)
		{
			Log.d(TAG, "Query inventory finished.");

			if (result.isFailure())
			{
				onInappPurchaseSystemInitializationFailed("onQueryInventoryFinished: failed to query inventory: " + result);
				return;
			}
			pending_items_to_consume = inventory.getAllPurchases();
			Log.d(TAG, "Query inventory was successful: " + pending_items_to_consume.size() + " pending purchases.");
			// Consumption is started before the price list is built, and both proceed
			// independently.
			consumeNextPendingPurchase();

			Map<String, SKU> raw_skulist = new HashMap<String, SKU>();
			for (int i = 0; i < ProjectData.IAB_SKU_IDS.length; i++)
			{
				String sku_id = ProjectData.IAB_SKU_IDS[i];
				GooglePlaySkuDetails details = inventory.getSkuDetails(sku_id);
				// SKU ids without details are left out, so with three ids and one unknown the map
				// holds two entries.
				if (details != null)
				{
					SKU sku = new SKU();
					sku.id = sku_id;
					sku.localized_price = details.getPrice();
					sku.description = details.getDescription();
					raw_skulist.put(sku.id, sku);
				}
			}
			onPricelistArrived(raw_skulist);
		}
	};

	//verifies the purchase on the payment gateway, then consumes it
	public void commitTransactionAsync(final GooglePlayPurchase item, final GooglePlayIabHelper.OnConsumeFinishedListener consumeListener)
	{

		// The Handler binds to the calling thread's Looper, so this must be called from a thread
		// that has one, here the UI thread, and that is where consumeAsync runs.
		final Handler handler = new Handler();
		Thread background_task = new Thread(new Runnable()
		{
			// Do not use UI thread here
			public void run()
			{
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(ProjectData.PAYMENT_GATEWAY);
				try
				{
					// Add your data
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("google_resp", item.getOriginalJson()));
					nameValuePairs.add(new BasicNameValuePair("google_sig", item.getSignature()));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					// Execute HTTP Post Request
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					// With no response body nothing further happens: neither consume nor failure
					// is reported.
					if (entity != null)
					{
						String result = EntityUtils.toString(entity);
						Log.d(TAG, "commitTransaction: result=" + result);
						// Only the exact bodies "1" and "already_processed" count as accepted, so
						// a repeated submission of a known purchase still gets consumed.
						if (result == null || !(result.equals("1") || result.equals("already_processed")))
						{
							// Called on the background thread, not the UI thread.
							onInappPurchaseFailed("invalidTransaction");
							return;
						}
						// Post back to the UI thread to consume item
						handler.post(new Runnable()
						{
							public void run()
							{
								iabHelper.consumeAsync(item, consumeListener);
							}
						});
					}
				}
				catch (Exception ex)
				{
					Log.e(TAG, "commitTransaction: " + ex.getMessage());
					onInappPurchaseFailed("commitFailed: " + ex.getMessage());
				}
			}
		});
		background_task.start();
	}

	/**
	 * Instances are built eagerly by KnownBackend; real setup happens in init.
	 */
	public GooglePlay()
	{
	}

	@Override
	public void init(Activity activity)
	{
		// Initialize member variables.
		this.activity = activity;

		context = activity.getApplicationContext();

		// Without Play Services no GCM registration is attempted and gcm_regid stays null.
		playservices_available = checkPlayServices();
		if (playservices_available)
		{
			// Play Services are available: proceed with GCM registration.
			gcm_regid = gcmGetStoredRegistrationId();
			if (gcm_regid == null)
				gcmRegisterInBackground();
		}
	}

	@Override
	public void dispose()
	{
		// iabHelper is null when the purchase system was never initialized.
		if (iabHelper != null)
			iabHelper.dispose();
	}

	@Override
	public String getInstallSourceReferrer()
	{
		if (ReferrerBroadcastReceiver.referrer_query != null)
		{
			// For "utm_source=google%2Dplay&utm_medium=cpc" this returns "google-play", the
			// decoded value of the first utm_source pair.
			String[] params = ReferrerBroadcastReceiver.referrer_query.split("&");
			for (String p : params)
			{
				String[] keyval = p.split("=");
				// Pairs with no value or more than one '=' (such as "a=b=c") are skipped.
				if (keyval.length == 2)
				{
					String key = URLDecoder.decode(keyval[0]);
					String value = URLDecoder.decode(keyval[1]);
					if (key.equals("utm_source"))
						return value;
				}
			}
		}

		return null;
	}

}

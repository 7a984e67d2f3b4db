/*
 * Wraps the Play Store billing service for in-app products. startSetup binds to the service, and
 * queryInventoryAsync, launchPurchaseFlow and consumeAsync each make their service call on a new
 * thread, then post the listener's answer to the main looper through mHandler. A purchase takes
 * two steps: launchPurchaseFlow stores the request code and listener, and the activity that gets
 * the store screen's result passes it to handleActivityResult, which answers that listener once
 * through finishPurchase. mService is set only when the connection arrives, so the other calls
 * need setup to have finished. dispose unbinds and drops any pending purchase listener.
 */
package com.belvatec.android.platforms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play Store's in-app billing service, version 3, for in-app products. The blocking
 * calls to the service run on a background thread, and every listener is answered on the UI
 * thread. Each purchase's signature is checked against the app's base64 public key.
 */
public class GooglePlayIabHelper
{
	// the billing service's response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Also the code startSetup reports when no service answers the bind intent or binding fails.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// the helper's own codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * Like the other IABHELPER codes, it goes into a GooglePlayIabResult in place of a service
	 * response code.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/**
	 * Passed as the API version to every service call.
	 */
	private static final int API_VERSION = 3;
	/**
	 * Every service call here passes this type, so subscriptions are never queried, bought or
	 * consumed.
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Answered on the main looper after the background check, or directly on startSetup's calling
	 * thread when binding is impossible.
	 */
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(GooglePlayIabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(GooglePlayIabResult result, GooglePlayInventory inv);
	}

	/**
	 * Answered at most once for each launchPurchaseFlow, because finishPurchase clears
	 * mPurchaseListener first; info is null on any failure.
	 */
	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(GooglePlayIabResult result, GooglePlayPurchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(GooglePlayPurchase purchase, GooglePlayIabResult result);
	}

	/**
	 * The application context from the constructor; binding and unbinding both go through it.
	 */
	private Context mContext;
	private String mSignatureBase64;
	private boolean mDebugLog = false;
	private String mDebugTag = "GooglePlayIabHelper";
	/**
	 * Tied to the main looper whichever thread builds the helper, so every posted answer runs on
	 * the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Null until onServiceConnected, and null again after a disconnect or dispose.
	 */
	private IInAppBillingService mService;
	/**
	 * Kept so that dispose can unbind; set back to null when binding fails, so dispose then skips
	 * unbindService.
	 */
	private ServiceConnection mServiceConn;

	/**
	 * The request code of the last purchase flow; it starts at 0 and is not reset when a flow
	 * ends.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public GooglePlayIabHelper(Context ctx, String base64PublicKey)
	{
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag)
	{
		mDebugLog = enable;
		mDebugTag = tag;
	}

	private void logDebug(String msg)
	{
		if (mDebugLog)
			Log.d(mDebugTag, "GooglePlayIabHelper: " + msg);
	}

	/** Binds to the billing service and checks that it supports in-app products. */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// The explicit package limits the match to the Play Store's service; from Android 5.0 on,
		// bindService throws for implicit intents.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		mServiceConn = new ServiceConnection()
		{
			public void onServiceDisconnected(ComponentName name)
			{
				logDebug("Billing service disconnected.");
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service)
			{
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				// isBillingSupported is a blocking IPC call, and onServiceConnected runs on the
				// main thread, so the check moves to a new thread.
				new Thread(new Runnable()
				{
					public void run()
					{
						GooglePlayIabResult result;
						try
						{
							int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
							// Any nonzero response is passed through as the result code with the
							// unsupported message.
							result = new GooglePlayIabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "In-app billing v3 is not supported.");
						}
						catch (RemoteException e)
						{
							result = new GooglePlayIabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
						}
						answerSetup(listener, result);
					}
				}).start();
			}
		};
		// Without a matching service, or when bindService returns false, the listener gets code 3
		// synchronously and onServiceConnected never runs.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
				|| !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
		{
			mServiceConn = null;
			listener.onIabSetupFinished(new GooglePlayIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	private void answerSetup(final OnIabSetupFinishedListener listener, final GooglePlayIabResult result)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				listener.onIabSetupFinished(result);
			}
		});
	}

	/** Unbinds from the billing service. */
	public void dispose()
	{
		logDebug("Disposing.");
		// Unbinding a connection that was never bound throws, and mServiceConn is null after a
		// failed setup.
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		// A purchase result that arrives after dispose reaches finishPurchase with no listener and
		// is dropped.
		mPurchaseListener = null;
	}

	/** Lists the owned purchases and, where asked, the details of the given products. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				// Starts as success and is replaced only by a thrown GooglePlayIabException; in
				// that case the listener gets a null inventory.
				GooglePlayIabResult result = new GooglePlayIabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				GooglePlayInventory inventory = null;
				try
				{
					inventory = queryInventory(querySkuDetails, moreSkus);
				}
				catch (GooglePlayIabException e)
				{
					result = e.getResult();
				}
				final GooglePlayIabResult result_f = result;
				final GooglePlayInventory inventory_f = inventory;
				mHandler.post(new Runnable()
				{
					public void run()
					{
						listener.onQueryInventoryFinished(result_f, inventory_f);
					}
				});
			}
		}).start();
	}

	/**
	 * Runs on the worker thread; RemoteException and JSONException become GooglePlayIabException
	 * with -1001 and -1002.
	 */
	private GooglePlayInventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws GooglePlayIabException
	{
		String pkg = mContext.getPackageName();
		GooglePlayInventory inventory = new GooglePlayInventory();
		try
		{
			// getPurchases returns one page at a time: the first call passes null, each later call
			// the previous page's INAPP_CONTINUATION_TOKEN, and an empty or missing token ends the
			// loop. For example, pages of 3 and 2 purchases take two calls and add 5 purchases.
			String continueToken = null;
			do
			{
				Bundle owned = mService.getPurchases(API_VERSION, pkg, ITEM_TYPE_INAPP, continueToken);
				checkResponse(owned, "getPurchases");
				ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				if (purchases == null || signatures == null)
					throw new GooglePlayIabException(IABHELPER_BAD_RESPONSE, "getPurchases: no purchase lists.");
				for (int i = 0; i < purchases.size(); i++)
					inventory.addPurchase(verifiedPurchase(purchases.get(i), signatures.get(i)));
				continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			}
			while (!TextUtils.isEmpty(continueToken));

			// Details are fetched only when asked for and at least one SKU is given; otherwise the
			// inventory holds only the purchases.
			if (querySkuDetails && moreSkus != null && !moreSkus.isEmpty())
			{
				Bundle query = new Bundle();
				// putStringArrayList takes an ArrayList, so any List is copied into one.
				query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
				Bundle details = mService.getSkuDetails(API_VERSION, pkg, ITEM_TYPE_INAPP, query);
				checkResponse(details, "getSkuDetails");
				ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
				if (list == null)
					throw new GooglePlayIabException(IABHELPER_BAD_RESPONSE, "getSkuDetails: no details list.");
				for (String json : list)
					inventory.addSkuDetails(new GooglePlaySkuDetails(json));
			}
			return inventory;
		}
		catch (RemoteException e)
		{
			throw new GooglePlayIabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
		}
		catch (JSONException e)
		{
			throw new GooglePlayIabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
		}
	}

	/**
	 * Asks the billing service to buy the product; the store's screen answers the activity, which
	 * hands the answer to handleActivityResult.
	 */
	public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode, OnIabPurchaseFinishedListener listener, final String extraData)
	{
		// Stored before the thread starts, so the result is matched against this flow; a second
		// call replaces both values.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		new Thread(new Runnable()
		{
			public void run()
			{
				int response;
				PendingIntent buyIntent = null;
				try
				{
					Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
					// Both values are read here, but the buy intent is used only when the response
					// code is OK.
					response = responseCode(buyIntentBundle);
					buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				}
				catch (RemoteException e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				final int response_f = response;
				final PendingIntent buyIntent_f = buyIntent;
				// The activity has to be started from the main thread, and failures found here
				// also reach the listener on that thread.
				mHandler.post(new Runnable()
				{
					public void run()
					{
						if (response_f != BILLING_RESPONSE_RESULT_OK)
						{
							finishPurchase(new GooglePlayIabResult(response_f, "Unable to buy item " + sku + "."), null);
							return;
						}
						try
						{
							logDebug("Launching buy intent for " + sku + ", request code " + requestCode);
							// The empty Intent fills nothing in and the flags are 0, so the
							// store's intent goes out unchanged and its result comes back to act
							// with requestCode.
							act.startIntentSenderForResult(buyIntent_f.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
						}
						catch (IntentSender.SendIntentException e)
						{
							finishPurchase(new GooglePlayIabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
						}
					}
				});
			}
		}).start();
	}

	/** Returns false where the result is not for the purchase flow's request code. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// mRequestCode stays set after a flow ends, so a later result with the same code reaches
		// finishPurchase with no listener and is dropped.
		if (requestCode != mRequestCode)
			return false;
		if (data == null)
		{
			finishPurchase(new GooglePlayIabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB activity result."), null);
			return true;
		}
		// A missing RESPONSE_CODE counts as OK, so in that case resultCode alone decides.
		int response = responseCode(data.getExtras());
		// For example, RESULT_OK with response 7 gives result 7 with "Problem purchasing item.",
		// and RESULT_CANCELED gives -1005 whatever the extras hold.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK)
		{
			try
			{
				finishPurchase(new GooglePlayIabResult(BILLING_RESPONSE_RESULT_OK, "Success."),
						verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE")));
			}
			catch (GooglePlayIabException e)
			{
				finishPurchase(e.getResult(), null);
			}
			catch (Exception e)
			{
				// Any other exception, such as a JSONException from parsing the purchase data,
				// becomes -1002.
				finishPurchase(new GooglePlayIabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		}
		else if (resultCode == Activity.RESULT_OK)
			finishPurchase(new GooglePlayIabResult(response, "Problem purchasing item."), null);
		else if (resultCode == Activity.RESULT_CANCELED)
			finishPurchase(new GooglePlayIabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		else
			finishPurchase(new GooglePlayIabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		return true;
	}

	private void finishPurchase(GooglePlayIabResult result, GooglePlayPurchase purchase)
	{
		// The field is cleared before the call, so a listener that starts a new purchase flow
		// keeps its new listener.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		if (listener != null)
			listener.onIabPurchaseFinished(result, purchase);
	}

	/** Consumes an owned purchase, so that it can be bought again. */
	public void consumeAsync(final GooglePlayPurchase purchase, final OnConsumeFinishedListener listener)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				GooglePlayIabResult result;
				try
				{
					// The purchase is named to the service by its token; the SKU appears only in
					// the message.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new GooglePlayIabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
				}
				catch (RemoteException e)
				{
					result = new GooglePlayIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
				}
				final GooglePlayIabResult result_f = result;
				mHandler.post(new Runnable()
				{
					public void run()
					{
						listener.onConsumeFinished(purchase, result_f);
					}
				});
			}
		}).start();
	}

	private static int responseCode(Bundle b)
	{
		// the service gives an int or a long; none, or no extras at all, means OK
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		// Casting to Number accepts both Integer and Long; for example, 5L gives 5.
		return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
	}

	/**
	 * Used on every inventory page and on the details call, so one failing call aborts the whole
	 * query with the service's code.
	 */
	private static void checkResponse(Bundle b, String call) throws GooglePlayIabException
	{
		int response = responseCode(b);
		if (response != BILLING_RESPONSE_RESULT_OK)
			throw new GooglePlayIabException(response, call + " failed.");
	}

	private GooglePlayPurchase verifiedPurchase(String purchaseData, String signature) throws GooglePlayIabException, JSONException
	{
		// A purchase is built only from data whose signature checks out; on failure the raw data
		// goes into the message.
		if (!verifySignature(purchaseData, signature))
			throw new GooglePlayIabException(IABHELPER_VERIFICATION_FAILED, "Signature verification failed: " + purchaseData);
		return new GooglePlayPurchase(purchaseData, signature);
	}

	/** SHA1withRSA over the purchase JSON, with the app's public key; false where anything is missing. */
	private boolean verifySignature(String signedData, String signature)
	{
		try
		{
			// The key is decoded again on each call, and a bad key makes every check return false
			// rather than throw.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// getBytes uses the platform default charset, which on Android is UTF-8.
			sig.update(signedData.getBytes());
			// A null or malformed signature throws inside this try and so counts as a failed
			// check.
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			logDebug("Signature verification: " + e);
			return false;
		}
	}
}

/*
 * Hosts a single purchase, started by GooglePlay.initializeInappPurchaseFlow with "sku_id" and
 * "payload" extras. onCreate launches the purchase flow on the backend's shared iabHelper, and
 * onActivityResult routes the store's answer back to that helper. A successful purchase is passed
 * to commitTransactionAsync, which verifies it with the gateway and then calls
 * mConsumeFinishedListener. That listener reports success or failure to the backend and finishes
 * the activity. ExtensionContext.backend must be a GooglePlay whose iabHelper was already created.
 */
package com.belvatec.android.platforms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.belvatec.android.ExtensionContext;
import com.belvatec.android.ProjectData;

public class GooglePlayPurchaseActivity extends Activity
{
	public static final String TAG = ProjectData.LOG_TAG;
	/**
	 * Request code handed to launchPurchaseFlow and matched in onActivityResult, so only the
	 * billing result is forwarded to the helper.
	 */
	public static int UNIQUE_REQUEST_CODE = 856723;

	private static GooglePlay googleplay()
	{
		// Throws ClassCastException if the active backend is not GooglePlay.
		return ((GooglePlay) ExtensionContext.backend);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == UNIQUE_REQUEST_CODE)
			googleplay().iabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String sku_id = getIntent().getStringExtra("sku_id");
		String payload = getIntent().getStringExtra("payload");

		googleplay().iabHelper.launchPurchaseFlow(this, sku_id, UNIQUE_REQUEST_CODE, mPurchaseFinishedListener, payload);
	}

	// Callback for when a purchase is finished
	private GooglePlayIabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new GooglePlayIabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(GooglePlayIabResult result, GooglePlayPurchase purchase)
		{
			Log.d(GooglePlayPurchaseActivity.TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			if (result.isFailure())
			{
				// On failure the activity closes at once; on success it stays open until
				// consumption completes.
				googleplay().onInappPurchaseFailed("onIabPurchaseFinished: " + result);
				finish();
				return;
			}
			Log.d(GooglePlayPurchaseActivity.TAG, "Purchase successful. Consuming it now.");
			// This listener, not the one in GooglePlay, receives the consume result, so the
			// success callback fires only for this purchase.
			googleplay().commitTransactionAsync(purchase, mConsumeFinishedListener);
		}
	};

	// Called when consumption is complete
	GooglePlayIabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new GooglePlayIabHelper.OnConsumeFinishedListener()
	{
		public void onConsumeFinished(GooglePlayPurchase purchase, GooglePlayIabResult result)
		{
			Log.d(GooglePlayPurchaseActivity.TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess())
			{
				Log.d(GooglePlayPurchaseActivity.TAG, "Consumption successful.");
				// The SKU is reported as bought only after the gateway accepted it and consumption
				// succeeded.
				googleplay().onInappPurchaseSuccess(purchase.getSku());
			}
			else
			{
				googleplay().onInappPurchaseFailed("consumeFailed");
			}
			Log.d(TAG, "End of consumption flow.");
			finish();
		}
	};
}

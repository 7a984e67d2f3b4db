/*
 * Receives Amazon in-app purchasing callbacks and drives the store's setup and purchase steps.
 * Once the SDK reports it is available, the observer records the sandbox flag and asks for the
 * user id. A successful user id leads to an item-data request for every ProjectData.IAB_SKU_IDS
 * entry, and that answer is turned into SKU objects for the backend's onPricelistArrived. Each
 * successful purchase is posted with its payload, user id and token to a payment server chosen by
 * the sandbox flag, where only a reply body of exactly "1" counts as success. Callback handling
 * runs in AsyncTasks and reports through ExtensionContext.backend.
 */
package com.belvatec.android.platforms;

import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.belvatec.android.ExtensionContext;
import com.belvatec.android.ProjectData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AmazonPurchaseObserver extends BasePurchasingObserver {
	public static final String TAG = ProjectData.LOG_TAG;
	
	private static final String PAYMENT_GATEWAY = "https://shop.example/payments/amazonstore/payment.php";
	private static final String PAYMENT_GATEWAY_TEST = "https://shop.example/payments/amazonstore/payment_dev.php";
	
	/**
	 * user_id is set by GetUserIdAsyncTask, and sandbox_mode is set by onSdkAvailable, which later
	 * picks the test gateway for purchases.
	 */
	private String user_id;
	private boolean sandbox_mode;

	private AmazonAppstore amazonstore() {
		return (AmazonAppstore)ExtensionContext.backend;
	}

	public AmazonPurchaseObserver() {
		// The base observer is built with the current activity, so ExtensionContext.current must
		// be set before construction.
		super(ExtensionContext.current.getActivity());
	}
	
	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
		this.sandbox_mode = isSandboxMode;
		// Requesting the user id is the first step of the chain that ends in onPricelistArrived.
		PurchasingManager.initiateGetUserIdRequest();
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
		Log.v(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
		Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
		Log.v(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());

		// Status handling runs on a background thread, and onPostExecute then continues on the UI
		// thread.
		new GetUserIdAsyncTask().execute(getUserIdResponse);
	}

	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
		Log.v(TAG, "onItemDataResponse recieved");
		Log.v(TAG, "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
		Log.v(TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());

		new ItemDataAsyncTask().execute(itemDataResponse);
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		Log.v(TAG, "onPurchaseResponse recieved");
		Log.v(TAG,"PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());

		new PurchaseAsyncTask().execute(purchaseResponse);
	}

	@Override
	public void onPurchaseUpdatesResponse(
			PurchaseUpdatesResponse purchaseUpdatesResponse) {
		// Purchase updates are only logged; no event is dispatched.
		Log.v(TAG, "onPurchaseUpdatesRecived recieved: Response -" + purchaseUpdatesResponse);
		Log.v(TAG, "PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
		Log.v(TAG, "RequestID:" + purchaseUpdatesResponse.getRequestId());
	}

	private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(GetUserIdResponse[] params) {
			GetUserIdResponse getUserIdResponse = params[0];

			Boolean success = false;
			if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
				user_id = getUserIdResponse.getUserId();
				Log.v(TAG, "onGetUserIdResponse: got user id: " + user_id);
				success = true;
			} else {				
				Log.v(TAG, "onGetUserIdResponse: Unable to get user ID.");
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// On success, every configured SKU id is requested at once. The ids are collected in a
			// set, so duplicate ids in IAB_SKU_IDS collapse into one.
			if (result) {
				Set<String> all_item_ids = new HashSet<String>();
				
				all_item_ids.addAll(Arrays.asList(ProjectData.IAB_SKU_IDS));

				PurchasingManager.initiateItemDataRequest(all_item_ids);
			} else {
				ExtensionContext.backend.onInappPurchaseSystemInitializationFailed("Problem getting user id");
			}
		}
	}

	private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> {

		@Override
		protected Void doInBackground(ItemDataResponse[] params) {
			ItemDataResponse itemDataResponse = params[0];

			// Only SUCCESSFUL fills the price list. The backend callbacks here run on the
			// background thread, not the UI thread.
			switch (itemDataResponse.getItemDataRequestStatus()) {
			case SUCCESSFUL:
				final Map<String, Item> raw_items = itemDataResponse.getItemData();

				final Map<String, SKU> raw_skulist = new HashMap<String, SKU>();
				
				for (final String key : raw_items.keySet()) {
					final Item item = raw_items.get(key);
					
					Log.v(TAG, String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
							item.getTitle(), item.getItemType(), item.getSku(), item.getPrice(), item.getDescription()));
					
					// Only the id, price text and description are copied, and the map key rather
					// than item.getSku() becomes the SKU id.
					SKU sku = new SKU();
					sku.id = key;
					sku.localized_price = item.getPrice();
					sku.description = item.getDescription();
					raw_skulist.put(sku.id, sku);
				}

				ExtensionContext.backend.onPricelistArrived(raw_skulist);
				
				break;
			case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
				for (final String s : itemDataResponse.getUnavailableSkus())
					Log.v(TAG, "Unavailable SKU:" + s);
				// falls through: unavailable SKUs are treated as a failure
			case FAILED:	
				ExtensionContext.backend.onInappPurchaseSystemInitializationFailed("SKU list retrieval failed");
				break;
			default:
				break;
			}

			return null;
		}
	}

	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(PurchaseResponse[] params) {
			PurchaseResponse purchaseResponse = params[0];
			
			Boolean result = false;
			switch (purchaseResponse.getPurchaseRequestStatus()) {
			case SUCCESSFUL:
				
				Receipt receipt = purchaseResponse.getReceipt();

				printReceipt(receipt);

				HttpClient httpclient = new DefaultHttpClient();
				// The test gateway is used in sandbox mode and the live one otherwise.
				HttpPost httppost = new HttpPost(sandbox_mode ? PAYMENT_GATEWAY_TEST : PAYMENT_GATEWAY);
				try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					nameValuePairs.add(new BasicNameValuePair("sku_id", receipt.getSku()));

					// The payload stored by purchaseItem under this request id is required.
					// Without it, the exception below jumps to the catch, which reports
					// "commitFailed: unknown request_id".
					final String devPayload = ExtensionContext.backend.processing_transactions.get(purchaseResponse.getRequestId());

					if(devPayload == null) {
						throw new Exception("unknown request_id");
					}					
					
					nameValuePairs.add(new BasicNameValuePair("dev_payload", devPayload));
					nameValuePairs.add(new BasicNameValuePair("amazon_user_id", purchaseResponse.getUserId()));
					nameValuePairs.add(new BasicNameValuePair("purchase_token", receipt.getPurchaseToken()));
					
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					
					HttpResponse response = httpclient.execute(httppost);
					
					HttpEntity resEntity = response.getEntity();
					// When the response has no entity, no event is dispatched for this purchase.
					if (resEntity != null) {
						String responseStr = EntityUtils.toString(resEntity);

						Log.d(TAG, "commitTransaction: result=" + responseStr);
						
						// The server must answer exactly "1". Any other body, including "1"
						// followed by a newline, is reported as invalidTransaction.
						if (responseStr != null && responseStr.equals("1")) {
							ExtensionContext.backend.onInappPurchaseSuccess(receipt.getSku());
						}
						else {
							ExtensionContext.backend.onInappPurchaseFailed("invalidTransaction");
						}
					}
					
				} catch (Exception e) {
					// Network, encoding and lookup errors all end here and become a commitFailed
					// event carrying the exception message.
					Log.e(TAG, "commitTransaction: " + e.getMessage());
					ExtensionContext.backend.onInappPurchaseFailed("commitFailed: " + e.getMessage());
				}
				
				// result is true even when the server rejected the purchase or the post failed,
				// because it reflects only the store's purchase status.
				result = true;
				break;

			// Items the user already owns dispatch no event.
			case ALREADY_ENTITLED:
				result = true;
				break;
			case FAILED:
				Log.v(TAG, "Purchase failed: " + purchaseResponse.getRequestId());				
				// The failure payload is the request id, not an error description.
				ExtensionContext.backend.onInappPurchaseFailed(purchaseResponse.getRequestId());

				
				break;
			case INVALID_SKU:
				Log.v(TAG, "Invalid SKU for request");				
				ExtensionContext.backend.onInappPurchaseFailed(purchaseResponse.getRequestId());
				break;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (result) {

			}
		}

	}

	private void printReceipt(final Receipt r) {
		final String receiptStatement = String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",
				r.getItemType(), r.getSku(), r.getSubscriptionPeriod());
		
		Log.v(TAG, receiptStatement);
	}
}

package com.belvatec.android.platforms;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service signed it: its JSON and the signature of that JSON.
 */
public class GooglePlayPurchase
{
	String mSku;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public GooglePlayPurchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		mSku = o.getString("productId");
		mToken = o.optString("token", o.optString("purchaseToken"));
		mSignature = signature;
	}

	public String getSku()
	{
		return mSku;
	}

	/** The token that consumePurchase takes. */
	public String getToken()
	{
		return mToken;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String getSignature()
	{
		return mSignature;
	}

	@Override
	public String toString()
	{
		return "PurchaseInfo:" + mOriginalJson;
	}
}

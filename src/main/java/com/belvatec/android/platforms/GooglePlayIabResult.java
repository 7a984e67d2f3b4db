package com.belvatec.android.platforms;

/**
 * The outcome of an in-app billing operation: the service's response code (0 is success) or one of
 * GooglePlayIabHelper's own negative codes, and a message.
 */
public class GooglePlayIabResult
{
	int mResponse;
	String mMessage;

	public GooglePlayIabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}

	public int getResponse()
	{
		return mResponse;
	}

	public String getMessage()
	{
		return mMessage;
	}

	public boolean isSuccess()
	{
		return mResponse == GooglePlayIabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	public String toString()
	{
		return "IabResult: " + getMessage();
	}
}

package com.belvatec.android.platforms;

/**
 *Encapsulates the error case in which an in-app billing operation was attempted but did not
 *result in a successful completion.
 */
public class GooglePlayIabException extends Exception
{
	GooglePlayIabResult mResult;

	public GooglePlayIabException(GooglePlayIabResult r)
	{
		// Builds the exception with no cause.
		this(r, null);
	}

	public GooglePlayIabException(int response, String message)
	{
		this(new GooglePlayIabResult(response, message));
	}

	/**
	 * All constructors end here. The exception message is the result's message, and the result is
	 * kept so callers can read its response code.
	 */
	public GooglePlayIabException(GooglePlayIabResult r, Exception cause)
	{
		super(r.getMessage(), cause);
		mResult = r;
	}

	public GooglePlayIabException(int response, String message, Exception cause)
	{
		this(new GooglePlayIabResult(response, message), cause);
	}

	/**Returns the GooglePlayIabResult (and therefore error code) that corresponds to this exception. */
	public GooglePlayIabResult getResult()
	{
		return mResult;
	}
}

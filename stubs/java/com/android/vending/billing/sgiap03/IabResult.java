// Stand-in for Google Play's in-app billing (version 3) helper result; billing is not rebuilt here.
package com.android.vending.billing.sgiap03;

public class IabResult
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;

	final int mResponse;
	final String mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess()
	{
		return mResponse == BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	public String toString()
	{
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}

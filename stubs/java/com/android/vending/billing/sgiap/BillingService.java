// Stand-in for Google Play's in-app billing (version 2) service; billing is not rebuilt here.
// Billing is supported, but nobody pays: a purchase ends CANCELED and a restore finds nothing,
// unless a test's own call has put the product in sPaidProducts.
package com.android.vending.billing.sgiap;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class BillingService
{
	public static final Set<String> sPaidProducts = new HashSet<String>();

	public class RequestPurchase
	{
		public final String mProductId;

		RequestPurchase(String productId)
		{
			mProductId = productId;
		}
	}

	public class RestoreTransactions
	{
	}

	/**
	 * setContext and unbind do nothing here, and no service connection is made. Answers go
	 * straight to ResponseHandler, whereas the in-app billing sample's service binds to the Play
	 * Store's billing service and unbinds from it.
	 */
	public void setContext(Context context)
	{
	}

	public boolean checkBillingSupported(final String type)
	{
		ResponseHandler.answer(new ResponseHandler.Answer() { public void to(PurchaseObserver o) { o.onBillingSupported(true, type); } });
		return true;
	}

	public boolean requestPurchase(final String productId, String type, final String developerPayload)
	{
		Log.i("BillingService", "purchase " + productId);
		final RequestPurchase request = new RequestPurchase(productId);
		final Consts.PurchaseState state = sPaidProducts.contains(productId) ? Consts.PurchaseState.PURCHASED : Consts.PurchaseState.CANCELED;
		final long time = System.currentTimeMillis();
		ResponseHandler.answer(new ResponseHandler.Answer() { public void to(PurchaseObserver o)
		{
			o.onRequestPurchaseResponse(request, Consts.ResponseCode.RESULT_OK);
			o.onPurchaseStateDBUpdate(state, productId, time, developerPayload);
			o.onPurchaseStateChange(state, productId, 1, time, developerPayload);
		} });
		return true;
	}

	public boolean restoreTransactions()
	{
		final RestoreTransactions request = new RestoreTransactions();
		final long time = System.currentTimeMillis();
		ResponseHandler.answer(new ResponseHandler.Answer() { public void to(PurchaseObserver o)
		{
			for (String productId : sPaidProducts)
			{
				o.onPurchaseStateDBUpdate(Consts.PurchaseState.PURCHASED, productId, time, null);
				o.onPurchaseStateChange(Consts.PurchaseState.PURCHASED, productId, 1, time, null);
			}
			o.onRestoreTransactionsResponse(request, Consts.ResponseCode.RESULT_OK);
		} });
		return true;
	}

	public void unbind()
	{
	}
}

// Stand-in for Google Play's in-app billing (version 2) purchase observer; billing is not rebuilt
// here. The store's answers reach the observer on its handler's thread.
package com.android.vending.billing.sgiap;

import android.app.Activity;
import android.os.Handler;

public abstract class PurchaseObserver
{
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler)
	{
		mHandler = handler;
	}

	void post(Runnable answer)
	{
		mHandler.post(answer);
	}

	public abstract void onBillingSupported(boolean supported, String type);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onPurchaseStateDBUpdate(Consts.PurchaseState purchaseState, String itemId, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

	public abstract void onMarketBillingServiceCrashed();

	public abstract void onMarketBillingServiceStateChanged(boolean connected);
}

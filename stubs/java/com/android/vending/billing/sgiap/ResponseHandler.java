// Stand-in for Google Play's in-app billing (version 2) response handler; billing is not rebuilt
// here. It passes the store's answers to the registered observers on their handlers' threads.
package com.android.vending.billing.sgiap;

import java.util.ArrayList;
import java.util.List;

public class ResponseHandler
{
	private static final List<PurchaseObserver> sObservers = new ArrayList<PurchaseObserver>();

	public static synchronized void register(PurchaseObserver observer)
	{
		sObservers.add(observer);
	}

	public static synchronized void unregister(PurchaseObserver observer)
	{
		sObservers.remove(observer);
	}

	interface Answer
	{
		void to(PurchaseObserver observer);
	}

	static synchronized void answer(final Answer answer)
	{
		for (final PurchaseObserver observer : sObservers)
		{
			observer.post(new Runnable() { public void run() { answer.to(observer); } });
		}
	}
}

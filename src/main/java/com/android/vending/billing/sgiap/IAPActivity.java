/*
 * Connects native code to Android in-app billing. Static entry points post numbered commands to a
 * shared Handler, which runs them against the current instance. Purchases and restores go through
 * BillingService, and product detail queries go through IabHelper. Billing callbacks reach the
 * inner purchase observer and become product/status pairs. These pairs go to an IAPObserver, or to
 * the native statusChanged when none is set. Initialise must run first, because every entry point
 * does nothing while instance is null, and purchase, query and restore also wait until billing is
 * reported supported.
 */
package com.android.vending.billing.sgiap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.vending.billing.sgiap03.IabHelper;
import com.android.vending.billing.sgiap03.IabResult;
import com.android.vending.billing.sgiap03.Inventory;
import com.android.vending.billing.sgiap03.SkuDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.StringDecoder;

public class IAPActivity extends SDLActivity
{
	static final boolean USE_NEW_API = true;

	/**
	 * Records the last kind of request, so that onPurchaseStateChange knows whether to report a
	 * finished purchase.
	 */
	private enum actionType {
		ACTION_NONE,
		ACTION_PURCHASE,
		ACTION_RESTORE,
	};

	/**
	 * IAPPurchase and IAPRestore set this before checking for billing support, so it changes even
	 * when no command is posted.
	 */
	static actionType action = actionType.ACTION_NONE;
	/**
	 * Set by Initialise to the object it runs on; the static entry points and the command handler
	 * act only on this object.
	 */
	private static IAPActivity instance = null;
	private static Activity mActivity = null;

	/**
	 * Each command id travels in Message.arg1, and its string payload travels in Message.obj.
	 */
	static final int COMMAND_INIT = 1;
	static final int COMMAND_TERMINATE = 2;
	static final int COMMAND_PURCHASE = 3;
	static final int COMMAND_RESTORE = 4;
	static final int COMMAND_SENDMESSAGE = 5;
	static final int COMMAND_QUERYINFO = 6;
	static final int COMMAND_DELAYEDRESTOREFINISHED = 7;

	/**
	 * The no-argument Handler binds to the looper of the thread that initialises this class, so
	 * commands run one at a time in posting order.
	 */
	static Handler commandHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.arg1)
			{
				case COMMAND_INIT:
				{
					if (instance != null) { instance.Init(); }
					break;
				}
				case COMMAND_TERMINATE:
				{
					if (instance != null)
					{
						instance.unregisterHandler();
						if (instance.serviceBound) { instance.mBillingService.unbind(); }
						// Cleared after unbinding, so a second terminate does not unbind the
						// service again.
						instance.serviceBound = false;

						// dispose of the old helper before dropping it
						if (instance.mHelper != null) { instance.mHelper.dispose(); }
						instance.mHelper = null;
					}
					break;
				}
				case COMMAND_PURCHASE:
				{
					if (instance != null)
					{
						instance.mBillingService.requestPurchase((String)msg.obj, "inapp", null);
					}
					break;
				}
				case COMMAND_RESTORE:
				{
					if (instance != null)
					{
						instance.mBillingService.restoreTransactions();
					}
					break;
				}
				case COMMAND_QUERYINFO:
				{
					if (instance != null)
					{
						synchronized (instance)
						{
							// Each list is appended with a leading comma, and doQuery drops the
							// empty pieces. For example, "" plus "a,b" gives ",a,b", which splits
							// to "", "a" and "b", so only a and b are queried.
							instance.mQueryInfoRequests += "," + msg.obj;
						}
						// If a query is already running, doQuery does nothing; the appended ids
						// wait until the inventory listener calls doQuery again.
						instance.doQuery();
					}
					break;
				}
				case COMMAND_SENDMESSAGE:
				{
					String[] strings = ((String)msg.obj).split(":");
					// Only payloads that split into exactly two colon-separated parts reach the
					// observer.
					if (strings.length == 2 && instance.mObserver != null)
					{
						instance.mObserver.IAPMessageReceived(strings[0], strings[1]);
					}
					break;
				}
				case COMMAND_DELAYEDRESTOREFINISHED:
				{
					if (instance != null)
					{
						// Arrives 200 ms after a successful restore response, as scheduled by
						// onRestoreTransactionsResponse.
						instance.sendStatusMessage("restore", "FINISHED", false);
					}
					break;
				}
			}
		}
	};

	static final private String TAG = "IAPActivity";
	static final private String DB_INITIALIZED = "db_initialized";

	private BillingService mBillingService;
	private IAPPurchaseObserver mIAPPurchaseObserver;
	private IAPObserver mObserver;
	private Handler mHandler;
	private boolean responseHandlerRegistered = false;
	private boolean billingSupported = false;
	/**
	 * Assumed true from the moment Initialise creates the billing service, so that terminate
	 * unbinds it.
	 */
	private boolean serviceBound = true;

	IabHelper mHelper = null;
	boolean mIAPv3Initialised = false;
	/**
	 * Comma-joined product ids waiting for the next inventory query.
	 */
	String mQueryInfoRequests = "";
	/**
	 * Ids of the query currently running; a non-empty list means a query is in flight.
	 */
	List<String> mQueryList = new ArrayList<String>();

	/**
	 * Starts a query only when none is running, a helper exists and setup has finished. It moves
	 * the pending ids into mQueryList and clears the pending string; if no ids were pending, the
	 * list stays empty and no query starts.
	 */
	void doQuery()
	{
		synchronized (this)
		{
			if (mQueryList.isEmpty() && mHelper != null && mIAPv3Initialised)
			{
				if (mQueryInfoRequests != null && mQueryInfoRequests.length() > 0)
				{
					String[] elements = mQueryInfoRequests.split(",");
					for (int i=0;i<elements.length;i++)
					{
						String prod = elements[i];
						if (prod != null && prod.length() > 0)
						{
							mQueryList.add(prod);
						}
					}
				}
				mQueryInfoRequests = "";

				if (true == USE_NEW_API)
				{
					if (!mQueryList.isEmpty()) { mHelper.queryInventoryAsync(true, mQueryList, mGotInventoryListener); }
				}
			}
		}
	}

	/**
	 * On success, sends a DESCRIPTION status for each queried id that has details, formatted as
	 * "id:p:price:t:title:d:description". It then clears the list and calls doQuery to start any
	 * ids queued in the meantime. On failure, mQueryList keeps its ids, and doQuery starts nothing
	 * while the list is non-empty.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			Log.d(TAG, "Query inventory finished.");

			if (result.isFailure())
			{
				Log.e(TAG, "Failed to query inventory: " + result);
			}
			else
			{
				synchronized (this)
				{
					Iterator<String> iterator = mQueryList.iterator();
					while (iterator.hasNext())
					{
						String product = iterator.next();
						SkuDetails skud = inventory.getSkuDetails(product);
						if (skud != null) { sendStatusMessage(product + ":p:" +skud.getPrice() + ":t:" + skud.getTitle() + ":d:" + skud.getDescription(), "DESCRIPTION", false); }
					}
					mQueryList.clear();
				}

				doQuery();

				Log.d(TAG, "Query inventory was successful.");
			}
		}
	};

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returns false when no helper exists, so onActivityResult falls back to the default
		// handling.
		return (mHelper != null) ? mHelper.handleActivityResult(requestCode, resultCode, data) : false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		if (!handleActivityResult(requestCode, resultCode, data))
		{
			// Not handled by the helper, so use the default handling
			super.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * Registers the response handler and asks the service whether "inapp" billing is supported;
	 * the answer arrives in onBillingSupported. It then builds the helper with the public key,
	 * which must already be set by readKey or IAPSetConfigParam. When setup succeeds, it marks the
	 * helper ready and runs any queued queries.
	 */
	private void Init()
	{
		registerHandler();
		mBillingService.checkBillingSupported("inapp");

		if (USE_NEW_API)
		{
			mHelper = new IabHelper(mActivity, Security.base64EncodedPublicKey);
			mHelper.enableDebugLogging(false);

			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
				public void onIabSetupFinished(IabResult result)
				{
					Log.d(TAG, "Setup finished.");

					if (!result.isSuccess())
					{
						// Oh noes, there was a problem.
						Log.e(TAG, "Problem setting up in-app billing: " + result);
					}
					else
					{
						synchronized (this)
						{
							mIAPv3Initialised = true;
						}
						doQuery();
					}
				}
			});
		}
	}

	public static void IAPInit()
	{
		// Posted rather than run directly, so Init runs on the command handler's thread.
		if (instance != null) { sendCommand(COMMAND_INIT, "", 0); }
	}

	public static void IAPTerminate()
	{
		if (instance != null) { sendCommand(COMMAND_TERMINATE, "", 0); }
	}

	public static void IAPSetConfigParam(String param, String value)
	{
		// Only "publickey" is recognised, and it is applied only while the key is still empty, so
		// a key already loaded by readKey takes precedence.
		if (param.equals("publickey"))
		{
			if (Security.base64EncodedPublicKey.length() == 0) { Security.base64EncodedPublicKey = value; }
		}
	}


	public static void IAPPurchase(String product)
	{
		action = actionType.ACTION_PURCHASE;
		if (instance != null && instance.billingSupported) { sendCommand(COMMAND_PURCHASE, product, 0); }
	}

	public static void IAPQueryInfo(String productlist)
	{
		if (instance != null && instance.billingSupported) { sendCommand(COMMAND_QUERYINFO, productlist, 0); }
	}

	public static void IAPRestore()
	{
		action = actionType.ACTION_RESTORE;
		if (instance != null && instance.billingSupported) { sendCommand(COMMAND_RESTORE, "", 0); }
	}

	/**
	 * Reads the first line of the asset file and decodes it with StringDecoder. It sets the key
	 * only when the result is non-empty; an IOException leaves the key unchanged.
	 */
	public void readKey()
	{
		try
		{
			InputStream is = mActivity.getAssets().open("iapkey.txt");

			BufferedReader reader = new BufferedReader(new InputStreamReader(is));

			String line = reader.readLine();
			StringDecoder dec = new StringDecoder();
			String key = dec.decode(line, 0);
			if (key.length() > 0) { Security.base64EncodedPublicKey = key; }

			if (is != null)
			{
				is.close();
			}
		}
		catch (IOException e)
		{
		}
	}


	/**
	 * Resets all billing and query state and makes this object the current instance. The helper is
	 * created later, in Init.
	 */
	public void Initialise(Activity context, IAPObserver observer)
	{
		instance = this;
		responseHandlerRegistered = false;
		billingSupported = false;
		serviceBound = true;

		mActivity = context;
		mObserver = observer;
		mHandler = new Handler();
		mIAPPurchaseObserver = new IAPPurchaseObserver(mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(context);

		// Reset any previous setup
		mHelper = null;
		mIAPv3Initialised = false;
		mQueryInfoRequests = "";
		mQueryList.clear();

		readKey();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Passing a null observer sends every status to the native statusChanged.
		Initialise(this, null);
		initIAPFunctionPointers();
	}

	/**
	 * Idempotent: the observer is registered with ResponseHandler at most once until
	 * unregisterHandler runs.
	 */
	public void registerHandler()
	{
		if (!responseHandlerRegistered) { ResponseHandler.register(mIAPPurchaseObserver); }
		responseHandlerRegistered = true;
	}

	public void unregisterHandler()
	{
		if (responseHandlerRegistered) { ResponseHandler.unregister(mIAPPurchaseObserver); }
		responseHandlerRegistered = false;
	}

	/**
	 * With an observer, immediate delivery calls IAPCommandReceived on the current thread;
	 * otherwise the status is posted as "product:status" and arrives later through
	 * IAPMessageReceived. Without an observer, statusChanged is called at once whatever the value
	 * of immediate.
	 */
	private void sendStatusMessage(String product, String status, boolean immediate)
	{
		if (mObserver != null)
		{
			if (immediate) { mObserver.IAPCommandReceived(product, status); }
			else { sendCommand(COMMAND_SENDMESSAGE, product + ":" + status, 0); }
		}
		else { statusChanged(product, status); }
	}

	/**
	 * A {@link PurchaseObserver} that receives the billing service callbacks
	 * and passes them on as status messages.
	 */
	private class IAPPurchaseObserver extends PurchaseObserver
	{
		public IAPPurchaseObserver(Handler handler)
		{
			super(mActivity, handler);
		}

		@Override
		public void onBillingSupported(boolean supported, String type)
		{
			Log.i(TAG, "supported: " + supported);

			// A null type counts as "inapp", and "subs" is ignored. If billing is unsupported, no
			// message is sent and billingSupported stays false.
			if (type == null || type.equals("inapp"))
			{
				if (supported)
				{
					billingSupported = true;
					sendStatusMessage("iap", "INITIALISED", false);
				}
			}
			else if (type.equals("subs"))
			{
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload)
		{
			Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

			if (developerPayload == null) { logProductActivity(itemId, purchaseState.toString()); }
			else { logProductActivity(itemId, purchaseState + "\n\t" + developerPayload); }

			// Only a pending purchase is reported here; restore completion comes from the delayed
			// restore command instead.
			switch (action)
			{
				default:
				case ACTION_NONE:
				{
					break;
				}
				case ACTION_PURCHASE:
				{
					sendStatusMessage("purchase", "FINISHED", false);
					break;
				}
				case ACTION_RESTORE:
				{
					break;
				}
			}
		}

		/**
		 * Called when an in-app billing purchase state was changed due to a database update.
		 */
		@Override
		public void onPurchaseStateDBUpdate(Consts.PurchaseState purchaseState, String itemId, long purchaseTime, String developerPayload)
		{
			// Sent immediately, so an observer receives it on the callback's thread.
			sendStatusMessage(itemId, purchaseState.toString(), true);
		}

		/**
		 * Called when a purchase request is answered
		 */
		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode)
		{
			Log.d(TAG, request.mProductId + ": " + responseCode);

			if (responseCode == Consts.ResponseCode.RESULT_OK)
			{
				Log.i(TAG, "purchase was successfully sent to server");
				logProductActivity(request.mProductId, "sending purchase request");
			}
			else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)
			{
				Log.i(TAG, "user canceled purchase");
				logProductActivity(request.mProductId, "dismissed purchase dialog");
				sendStatusMessage("purchase", "DISMISSED", false);
			}
			else
			{
				Log.i(TAG, "purchase failed");
				logProductActivity(request.mProductId, "request purchase returned " + responseCode);
				sendStatusMessage("purchase", "FAILED", false);
			}
		}

		/**
		 * Called when a "restore" request is acknowledged by Android Market.
		 */
		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode)
		{
			switch(responseCode)
			{
				case RESULT_OK:
					Log.d(TAG, "completed RestoreTransactions request");
					break;
				default:
				case RESULT_USER_CANCELED:
					Log.d(TAG, "RestoreTransactions error: " + responseCode);
					break;
			}

			// On success, FINISHED is scheduled 200 ms later through the command handler rather
			// than sent at once; any other response code reports FAILED.
			if (responseCode == Consts.ResponseCode.RESULT_OK)
			{
				sendCommand(COMMAND_DELAYEDRESTOREFINISHED, "", 200);
			}
			else { sendStatusMessage("restore", "FAILED", false); }
		}

		@Override
		public void onMarketBillingServiceCrashed()
		{
			sendStatusMessage("service", "CRASHED", false);
		}

		@Override
		public void onMarketBillingServiceStateChanged(boolean connected)
		{
			// Reports CONNECTED or DISCONNECTED under the product name "service".
			sendStatusMessage("service", connected ? "CONNECTED" : "DISCONNECTED", false);
		}

	}

	public static native void statusChanged(String status, String extra);
	public static native void initIAPFunctionPointers();

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Posts terminate, which unregisters the handler, unbinds the service and disposes of the
		// helper.
		IAPTerminate();
	}

	private void logProductActivity(String product, String activity)
	{
		Log.v(TAG, product + " : " + activity);
	}

	private static void sendCommand(int msgid, Object message, long delay)
	{
		Message msg = commandHandler.obtainMessage();
		msg.arg1 = msgid;
		msg.obj = message;

		// A delay of zero or less posts the message at once.
		if (delay > 0) commandHandler.sendMessageDelayed(msg, delay);
		else commandHandler.sendMessage(msg);
	}
}

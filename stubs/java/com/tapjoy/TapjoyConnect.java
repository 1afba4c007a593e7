// Stand-in for the Tapjoy SDK; ad services are not rebuilt here. It logs what it is asked.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect
{
	private static TapjoyConnect sInstance = null;

	public static void requestTapjoyConnect(Context context, String appId, String secretKey)
	{
		Log.i("TapjoyConnect", "connect " + appId);
		sInstance = new TapjoyConnect();
	}

	public static TapjoyConnect getTapjoyConnectInstance()
	{
		return sInstance;
	}

	public void actionComplete(String actionId)
	{
		Log.i("TapjoyConnect", "action complete " + actionId);
	}
}

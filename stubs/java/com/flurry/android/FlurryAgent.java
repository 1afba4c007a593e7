// Stand-in for the Flurry analytics SDK; analytics is not rebuilt here. It logs what it is asked.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Nothing is queued or sent to Flurry's servers, as the SDK does; only the log line remains.
 */
public class FlurryAgent
{
	static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey)
	{
		Log.i(TAG, "start session " + apiKey);
	}

	public static void onEndSession(Context context)
	{
		Log.i(TAG, "end session");
	}

	public static void logEvent(String eventId)
	{
		Log.i(TAG, "event " + eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters)
	{
		Log.i(TAG, "event " + eventId + " " + parameters);
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed)
	{
		Log.i(TAG, (timed ? "timed event " : "event ") + eventId + " " + parameters);
	}

	public static void endTimedEvent(String eventId)
	{
		Log.i(TAG, "end timed event " + eventId);
	}
}

// Stand-in for the PlayHaven SDK's content request; ad services are not rebuilt here. It logs
// what it is asked.
package com.playhaven.src.publishersdk.content;

import android.app.Activity;
import android.util.Log;

public class PHPublisherContentRequest
{
	final String mPlacement;

	public PHPublisherContentRequest(Activity activity, String placement)
	{
		mPlacement = placement;
	}

	public void preload()
	{
		Log.i("PHPublisherContentRequest", "preload " + mPlacement);
	}

	public void send()
	{
		Log.i("PHPublisherContentRequest", "send " + mPlacement);
	}
}

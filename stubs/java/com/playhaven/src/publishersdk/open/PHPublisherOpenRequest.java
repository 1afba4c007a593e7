// Stand-in for the PlayHaven SDK's session-open request; ad services are not rebuilt here. It
// logs what it is asked.
package com.playhaven.src.publishersdk.open;

import android.content.Context;
import android.util.Log;

import com.playhaven.src.common.PHConfig;

public class PHPublisherOpenRequest
{
	public PHPublisherOpenRequest(Context context)
	{
	}

	public void send()
	{
		Log.i("PHPublisherOpenRequest", "open " + PHConfig.token);
	}
}

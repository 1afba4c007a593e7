// Stand-in for the AdWhirl SDK's banner layout; ad services are not rebuilt here. It logs what it
// is asked, and with a key it shows one plain ad as its child.
package com.adwhirl;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdWhirlLayout extends FrameLayout
{
	public interface AdWhirlInterface
	{
		void adWhirlGeneric();
	}

	public AdWhirlLayout(Activity context, String keyAdWhirl)
	{
		super(context);
		Log.i("AdWhirlLayout", "key " + keyAdWhirl);
		if (keyAdWhirl != null && keyAdWhirl.length() > 0)
		{
			TextView ad = new TextView(context);
			ad.setText("AdWhirl");
			ad.setTextColor(Color.WHITE);
			ad.setBackgroundColor(Color.rgb(0x20, 0x80, 0x40));
			addView(ad);
		}
	}

	public void setAdWhirlInterface(AdWhirlInterface i)
	{
	}

	public void setMaxWidth(int width)
	{
	}

	public void setMaxHeight(int height)
	{
	}
}

// Stand-in for the AdMob SDK's banner view; ad services are not rebuilt here. It logs what it is
// asked, and a load answers with a plain house-coloured ad of the banner's size.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout implements Ad
{
	final AdSize mAdSize;
	final String mAdUnitId;
	AdListener mAdListener;

	public AdView(Activity activity, AdSize adSize, String adUnitId)
	{
		super(activity);
		mAdSize = adSize;
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener)
	{
		mAdListener = adListener;
	}

	public void loadAd(AdRequest adRequest)
	{
		Log.i("AdView", "loadAd " + mAdUnitId + " test devices " + adRequest.mTestDevices);
		TextView ad = new TextView(getContext());
		ad.setText("AdMob");
		ad.setTextColor(Color.WHITE);
		ad.setBackgroundColor(Color.rgb(0x20, 0x60, 0xA0));
		float density = getResources().getDisplayMetrics().density;
		removeAllViews();
		addView(ad, new LayoutParams((int)(mAdSize.mWidth * density), (int)(mAdSize.mHeight * density)));
		if (mAdListener != null) mAdListener.onReceiveAd(this);
	}

	public void destroy()
	{
		Log.i("AdView", "destroy");
	}
}

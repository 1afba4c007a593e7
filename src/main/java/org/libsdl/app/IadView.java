package org.libsdl.app;

import android.app.Activity;
import android.graphics.Canvas;

import com.google.ads.AdSize;
import com.google.ads.AdView;

// An AdMob banner that AdManager can keep from drawing while it slides or waits for an ad
public class IadView extends AdView
{
    public boolean enabledraw = false;

    public IadView(Activity activity, AdSize adSize, String adUnitId)
    {
        super(activity, adSize, adUnitId);
    }

    @Override
    public void draw(Canvas canvas)
    {
        if(enabledraw)
            super.draw(canvas);
    }
}

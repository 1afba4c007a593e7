package org.libsdl.app;

import android.app.Activity;
import android.graphics.Canvas;

import com.adwhirl.AdWhirlLayout;

// An AdWhirl banner that AdManager can keep from drawing while it slides or waits for an ad
public class IAdWhirlLayout extends AdWhirlLayout
{
    public boolean enabledraw = false;

    public IAdWhirlLayout(Activity context, String keyAdWhirl)
    {
        super(context, keyAdWhirl);
    }

    @Override
    public void draw(Canvas canvas)
    {
        if(enabledraw)
            super.draw(canvas);
    }
}

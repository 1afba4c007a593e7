package org.libsdl.app;

import android.content.Context;
import android.graphics.Canvas;
import android.webkit.WebView;

// The house-ad banner that AdManager can keep from drawing while it slides or loads
public class IWebView extends WebView
{
    public boolean enabledraw = false;

    public IWebView(Context context)
    {
        super(context);
    }

    @Override
    public void draw(Canvas canvas)
    {
        if(enabledraw)
            super.draw(canvas);
    }
}

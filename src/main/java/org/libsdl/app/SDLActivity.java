package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * The Java side of the SDL engine: the running activity that the native game and the Java glue
 * (PlatformUtils, AdManager, SocialManager) share.
 */
public class SDLActivity extends Activity
{
    private static SDLActivity mSingleton = null;

    // Hands the wallpaper's horizontal and vertical offsets (0..1) to the native renderer
    public static native void onNativeOffsetsChanged(float x, float y);

    public static Context getContext()
    {
        return mSingleton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mSingleton  = this;

        FrameLayout layout = new FrameLayout(this);
        setContentView(layout);

        PlatformUtils.initialise(this);
        AdManager.initialise(this, layout);
        SocialManager.initialise(this, layout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        PlatformUtils.onActivityResult(requestCode, resultCode, data);
        SocialManager.onActivityResult(requestCode, resultCode, data);
    }
}

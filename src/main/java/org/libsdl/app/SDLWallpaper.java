package org.libsdl.app;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * The Java side of the SDL live wallpaper: keeps the visibility and the surface size, and hands
 * the home screen's offsets to the native renderer while mEnableOffset is set.
 */
public abstract class SDLWallpaper extends WallpaperService
{
    protected boolean   mVisible        = false;
    protected boolean   mEnableOffset   = false;

    protected void onWallpaperVisibilityChanged(boolean visible)
    {
        mVisible    = visible;
    }

    public class SDLEngine extends Engine
    {
        protected int   mSurfaceWidth   = 0;
        protected int   mSurfaceHeight  = 0;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder)
        {
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(true);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            super.onSurfaceChanged(holder, format, width, height);
            mSurfaceWidth   = width;
            mSurfaceHeight  = height;
        }

        @Override
        public void onVisibilityChanged(boolean visible)
        {
            onWallpaperVisibilityChanged(visible);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset)
        {
            if(mEnableOffset)
                SDLActivity.onNativeOffsetsChanged(xOffset, yOffset);
        }
    }
}

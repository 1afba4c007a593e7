/*
 * Runs a live wallpaper on the SDL wallpaper base and, when a sweep time is set, drives a slow
 * back-and-forth parallax offset into native code. A static handler ticks about every 16 ms while
 * the wallpaper is visible. Each tick advances a phase and passes 0.5·sin(phase)+0.5 to
 * SDLActivity.onNativeOffsetsChanged. The handler stops rescheduling itself when hidden or when
 * sweeping is off, and startTimer restarts it. Preferences are read on create and again on every
 * change, so edits made in the settings screen reach setPreferences at once; the engine opens that
 * screen on a quick double tap.
 */
package com.caltato.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.libsdl.app.AdManager;
import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLWallpaper;

public class wallpaperparallaxActivity extends SDLWallpaper implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Double-tap limits: a tap must come within 600 ms of the previous tap, each press must last
     * under 150 ms, and the finger may drift at most 5% of the surface diagonal.
     */
    static final long           MAX_DOUBLE_TAP_INTERVAL     = 600;
    static final long           MAX_TAP_TIME                = 150;
    static final float          MAX_DOUBLE_TAP_DISTANCE     = 0.05f;
    /**
     * True while a tick message is queued; the handler clears it when it stops rescheduling, so
     * startTimer never starts a second chain.
     */
    boolean     mTimerRunning   = false;

    /**
     * Gives the static handler the live service; set in onCreate and nulled in onDestroy, so ticks
     * after destruction do nothing.
     */
    static wallpaperparallaxActivity instance;

    /**
     * Sweep speed scale, where 0 disables sweeping. Each tick adds 0.016666/mSweepTime radians, so
     * with the default 20 the phase grows about 0.05 rad per second and a full cycle takes roughly
     * 126 s.
     */
    static float mSweepTime = 0.0f;
    /**
     * Current phase in radians, kept in [0, 2π) by the wrap in the handler.
     */
    float   mOffsetTime     = 0.0f;

    static boolean mEnableDoubleTap = true;

    static
    {
        System.loadLibrary( "SDL2_image" );
        System.loadLibrary( "SDL2_mixer" );
        System.loadLibrary( "SDL2_net" );
        System.loadLibrary( "SDL_ffmpeg" );
        System.loadLibrary( "wallpaperparallax" );

        // Default used until preferences load; it is also the fallback passed to getInt when
        // keySweepTime is absent.
        mSweepTime = 20f;

        timerHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                if( instance != null )
                {
                    float sweepTime = mSweepTime;

                    // Ends the chain when sweeping is off or the wallpaper is hidden; the else
                    // branch clears mTimerRunning so a later startTimer can restart it.
                    if( sweepTime > 0.0f && instance.mVisible )
                    {
                        // Taken before the work, so the next tick is scheduled 16 ms after this
                        // one began, giving about 60 ticks a second.
                        long    actt = SystemClock.uptimeMillis();

                        // Executed about 60 times a second
                        instance.mOffsetTime += 0.016666 / sweepTime;
                        if( instance.mOffsetTime > ( 2.0f * Math.PI ) )
                            instance.mOffsetTime -= ( 2.0f * Math.PI );


                        // Maps the sine into 0 to 1 horizontally with vertical fixed at 0; phase 0
                        // gives 0.5 and phase π/2 gives 1.
                        SDLActivity.onNativeOffsetsChanged( ( float )( 0.5f * Math.sin( instance.mOffsetTime ) + 0.5f ), 0.0f );

                        Message newmsg  = timerHandler.obtainMessage();
                        timerHandler.sendMessageAtTime( newmsg, actt + 16 );
                    }
                    else
                        instance.mTimerRunning  = false;
                }
            }
        };
    }

    /**
     * Has no initializer, so the handler assigned in the static block above is kept.
     */
    static Handler  timerHandler;

    @Override
    public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key )
    {
        setPreferences( sharedPreferences );
    }

    public void onCreate()
    {
        super.onCreate();

        instance    = this;

        SharedPreferences   prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        prefs.registerOnSharedPreferenceChangeListener( this );
        setPreferences( prefs );

        AdManager.initialiseFromJava( getApplicationContext(), null );
    }

    public void onDestroy()
    {
        instance    = null;

        // Stop listening for key changes
        SharedPreferences   prefs   = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        prefs.unregisterOnSharedPreferenceChangeListener( this );

        super.onDestroy();
    }

    /**
     * The sweep value is read as an int and then clamped: anything above 30 becomes 0, which stops
     * sweeping. mEnableOffset is true only when sweeping is off. Ends by restarting the tick chain
     * if it was idle.
     */
    public void setPreferences( SharedPreferences prefs )
    {
        mSweepTime      = prefs.getInt( "keySweepTime", ( int )mSweepTime );
        mEnableDoubleTap    = prefs.getBoolean( "keyDoubleTap", true );

        // This is too slow
        if( mSweepTime > 30f )
            mSweepTime  = 0.0f;

        mEnableOffset   = ( mSweepTime == 0.0f );

        startTimer();
    }

    /**
     * Restarts ticking on becoming visible; a tick posted while hidden just clears mTimerRunning.
     */
    protected void onWallpaperVisibilityChanged( boolean visible )
    {
         super.onWallpaperVisibilityChanged( visible );
         startTimer();
    }

    /**
     * Posts an immediate tick only when no chain is running; from there the handler reschedules
     * itself.
     */
    public void startTimer()
    {
        if( !mTimerRunning )
        {
            Message msg = timerHandler.obtainMessage();
            timerHandler.sendMessage( msg );
            mTimerRunning = true;
        }
    }

    @Override
    public WallpaperService.Engine onCreateEngine()
    {
        return new wallpaperparallaxEngine();
    }

    class wallpaperparallaxEngine extends SDLWallpaper.SDLEngine
    {
        wallpaperparallaxEngine()
        {
            super();
        }

        long            lastdown        = 0;
        long            lasttap         = 0;
        float           lastdownx;
        float           lastdowny;

        public void onTouchEvent( MotionEvent event )
        {
            super.onTouchEvent( event );

            // Preview instances ignore taps, so only the applied wallpaper opens settings on a
            // double tap.
            if( !this.isPreview() )
            {
                if( mEnableDoubleTap )
                {
                // A nonzero pointer index means another finger is involved; any multi-touch resets
                // both timestamps so it cannot count as a tap.
                int index               = ( event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK ) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                if( index != 0 )
                {
                    lastdown    = 0;
                    lasttap     = 0;

                    return;
                }

                long    time    = SystemClock.uptimeMillis();
                int     action  = event.getActionMasked();

                switch( action )
                {
                case MotionEvent.ACTION_DOWN:
                    lastdown     = time;
                    lastdownx    = event.getX( 0 );
                    lastdowny    = event.getY( 0 );
                    break;

                // In this case a tap is released too
                case MotionEvent.ACTION_UP:
                    // Released within the max tap time
                    if( lastdown > 0 && ( time - lastdown < MAX_TAP_TIME )  )
                    {
                        // Two sucessive taps
                        if( lasttap > 0 && ( time - lasttap < MAX_DOUBLE_TAP_INTERVAL ) )
                        {
                            // Started with plain startActivity, not for a result, so the settings
                            // screen sees no calling activity and its launcher entry opens the
                            // launcher. NEW_TASK is needed because this starts from a service
                            // context.
                            Intent intent = new Intent( wallpaperparallaxActivity.instance.getApplicationContext(), wallpaperparallaxSettingsActivity.class );
                            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );

                            try
                            {
                                startActivity( intent );
                            }catch( Exception e )
                            {
                            }
                        }

                        // Recorded even after a double tap, so a third quick tap within 600 ms
                        // opens settings again.
                        lasttap         = time;
                    }

                    lastdown    = 0;
                    break;

                case MotionEvent.ACTION_MOVE:
                        // Compares squared distances to avoid a square root. On a 1080 by 1920
                        // surface the diagonal is about 2203 px, so moving more than about 110 px
                        // from the down point cancels both the press and any pending tap.
                        float diag2 = ( mSurfaceWidth * mSurfaceWidth ) + ( mSurfaceHeight * mSurfaceHeight );
                        float posx  = event.getX( 0 );
                        float posy  = event.getY( 0 );
                        float dx    = posx - lastdownx;
                        float dy    = posy - lastdowny;
                        float d2    = dx * dx + dy * dy;
                        if( d2 > ( MAX_DOUBLE_TAP_DISTANCE * diag2 * MAX_DOUBLE_TAP_DISTANCE ) )
                        {
                            lastdown    = 0;
                            lasttap     = 0;
                        }
                        break;
                }

                }
            }
        }
    }
}

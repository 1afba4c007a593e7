/*
 * Robolectric tests of the wallpaper service's engine. prefs() saves the sweep time and the
 * double-tap switch, and start() creates the service and engine, fakes the system wrapper that
 * answers isPreview, and sizes the surface to 1000 x 1000. Tests then drive visibility, offset and
 * touch calls, and read the offsets recorded in ShadowSDLActivity.offsets, comparing them with
 * sweep(). Activities the engine starts are read from the application's shadow.
 */
package com.caltato.app;

import static com.caltato.app.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLWallpaper;
import org.libsdl.nativeengine.ShadowSDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import sun.misc.Unsafe;

@RunWith( RobolectricTestRunner.class )
public class WallpaperTest
{
    wallpaperparallaxActivity service;
    WallpaperService.Engine engine;

    @Before
    public void setUp()
    {
        // The offsets list is static, so it would otherwise carry entries from earlier tests.
        ShadowSDLActivity.offsets.clear();
    }

    void prefs( int sweepTime, boolean doubleTap )
    {
        // commit() writes synchronously, so the values are stored before start() creates the
        // service.
        PreferenceManager.getDefaultSharedPreferences( RuntimeEnvironment.getApplication() ).edit()
                .putInt( "keySweepTime", sweepTime ).putBoolean( "keyDoubleTap", doubleTap ).commit();
    }

    // Starts the service and its engine as the system does, on a 1000 x 1000 surface
    void start( boolean preview ) throws Exception
    {
        service = Robolectric.setupService( wallpaperparallaxActivity.class );
        engine  = service.onCreateEngine();

        // The system's engine wrapper, which says whether this is a preview; its constructor needs the system
        Field unsafe = Unsafe.class.getDeclaredField( "theUnsafe" );
        // allocateInstance builds the wrapper without running its constructor. The engine's
        // isPreview reads mIsPreview from the wrapper stored in mIWallpaperEngine.
        unsafe.setAccessible( true );
        Object wrapper = ( ( Unsafe )unsafe.get( null ) ).allocateInstance( Class.forName( "android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper" ) );
        ReflectionHelpers.setField( wrapper, "mIsPreview", preview );
        ReflectionHelpers.setField( engine, "mIWallpaperEngine", wrapper );

        engine.onCreate( null );
        // The 1000 x 1000 size gives the 1414 px diagonal that the touch-distance checks below
        // rely on.
        engine.onSurfaceChanged( null, 0, 1000, 1000 );
    }

    @Test
    public void startsWithTheSavedPreferencesAndCreatesItsEngine() throws Exception
    {
        prefs( 10, false );
        start( false );
        assertEquals( 10f, wallpaperparallaxActivity.mSweepTime, 0f );
        assertFalse( wallpaperparallaxActivity.mEnableDoubleTap );
        assertTrue( engine instanceof SDLWallpaper.SDLEngine );
        int windowFlags = ReflectionHelpers.getField( engine, "mWindowFlags" );
        // FLAG_NOT_TOUCHABLE must be clear, or the engine would get no touches and double tap
        // could never open settings.
        assertEquals( 0, windowFlags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE );
    }

    static float sweep( int tick, float sweepTime )
    {
        // Gives a value between 0 and 1. For example, tick 1 with sweep time 20 gives
        // 0.5·sin(0.0008333) + 0.5 ≈ 0.500417.
        return ( float )( 0.5f * Math.sin( tick * 0.016666 / sweepTime ) + 0.5f );
    }

    @Test
    public void sweepsWhileVisibleAndStopsWhileHidden() throws Exception
    {
        prefs( 20, true );
        start( false );
        engine.onVisibilityChanged( true );
        idle( 160 );
        int sent = ShadowSDLActivity.offsets.size();
        // The test expects 9 to 11 offsets from idle(160).
        assertTrue( sent >= 9 && sent <= 11 );
        // The first offset matches tick 1 and the last matches tick sent, so the tick starts at 1
        // and rises by one for each offset sent.
        assertEquals( sweep( 1, 20f ), ShadowSDLActivity.offsets.get( 0 )[ 0 ], 1e-6f );
        assertEquals( sweep( sent, 20f ), ShadowSDLActivity.offsets.get( sent - 1 )[ 0 ], 1e-6f );

        engine.onVisibilityChanged( false );
        idle( 160 );
        int hidden = ShadowSDLActivity.offsets.size();
        // At most one more offset may arrive after hiding; otherwise sweeping must stop.
        assertTrue( hidden <= sent + 1 );

        engine.onVisibilityChanged( true );
        idle( 160 );
        // At least 9 new offsets once the engine is visible again show that sweeping resumes.
        assertTrue( ShadowSDLActivity.offsets.size() >= hidden + 9 );
    }

    @Test
    public void noSweepOrTooSlowASweepFollowsTheHomeScreen() throws Exception
    {
        // A sweep time of 0 and one of 31 must both pass the launcher's xOffset and yOffset
        // straight through, as exactly one offset and with no sweep offsets before it.
        for( int sweepTime : new int[] { 0, 31 } )
        {
            // Cleared on each pass because start() runs again without setUp.
            ShadowSDLActivity.offsets.clear();
            prefs( sweepTime, true );
            start( false );
            engine.onVisibilityChanged( true );
            idle( 160 );
            engine.onOffsetsChanged( 0.25f, 0.5f, 0.25f, 0f, -270, 0 );
            assertEquals( 1, ShadowSDLActivity.offsets.size() );
            assertEquals( 0.25f, ShadowSDLActivity.offsets.get( 0 )[ 0 ], 0f );
            assertEquals( 0.5f, ShadowSDLActivity.offsets.get( 0 )[ 1 ], 0f );
        }
    }

    @Test
    public void aChangedPreferenceAppliesAtOnce() throws Exception
    {
        prefs( 20, true );
        start( false );
        engine.onVisibilityChanged( true );
        engine.onOffsetsChanged( 0.25f, 0f, 0.25f, 0f, -270, 0 );
        idle( 160 );
        // While sweeping, the first recorded offset is the sweep value, not the launcher's 0.25.
        assertTrue( ShadowSDLActivity.offsets.get( 0 )[ 0 ] != 0.25f );

        prefs( 0, true );
        // idle(32) lets the new sweep time take hold before the list is cleared. Exactly one
        // offset after idle(160) then shows that no sweep offsets followed.
        idle( 32 );
        ShadowSDLActivity.offsets.clear();
        idle( 160 );
        engine.onOffsetsChanged( 0.75f, 0f, 0.25f, 0f, 270, 0 );
        assertEquals( 1, ShadowSDLActivity.offsets.size() );
        assertEquals( 0.75f, ShadowSDLActivity.offsets.get( 0 )[ 0 ], 0f );
    }

    void touch( int action, float x, long holdMs )
    {
        // The event has down and event time 0 and y 500; idling for holdMs afterwards lets time
        // pass before the next event.
        engine.onTouchEvent( MotionEvent.obtain( 0, 0, action, x, 500, 0 ) );
        idle( holdMs );
    }

    // Two taps; returns the activity that they started, if any
    Intent doubleTap( long holdMs, float moveTo )
    {
        for( int tap = 0; tap < 2; tap++ )
        {
            // Each tap goes down at x 500, is held for holdMs, moves to moveTo, lifts, and then
            // waits 100 before the next tap.
            touch( MotionEvent.ACTION_DOWN, 500, holdMs );
            touch( MotionEvent.ACTION_MOVE, moveTo, 0 );
            touch( MotionEvent.ACTION_UP, moveTo, 100 );
        }
        return shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
    }

    @Test
    public void doubleTapOpensSettings() throws Exception
    {
        prefs( 20, true );
        start( false );
        Intent intent = doubleTap( 50, 500 );
        assertEquals( wallpaperparallaxSettingsActivity.class.getName(), intent.getComponent().getClassName() );
        // Only these two flags are compared, so other flags on the intent do not matter.
        assertEquals( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                intent.getFlags() & ( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK ) );
    }

    @Test
    public void slowMovedOrSecondPointerTapsPreviewOrDisabledOpenNothing() throws Exception
    {
        prefs( 20, true );
        start( false );
        // A hold of 200 opens nothing where a hold of 50 does.
        assertNull( doubleTap( 200, 500 ) );
        // 71 px is more than 5% of the 1414 px diagonal
        assertNull( doubleTap( 50, 571 ) );

        touch( MotionEvent.ACTION_DOWN, 500, 50 );
        touch( MotionEvent.ACTION_UP, 500, 100 );
        // A second pointer going down, at index 1, between two otherwise valid taps must stop them
        // from counting as a double tap.
        touch( MotionEvent.ACTION_POINTER_DOWN | ( 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT ), 500, 0 );
        touch( MotionEvent.ACTION_DOWN, 500, 50 );
        touch( MotionEvent.ACTION_UP, 500, 100 );
        assertNull( shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity() );

        // The same taps in a preview open nothing, and neither do they with the double-tap
        // preference off.
        start( true );
        assertNull( doubleTap( 50, 500 ) );

        prefs( 20, false );
        start( false );
        assertNull( doubleTap( 50, 500 ) );
    }
}

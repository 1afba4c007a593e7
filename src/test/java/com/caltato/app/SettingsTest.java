/*
 * Robolectric tests of the settings screen. Each test builds the activity with open(), finds
 * preferences by key with pref(), and runs a preference's click listener through clicked(), which
 * hands back the next activity the shadow saw started. Host's purchase state is cleared before and
 * after every test, so the purchase written in the full-version test does not reach other tests.
 * The checks cover the black layout with its banner, the sweep-time seek bar, the full-version
 * gating of double tap, the launcher entry, and the link URLs, including the Amazon variants
 * chosen by the build manufacturer.
 */
package com.caltato.app;

import static com.caltato.app.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caltato.wallpaperparallax.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.IWebView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith( RobolectricTestRunner.class )
public class SettingsTest
{
    wallpaperparallaxSettingsActivity settings;

    @Before
    public void setUp()
    {
        clearPurchase();
    }

    @After
    public void tearDown()
    {
        clearPurchase();
    }

    void open()
    {
        // setupActivity runs the activity through create, start and resume, so its preferences and
        // views exist; open() is called again after a purchase so that a new activity reads it.
        settings = Robolectric.setupActivity( wallpaperparallaxSettingsActivity.class );
        idle( 0 );
    }

    Preference pref( String key )
    {
        return settings.findPreference( key );
    }

    Intent clicked( String key )
    {
        // The listener is called directly rather than by clicking a list row.
        // getNextStartedActivity removes the intent it returns, so each call yields only what this
        // click started, or null.
        pref( key ).getOnPreferenceClickListener().onPreferenceClick( pref( key ) );
        return shadowOf( settings ).getNextStartedActivity();
    }

    @Test
    public void opensPreferencesOverBlackWithBanner()
    {
        open();
        ViewGroup layout = ( ViewGroup )settings.findViewById( android.R.id.list ).getParent();
        assertEquals( 0xFF000000, ( ( ColorDrawable )layout.getBackground() ).getColor() );
        assertTrue( ( ( ListView )settings.findViewById( android.R.id.list ) ).getAdapter().getCount() > 0 );
        assertTrue( pref( "keySweepTime" ) instanceof SeekBarPreference );
        // Child 1 of the list's parent must be the banner view, so the banner sits after the list.
        assertTrue( layout.getChildAt( 1 ) instanceof IWebView );
        // An enabled row's title is light, readable on black
        View row = pref( "keyLauncher" ).getView( null, settings.getListView() );
        int colour = ( ( TextView )row.findViewById( android.R.id.title ) ).getCurrentTextColor();
        // The message shows the colour in hex; each of red, green and blue must be above 0xC0
        // (192).
        assertTrue( Integer.toHexString( colour ), Color.red( colour ) > 0xC0 && Color.green( colour ) > 0xC0 && Color.blue( colour ) > 0xC0 );
    }

    @Test
    public void sweepTimeSeekBarSavesAnIntThatTheRunningWallpaperReads()
    {
        // The service is set up first so that the last assertion can show it picked up the saved
        // value through its static mSweepTime.
        Robolectric.setupService( wallpaperparallaxActivity.class );
        open();
        ViewGroup row = ( ViewGroup )pref( "keySweepTime" ).getView( null, settings.getListView() );
        // The seek bar is the first child of the container view inside the row; setting progress
        // to 7 must store the int 7 under keySweepTime.
        SeekBar bar = ( SeekBar )( ( ViewGroup )row.findViewById( R.id.seekBarPrefBarContainer ) ).getChildAt( 0 );
        bar.setProgress( 7 );
        assertEquals( 7, PreferenceManager.getDefaultSharedPreferences( settings ).getInt( "keySweepTime", 0 ) );
        assertEquals( 7f, wallpaperparallaxActivity.mSweepTime, 0f );
    }

    @Test
    public void theFullVersionEnablesDoubleTapAndDropsTheUnlockCategory() throws Exception
    {
        open();
        // Without the full version, the double-tap title ends in a space plus the
        // onlyInFullVersion string. After the purchase that suffix is gone and keyUnlockCategory
        // is removed, so pref() returns null.
        String suffix = " " + settings.getString( R.string.onlyInFullVersion );
        assertFalse( pref( "keyDoubleTap" ).isEnabled() );
        assertTrue( pref( "keyDoubleTap" ).getTitle().toString().endsWith( suffix ) );

        writePurchase();
        open();
        assertTrue( pref( "keyDoubleTap" ).isEnabled() );
        assertFalse( pref( "keyDoubleTap" ).getTitle().toString().endsWith( suffix ) );
        assertNull( pref( "keyUnlockCategory" ) );
    }

    @Test
    public void unlockGoesBackToTheLauncher()
    {
        open();
        assertEquals( wallpaperparallaxLauncherActivity.class.getName(), clicked( "keyLauncher" ).getComponent().getClassName() );

        // When the launcher is set as the calling activity, the same click finishes this activity
        // instead of starting the launcher again.
        shadowOf( settings ).setCallingActivity( new ComponentName( settings, wallpaperparallaxLauncherActivity.class ) );
        pref( "keyLauncher" ).getOnPreferenceClickListener().onPreferenceClick( pref( "keyLauncher" ) );
        assertTrue( settings.isFinishing() );
    }

    @Test
    public void linksOpenTheirPagesAndAmazonsOnAmazon()
    {
        open();
        String pkg = settings.getPackageName();
        assertEquals( settings.getString( R.string.urlMoreWallpapers ), clicked( "keyMoreWallpapers" ).getDataString() );
        assertEquals( settings.getString( R.string.urlMoreGames ), clicked( "keyMoreGames" ).getDataString() );
        assertEquals( settings.getString( R.string.urlWebsite ) + pkg, clicked( "keyWebsite" ).getDataString() );
        assertEquals( settings.getString( R.string.urlFacebook ), clicked( "keyFacebook" ).getDataString() );
        assertEquals( settings.getString( R.string.urlTwitter ), clicked( "keyTwitter" ).getDataString() );
        assertEquals( settings.getString( R.string.urlRate ) + pkg, clicked( "keyRate" ).getDataString() );

        // With the manufacturer set to Amazon, three links change. More Wallpapers drops the
        // package name, while More Games gains it; Website, Facebook and Twitter are not checked
        // again.
        ShadowBuild.setManufacturer( "Amazon" );
        assertEquals( settings.getString( R.string.urlMoreWallpapersAmazon ), clicked( "keyMoreWallpapers" ).getDataString() );
        assertEquals( settings.getString( R.string.urlMoreGamesAmazon ) + pkg, clicked( "keyMoreGames" ).getDataString() );
        assertEquals( settings.getString( R.string.urlRateAmazon ) + pkg, clicked( "keyRate" ).getDataString() );
    }
}
